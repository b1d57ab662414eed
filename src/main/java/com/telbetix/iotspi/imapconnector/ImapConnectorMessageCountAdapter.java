/*
 * Forwards JavaMail message-count events to an ImapConnectorMessageListener, passing both added
 * and removed messages through unchanged. With a null listener, both callbacks do nothing, so a
 * folder can carry this adapter before anyone listens.
 */
package com.telbetix.iotspi.imapconnector;

import javax.mail.event.MessageCountAdapter;
import javax.mail.event.MessageCountEvent;

public class ImapConnectorMessageCountAdapter extends MessageCountAdapter {
	ImapConnectorMessageListener iEventWaiter = null;

	public ImapConnectorMessageCountAdapter(ImapConnectorMessageListener aEventWaiter) {
		super();
		this.iEventWaiter = aEventWaiter;
	}

	@Override
	public void messagesAdded(MessageCountEvent e) {
		if (iEventWaiter != null) {
			iEventWaiter.messagesAdded(e);
		}
	}
	@Override
	public void messagesRemoved(MessageCountEvent e) {
		if (iEventWaiter != null) {
			iEventWaiter.messagesRemoved(e);
		}
	}

}
