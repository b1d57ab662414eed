/*
 * Declares the two callbacks that the count adapter forwards, one for added messages and one for
 * removed messages; the connector implements both.
 */
package com.telbetix.iotspi.imapconnector;

import javax.mail.event.MessageCountEvent;

public interface ImapConnectorMessageListener {
	public void messagesAdded(MessageCountEvent e);	
	public void messagesRemoved(MessageCountEvent e);	
}
