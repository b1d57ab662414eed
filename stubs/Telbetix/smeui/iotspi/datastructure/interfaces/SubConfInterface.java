package Telbetix.smeui.iotspi.datastructure.interfaces;

/**
 * Stand-in of the platform's subscription settings: setValue tells whether the value was taken.
 */
public interface SubConfInterface {
	public boolean setValue(String aKey, String aValue);
	public String getValue(String aKey);
}
