/*
 * Checks MailEngine's header marking on an in-memory message, and its attachment extraction on a
 * file without attachments and on a missing file.
 */
package com.telbetix.iotspi.imapconnector.utility;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.mail.Session;
import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MailEngineTest {
	/**
	 * A single plain part, already marked with OLD.
	 */
	private static final String PLAIN = "From: a@b.it\r\nSubject: s\r\nx-SM-UIKey: OLD\r\n\r\nCiao\r\n";

	@Test
	void recordedCopyCarriesOnlyTheNewCode() throws Exception {
		MimeMessage vMessage = new MimeMessage(null, new ByteArrayInputStream(PLAIN.getBytes(StandardCharsets.US_ASCII)));
		MimeMessage vCopy = MailEngine.recordMessage(vMessage, "K1", true);

		assertArrayEquals(new String[] { "K1" }, vCopy.getHeader("x-SM-UIKey"));
		// recordMessage works on a copy, so the source message keeps OLD.
		assertArrayEquals(new String[] { "OLD" }, vMessage.getHeader("x-SM-UIKey"));
	}

	@Test
	void explodeGivesNoFilesWithoutAttachmentsAndNullForAnUnreadableFile(@TempDir Path aDir) throws Exception {
		Path vEml = Files.writeString(aDir.resolve("m.eml"), PLAIN);

		assertTrue(MailEngine.explodeMessage(vEml.toString()).isEmpty());
		// An unreadable file gives null, unlike a message with no attachments, which gives an
		// empty map.
		assertNull(MailEngine.explodeMessage(aDir.resolve("missing.eml").toString()));
	}
}
