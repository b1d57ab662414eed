package Telbetix.smeui.iotspi.datastructure.interfaces;

/**
 * Stand-in of the platform's session (sez) type: only the members the connectors call.
 */
public interface SezInterface {
	public String getId();
	public void log(String aMessage);
}
