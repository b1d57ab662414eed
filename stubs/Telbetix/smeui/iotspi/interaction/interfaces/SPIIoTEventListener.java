package Telbetix.smeui.iotspi.interaction.interfaces;

/**
 * Stand-in of the platform's listener, which a connector calls for each event.
 */
public interface SPIIoTEventListener {
	public void fieldEventPerformed(SPIIoTEventInterface aEvent);
}
