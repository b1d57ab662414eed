/*
 * Shared tests that every connector variant runs against an in-process GreenMail server. Each test
 * gets a fresh connector, sez, sub and event recorder; the server starts before the test and,
 * together with the connector, stops after it. Subclasses pick the connector and the server setup,
 * while settings, init and startMonitoring build a working configuration on the server's port with
 * the test's own pairs layered on top. Private connector state is read by reflection to learn when
 * the folder is watched and to check that unplug released it.
 */
package com.telbetix.iotspi.imapconnector;

import static com.telbetix.iotspi.imapconnector.MailTestSupport.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import Telbetix.smeui.iotspi.interaction.interfaces.SPIIoTConnectorInterface;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.icegreen.greenmail.util.ServerSetupTest;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.mail.Folder;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A connector created as the platform does, against GreenMail; each subclass names the connector
 * and the server it runs against.
 */
abstract class ConnectorTestBase {
	@TempDir
	Path iDir;
	GreenMail iServer;
	/**
	 * newConnector runs from this field's initializer, inside the base constructor, so an
	 * implementation must not depend on fields of its own class.
	 */
	SPIIoTConnectorInterface iConnector = newConnector();
	Sez iSez = new Sez();
	Sub iSub = new Sub();
	Events iEvents = new Events();

	abstract SPIIoTConnectorInterface newConnector();

	abstract ServerSetup setup();

	@BeforeEach
	void startServer() {
		iServer = MailTestSupport.startServer(setup());
		// GreenMail's IMAPS certificate is self-signed
		System.setProperty("mail.imap.ssl.trust", "*");
	}

	@AfterEach
	void stop() {
		// Only a connector whose thread is still running is unplugged; a failed init or an earlier
		// unplug may already have ended it.
		if (((Thread) iConnector).isAlive()) {
			iConnector.unplug();
		}
		iServer.stop();
	}

	int port() {
		// GreenMail exposes IMAP and IMAPS as separate services, and the one started is the one
		// matching setup()'s protocol.
		return "imaps".equals(setup().getProtocol()) ? iServer.getImaps().getPort() : iServer.getImap().getPort();
	}

	/**
	 * A working configuration for the server on aPort, in which aSettings replace or add values.
	 */
	String[] settings(int aPort, String aProtocol, String... aSettings) {
		List<String> vSettings = new ArrayList<String>(Arrays.asList("Server", "127.0.0.1:" + aPort, "Username", USER,
				"Password", PASSWORD, "Folder", "INBOX", "SaveDir", iDir.toString(), "Protocol", aProtocol, "Debug", "false"));
		// aSettings are appended after the defaults, e.g. settings(3143, "imap", "Poll", "1000")
		// yields the 14 default strings followed by Poll, 1000.
		vSettings.addAll(Arrays.asList(aSettings));
		return vSettings.toArray(new String[0]);
	}

	/**
	 * init with a working configuration, in which aSettings replace or add values.
	 */
	boolean init(String... aSettings) {
		// The recorder is registered before init so that no event fired while the connector starts
		// is missed.
		iConnector.addEventListener(iEvents);
		return iConnector.init(iSez, conf(iSub, settings(port(), setup().getProtocol(), aSettings)));
	}

	/**
	 * init, then waits until the folder is open and watched.
	 */
	void startMonitoring(String... aSettings) throws Exception {
		assertTrue(init(aSettings));
		// The adapter field becomes non-null once the connector watches the folder; the extra
		// pause gives it time before a test delivers.
		waitFor(() -> field("iMessageCountAdapter") != null);
		Thread.sleep(300);
	}

	Object field(String aName) {
		try {
			// getDeclaredField looks only at the concrete connector class, not its superclasses;
			// checked reflection errors become unchecked so the lambdas given to waitFor can call
			// this.
			Field vField = iConnector.getClass().getDeclaredField(aName);
			vField.setAccessible(true);
			return vField.get(iConnector);
		}
		catch (ReflectiveOperationException vEx) {
			throw new IllegalStateException(vEx);
		}
	}

	void assertUnplugged() throws Exception {
		// Read before unplug so the same Folder and its Store can be checked after the thread has
		// ended.
		Folder vFolder = (Folder) field("iFolder");
		assertTrue(iConnector.unplug());
		waitFor(() -> !((Thread) iConnector).isAlive());
		assertFalse(vFolder.isOpen());
		assertFalse(vFolder.getStore().isConnected());
	}

	@Test
	void deliveredMessageIsSavedAndFiredForTheSubWithATrickyAccount() throws Exception {
		System.setProperty("tricky.box1.user", USER);
		System.setProperty("tricky.box1.password", PASSWORD);
		// The Username names the system properties that hold the real account, and the Password is
		// left empty.
		startMonitoring("Username", "tricky.box1", "Password", "");

		deliver(iServer, "Subject: Prova", "Ciao");
		waitFor(() -> iEvents.iList.size() == 1);

		assertEquals("SUB1", iEvents.iList.get(0).getSubId());
		Map<String, String> vData = iEvents.iList.get(0).getData();
		File vEml = new File(vData.get("EmlFile"));
		assertEquals(iDir.toFile(), vEml.getParentFile());
		assertTrue(vEml.getName().matches("mario@example\\.com_\\d+000\\.eml"), vEml.getName());
		// Only the bare address appears, though the delivered From also carries the name Mario
		// Rossi; To joins both recipients with a comma and no space.
		assertEquals("mario@example.com", vData.get("From"));
		assertEquals("user@localhost,anna@example.com", vData.get("To"));
		assertEquals("Prova", vData.get("Subject"));
		if (iConnector instanceof ImapMultipleFolderConnector) {
			assertEquals(vEml.getPath(), iSub.getValue("EmlFile"));
		}
	}

	@Test
	void aPlainConnectorBesideAnImapsOneStillSaves() throws Exception {
		// Runs only for the IMAPS setups: the main connector watches the IMAPS server while a
		// second one watches a plain server.
		assumeTrue("imaps".equals(setup().getProtocol()));
		startMonitoring();
		// ImapMultipleFolderConnector connects in plain IMAP on port 143
		GreenMail vServer = MailTestSupport.startServer(iConnector instanceof ImapMultipleFolderConnector ? new ServerSetup(143, "127.0.0.1", "imap")
				: ServerSetupTest.IMAP.dynamicPort());
		SPIIoTConnectorInterface vPlain = newConnector();
		Sez vSez = new Sez();
		vPlain.addEventListener(iEvents);
		try {
			assertTrue(vPlain.init(vSez, conf(new Sub(), settings(vServer.getImap().getPort(), "imap"))));
			// The second connector logs Attivo listener once its listener is active on the plain
			// server.
			waitFor(() -> vSez.iLog.stream().anyMatch(aLine -> aLine.contains("Attivo listener")));
			Thread.sleep(300);

			deliver(vServer, "Subject: Prova", "Ciao");
			// One event in the shared recorder shows that the plain connector saved and reported
			// the message.
			waitFor(() -> iEvents.iList.size() == 1);
		}
		finally {
			vPlain.unplug();
			vServer.stop();
		}
	}
}
