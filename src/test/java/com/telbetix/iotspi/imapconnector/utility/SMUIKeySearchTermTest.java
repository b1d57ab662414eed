/*
 * Checks the filter that picks messages received at or after a cutoff and not yet marked with a
 * given code.
 */
package com.telbetix.iotspi.imapconnector.utility;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.Test;

class SMUIKeySearchTermTest {
	private static final Date CUTOFF = new Date(1700000000000L);

	private static Message message(Date aReceived, String... aKeys) throws MessagingException {
		// getReceivedDate is overridden because a message built this way has no received date of
		// its own.
		MimeMessage vMessage = new MimeMessage((Session) null) {
			@Override
			public Date getReceivedDate() {
				return aReceived;
			}
		};
		for (String vKey : aKeys) {
			vMessage.addHeader("x-SM-UIKey", vKey);
		}
		return vMessage;
	}

	@Test
	void matchesFromTheCutoffOnOnlyMessagesWithoutTheCode() throws MessagingException {
		SMUIKeySearchTerm vTerm = new SMUIKeySearchTerm("x-SM-UIKey", "K1", CUTOFF);

		assertTrue(vTerm.match(message(CUTOFF)));
		// One millisecond before the cutoff is excluded.
		assertFalse(vTerm.match(message(new Date(CUTOFF.getTime() - 1))));
		assertTrue(vTerm.match(message(CUTOFF, "K2")));
		// A lowercase k1 among the headers is enough to exclude the message, so the code is
		// compared ignoring case.
		assertFalse(vTerm.match(message(CUTOFF, "K2", "k1")));
	}

	@Test
	void withoutCutoffMatchesMessagesOfAnyDate() throws MessagingException {
		// A null cutoff disables the date check, even for time 0.
		assertTrue(new SMUIKeySearchTerm("x-SM-UIKey", "K1", null).match(message(new Date(0))));
	}
}
