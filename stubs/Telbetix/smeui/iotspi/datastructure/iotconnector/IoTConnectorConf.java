package Telbetix.smeui.iotspi.datastructure.iotconnector;

import Telbetix.smeui.iotspi.datastructure.interfaces.SubInterface;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Stand-in of the platform's connector configuration: the settings by name, and the subscriptions
 * that the platform adds to getSubList.
 */
public class IoTConnectorConf {
	private HashMap<String, String> iData = new HashMap<String, String>();
	private ArrayList<SubInterface> iSubList = new ArrayList<SubInterface>();

	/**
	 * A null value is kept as an absent setting.
	 */
	public void addData(String aKey, String aValue) {
		iData.put(aKey, aValue);
	}

	public String getData(String aKey) {
		return iData.get(aKey);
	}

	public ArrayList<SubInterface> getSubList() {
		return iSubList;
	}
}
