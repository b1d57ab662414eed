package Telbetix.smeui.iotspi.host;

import Telbetix.smeui.iotspi.datastructure.interfaces.SezInterface;
import Telbetix.smeui.iotspi.datastructure.interfaces.SubConfInterface;
import Telbetix.smeui.iotspi.datastructure.interfaces.SubInterface;
import Telbetix.smeui.iotspi.datastructure.iotconnector.IoTConnectorConf;
import Telbetix.smeui.iotspi.datastructure.iotconnector.IoTConnectorInput;
import Telbetix.smeui.iotspi.interaction.interfaces.SPIIoTConnectorInterface;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Properties;

/**
 * Example host, a stand-in for the platform: loads a connector by its class name as the platform
 * does and drives it from standard input.
 * The properties file names Connector (the class), SezId and SubId; every entry also goes into the
 * connector's configuration unchanged. Input lines: "<subId> <key>=<value>" calls invoke, "ping"
 * prints ping(), "unplug" calls unplug() and ends.
 */
public class HostExample {

	public static void main(String[] aArgs) throws Exception {
		Properties vProps = new Properties();
		try (FileInputStream vIn = new FileInputStream(aArgs[0])) {
			vProps.load(vIn);
		}

		SPIIoTConnectorInterface vConnector = (SPIIoTConnectorInterface) Class.forName(vProps.getProperty("Connector"))
				.getDeclaredConstructor().newInstance();

		IoTConnectorConf vConf = new IoTConnectorConf();
		for (String vKey : vProps.stringPropertyNames()) {
			vConf.addData(vKey, vProps.getProperty(vKey));
		}
		vConf.getSubList().add(new ExampleSub(vProps.getProperty("SubId")));

		vConnector.addEventListener(aEvent -> System.out.println("Evento per " + aEvent.getSubId() + ": " + aEvent.getData()));
		boolean vInit = vConnector.init(new ExampleSez(vProps.getProperty("SezId")), vConf);
		System.out.println("init: " + vInit);
		if (!vInit) {
			// a connector that refused its configuration is not driven
			return;
		}

		BufferedReader vReader = new BufferedReader(new InputStreamReader(System.in));
		String vLine;
		while ((vLine = vReader.readLine()) != null) {
			vLine = vLine.trim();
			int vSpace = vLine.indexOf(' ');
			int vEquals = vLine.indexOf('=');
			if ("ping".equals(vLine)) {
				System.out.println("ping: " + vConnector.ping());
			}
			else if ("unplug".equals(vLine)) {
				System.out.println("unplug: " + vConnector.unplug());
				break;
			}
			else if (vSpace > 0 && vEquals > vSpace) {
				IoTConnectorInput vInput = new IoTConnectorInput(vLine.substring(0, vSpace));
				vInput.addData(vLine.substring(vSpace + 1, vEquals).trim(), vLine.substring(vEquals + 1).trim());
				System.out.println("invoke: " + vConnector.invoke(vInput).getData());
			}
		}
	}

	static class ExampleSez implements SezInterface {
		private String iId;

		ExampleSez(String aId) {
			iId = aId;
		}

		@Override
		public String getId() {
			return iId;
		}

		@Override
		public void log(String aMessage) {
			System.out.println("[" + iId + "] " + aMessage);
		}
	}

	static class ExampleSub implements SubInterface, SubConfInterface {
		private String iId;
		private HashMap<String, String> iValues = new HashMap<String, String>();

		ExampleSub(String aId) {
			iId = aId;
		}

		@Override
		public String getId() {
			return iId;
		}

		@Override
		public SubConfInterface getConf() {
			return this;
		}

		@Override
		public boolean setValue(String aKey, String aValue) {
			iValues.put(aKey, aValue);
			return true;
		}

		@Override
		public String getValue(String aKey) {
			return iValues.get(aKey);
		}
	}
}
