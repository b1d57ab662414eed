/*
 * Runs Tester.main against a GreenMail IMAP server, with Tester.workDir pointing at a temporary
 * folder that holds imap.conf and imap_test.log. The server, the temporary folder and any
 * connector threads main starts are shared by both tests, so the second test counts running
 * connectors before acting.
 */
package com.telbetix.iotspi.imapconnector;

import static com.telbetix.iotspi.imapconnector.MailTestSupport.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Tester as started from a folder that holds imap.conf.
 */
class TesterTest {
	@TempDir
	static Path iDir;
	static GreenMail iServer;

	@BeforeAll
	static void start() {
		iServer = startServer(ServerSetupTest.IMAP.dynamicPort());
		Tester.workDir = iDir + File.separator;
	}

	@AfterAll
	static void stop() {
		iServer.stop();
	}

	static List<ImapFolderConnector> connectors() {
		// getAllStackTraces lists only live threads, so this finds the connectors still running.
		return Thread.getAllStackTraces().keySet().stream().filter(aThread -> aThread instanceof ImapFolderConnector)
				.map(aThread -> (ImapFolderConnector) aThread).collect(Collectors.toList());
	}

	static void writeConf(String aPasswordLine) throws Exception {
		Files.writeString(iDir.resolve("imap.conf"), "Server=127.0.0.1:" + iServer.getImap().getPort()
				+ "\nUsername=user\n" + aPasswordLine + "\nFolder=INBOX\nSaveDir=" + iDir.resolve("eml") + "\n");
	}

	@Test
	void savesEachDeliveredMessageAsSenderAndReceivedTime() throws Exception {
		Files.createDirectories(iDir.resolve("eml"));
		writeConf("Password=secret");
		// Truncated to whole seconds, since the saved time ends in 000.
		long vBefore = System.currentTimeMillis() / 1000 * 1000;
		Tester.main(new String[0]);
		waitFor(() -> connectors().size() == 1 && connectors().get(0).iMessageCountAdapter != null);
		Thread.sleep(300);

		deliver(iServer, "Subject: Prova", "Ciao");
		waitFor(() -> iDir.resolve("eml").toFile().list().length == 1);
		String vName = iDir.resolve("eml").toFile().list()[0];
		assertTrue(vName.matches("mario@example\\.com_\\d+\\.eml"), vName);
		long vReceived = Long.parseLong(vName.replaceAll("\\D", ""));
		assertTrue(vReceived >= vBefore && vReceived <= System.currentTimeMillis() && vReceived % 1000 == 0, vName);
		waitFor(() -> {
			try {
				// written once the body is there
				return Files.readString(iDir.resolve("eml").resolve(vName)).contains("Subject: Prova\r\n\r\nCiao");
			}
			catch (IOException vEx) {
				return false;
			}
		});
	}

	@Test
	void startsNothingWithoutPasswordAndLogsAMissingConf() throws Exception {
		// Counted first, because a connector started by the other test may still be running.
		int vRunning = connectors().size();
		Files.deleteIfExists(iDir.resolve("imap.conf"));
		Tester.main(new String[0]);
		// A missing imap.conf is reported in the log file, and main returns normally.
		assertTrue(Files.readString(iDir.resolve("imap_test.log")).contains("imap.conf"));

		// An empty line stands where the Password line would be.
		writeConf("");
		Tester.main(new String[0]);
		assertEquals(vRunning, connectors().size());
	}
}
