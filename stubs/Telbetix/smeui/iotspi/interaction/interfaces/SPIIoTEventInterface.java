package Telbetix.smeui.iotspi.interaction.interfaces;

import java.util.Map;

/**
 * Stand-in of the platform's event type, as its listeners read it.
 */
public interface SPIIoTEventInterface {
	public String getSubId();
	public Map<String, String> getData();
}
