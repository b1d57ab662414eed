package Telbetix.smeui.iotspi.datastructure.iotconnector;

import java.util.HashMap;

/**
 * Stand-in of the platform's request to a connector: the target subscription and its values.
 */
public class IoTConnectorInput {
	private String iSubId;
	private HashMap<String, String> iData = new HashMap<String, String>();

	public IoTConnectorInput(String aSubId) {
		iSubId = aSubId;
	}

	public void addData(String aKey, String aValue) {
		iData.put(aKey, aValue);
	}

	public String getData(String aKey) {
		return iData.get(aKey);
	}

	public String getSubId() {
		return iSubId;
	}
}
