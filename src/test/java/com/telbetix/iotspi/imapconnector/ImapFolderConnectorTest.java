/*
 * ImapFolderConnector's own behaviour over plain IMAP, on top of the shared tests. Init refuses a
 * missing or placeholder password. FlagCode mode reports each message once and marks it on the
 * server with an x-SM-UIKey header, and ExplodeMsg writes a message's attachments to a folder it
 * logs.
 */
package com.telbetix.iotspi.imapconnector;

import static com.telbetix.iotspi.imapconnector.MailTestSupport.*;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import Telbetix.smeui.iotspi.interaction.interfaces.SPIIoTConnectorInterface;

import com.icegreen.greenmail.imap.ImapHostManager;
import com.icegreen.greenmail.store.StoredMessage;
import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.icegreen.greenmail.util.ServerSetupTest;

import java.io.File;
import java.nio.file.Files;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

class ImapFolderConnectorTest extends PlainConnectorTestBase {
	/**
	 * Prefix of the log line that ends with the attachments' folder path.
	 */
	private static final String EXPLODED = "Esplosione messaggio effettuata in ";

	SPIIoTConnectorInterface newConnector() {
		return new ImapFolderConnector();
	}

	ServerSetup setup() {
		return ServerSetupTest.IMAP.dynamicPort();
	}

	@Test
	void initRefusesAnEmptyOrPlaceholderPassword() {
		assertFalse(init("Password", ""));
		assertFalse(init("Password", "PW.12345@AZIENDA"));
		// Neither refused init starts the connector thread.
		assertFalse(((Thread) iConnector).isAlive());
	}

	@Test
	void flagModeSavesAndReplacesEachMessageOnce() throws Exception {
		deliver(iServer, "Subject: Nuovo", "Ciao");
		// The second message already carries the code K1, so only the first should be reported.
		deliver(iServer, "Subject: Segnato\r\nx-SM-UIKey: K1", "Ciao");
		assertTrue(init("FlagCode", "K1", "Poll", "1000"));

		// logged when the second check is over, before the pause
		waitFor(() -> iSez.iLog.contains("Folder check nr. 3 in 1000 ms."));
		// Exactly one event and one saved file after two full checks show that the marked message
		// was skipped and the new one was not reported again.
		assertEquals(1, iEvents.iList.size());
		assertEquals("Nuovo", iEvents.iList.get(0).getData().get("Subject"));
		assertEquals(1, iDir.toFile().list().length);

		List<StoredMessage> vMessages = iServer.getManagers().getImapHostManager()
				.getInbox(iServer.getUserManager().getUserByEmail(ADDRESS)).getMessages();
		assertEquals(2, vMessages.size());
		// Each stored message holds K1 exactly once: the new one now carries the code, and the
		// marked one did not get a second header.
		for (StoredMessage vMessage : vMessages) {
			assertArrayEquals(new String[] { "K1" }, vMessage.getMimeMessage().getHeader("x-SM-UIKey"));
		}
		long vStart = System.currentTimeMillis();
		assertUnplugged();
		// without waiting for the pause to end
		assertTrue(System.currentTimeMillis() - vStart < 500);
	}

	@Test
	void flagModeKeepsTheOriginalWhenTheCopyCannotBeAppended() throws Exception {
		GreenMailUser vUser = iServer.getUserManager().getUserByEmail(ADDRESS);
		ImapHostManager vManager = iServer.getManagers().getImapHostManager();
		// Written through GreenMail's own API, which uses jakarta.mail types, rather than
		// delivered to the inbox.
		vManager.createMailbox(vUser, "Archivio").appendMessage(
				GreenMailUtil.newMimeMessage("From: mario@example.com\r\nSubject: Nuovo\r\n\r\nCiao"), new jakarta.mail.Flags(), new Date());
		// another client renames the folder while the message is reported, so the copy finds no folder
		iConnector.addEventListener(aEvent -> {
			try {
				vManager.renameMailbox(vUser, "Archivio", "Altro");
			}
			catch (Exception vEx) {
				throw new IllegalStateException(vEx);
			}
		});
		// The rename listener is registered first, and init adds the recorder as a second
		// listener.
		assertTrue(init("FlagCode", "K1", "Poll", "200", "Folder", "Archivio"));

		waitFor(() -> iSez.iLog.contains("Folder check nr. 2 in 200 ms."));
		// After the copy fails the message is not reported again, and the renamed folder still
		// holds the original.
		assertEquals(1, iEvents.iList.size());
		assertEquals(1, vManager.getFolder(vUser, "Altro").getMessageCount());
	}

	@Test
	void explodeMsgWritesTheAttachmentsToTheLoggedFolder() throws Exception {
		deliver(iServer, "Subject: Allegato\r\nMIME-Version: 1.0\r\nContent-Type: multipart/mixed; boundary=XX",
				"--XX\r\nContent-Type: text/plain\r\n\r\nCiao\r\n--XX\r\nContent-Type: text/plain\r\n"
						+ "Content-Disposition: attachment; filename=note.txt\r\n\r\nallegato\r\n--XX--\r\n");
		// ExplodeMsg Si turns on attachment extraction, here together with FlagCode mode.
		assertTrue(init("FlagCode", "K1", "Poll", "200", "ExplodeMsg", "Si"));

		waitFor(() -> iEvents.iList.size() == 1);
		String vLine = iSez.iLog.stream().filter(aLine -> aLine.startsWith(EXPLODED)).findFirst().get();
		// The folder path is whatever follows the prefix in the first such log line.
		File vFolder = new File(vLine.substring(EXPLODED.length()));
		// trim drops line-end characters left around the attachment text.
		assertEquals("allegato", Files.readString(new File(vFolder, "note.txt").toPath()).trim());
	}
}
