package Telbetix.smeui.uiutilities;

/**
 * Stand-in of the platform's password manager, which both connectors' init look up by reflection
 * for an account named "tricky.<key>": here the account and its password come from the JVM's
 * system properties tricky.<key>.user and tricky.<key>.password.
 */
public class TrickyPasswordManager {

	/**
	 * @return {account, password}, or null when either property is unset
	 */
	public static String[] getData(String aKey) {
		String vUser = System.getProperty("tricky." + aKey + ".user");
		String vPassword = System.getProperty("tricky." + aKey + ".password");
		if (vUser == null || vPassword == null) {
			return null;
		}
		return new String[] { vUser, vPassword };
	}
}
