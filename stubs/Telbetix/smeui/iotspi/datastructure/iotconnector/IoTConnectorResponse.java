package Telbetix.smeui.iotspi.datastructure.iotconnector;

import java.util.LinkedHashMap;

/**
 * Stand-in of the platform's connector answer: the values in the order they were added.
 */
public class IoTConnectorResponse {
	private LinkedHashMap<String, String> iData = new LinkedHashMap<String, String>();

	public void addData(String aKey, String aValue) {
		iData.put(aKey, aValue);
	}

	public LinkedHashMap<String, String> getData() {
		return iData;
	}
}
