package Telbetix.smeui.iotspi.interaction;

import Telbetix.smeui.iotspi.interaction.interfaces.SPIIoTEventInterface;

import java.util.LinkedHashMap;

/**
 * Stand-in of the platform's event: the subscription it belongs to, when it happened, its type
 * and its values.
 */
public class SPIIoTEvent implements SPIIoTEventInterface {
	private String iSubId;
	private long iTime;
	private int iType;
	private LinkedHashMap<String, String> iData = new LinkedHashMap<String, String>();

	public SPIIoTEvent(String aSubId, long aTime, int aType) {
		iSubId = aSubId;
		iTime = aTime;
		iType = aType;
	}

	public void setData(String aKey, String aValue) {
		iData.put(aKey, aValue);
	}

	@Override
	public String getSubId() {
		return iSubId;
	}

	@Override
	public LinkedHashMap<String, String> getData() {
		return iData;
	}
}
