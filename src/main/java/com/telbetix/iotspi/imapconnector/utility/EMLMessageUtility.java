package com.telbetix.iotspi.imapconnector.utility;

import javax.mail.Address;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.internet.InternetAddress;

/**
 * Reads a message's addresses as one text, comma-separated; "" where the header is absent.
 */
public class EMLMessageUtility {

	public static String getFrom(Message aMessage, boolean aOnlyAddress) throws MessagingException {
		return toText(aMessage.getFrom(), aOnlyAddress);
	}

	public static String getTos(Message aMessage, boolean aOnlyAddress) throws MessagingException {
		return toText(aMessage.getRecipients(Message.RecipientType.TO), aOnlyAddress);
	}

	/**
	 * With aOnlyAddress each address is given bare, e.g. "a@b.it"; otherwise with its personal
	 * name, e.g. "Mario <a@b.it>".
	 */
	private static String toText(Address[] aAddresses, boolean aOnlyAddress) {
		StringBuilder vRet = new StringBuilder();
		if (aAddresses != null) {
			for (Address vAddress : aAddresses) {
				if (vRet.length() > 0) {
					vRet.append(",");
				}
				if (aOnlyAddress && vAddress instanceof InternetAddress) {
					vRet.append(((InternetAddress) vAddress).getAddress());
				}
				else {
					vRet.append(vAddress.toString());
				}
			}
		}
		return vRet.toString();
	}
}
