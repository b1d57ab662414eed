package Telbetix.smeui.iotspi.interaction.interfaces;

import Telbetix.smeui.iotspi.datastructure.interfaces.SezInterface;
import Telbetix.smeui.iotspi.datastructure.interfaces.SubInterface;
import Telbetix.smeui.iotspi.datastructure.iotconnector.IoTConnectorConf;
import Telbetix.smeui.iotspi.datastructure.iotconnector.IoTConnectorInput;
import Telbetix.smeui.iotspi.datastructure.iotconnector.IoTConnectorResponse;
import Telbetix.smeui.iotspi.interaction.SPIIoTEvent;

import java.util.ArrayList;

/**
 * Stand-in of the platform's plug-in contract, through which it loads and drives a connector.
 */
public interface SPIIoTConnectorInterface {
	public boolean init(SezInterface aSez, IoTConnectorConf aConfiguration);
	public void destroy();
	public void fireEventToTelbetix(SPIIoTEventInterface aEvent);
	public void fireEventToTelbetix(SPIIoTEvent aEvent);
	public void addEventListener(SPIIoTEventListener aListener);
	public IoTConnectorResponse invoke(IoTConnectorInput aDataTable);
	public boolean ping();
	public ArrayList<SubInterface> getSubList();
	public SubInterface getSub(String aSubId);
	public SezInterface getSez();
	public void log(int aLevel, String aMessage);
	public boolean unplug();
}
