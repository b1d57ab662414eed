package Telbetix.smeui.iotspi.datastructure.interfaces;

/**
 * Stand-in of the platform's subscription type: only the members the connectors call.
 */
public interface SubInterface {
	public String getId();
	public SubConfInterface getConf();
}
