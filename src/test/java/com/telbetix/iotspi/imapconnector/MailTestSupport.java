/*
 * Test support for the connector tests. It starts GreenMail with one account, user/secret at
 * user@localhost, delivers messages to it, opens a second client session on its inbox, and can put
 * a proxy in front of it that hides IDLE. Sez, Sub and Events collect what a connector logs,
 * stores and fires, and the connector's thread and the test thread share these lists. waitFor
 * polls such state until a condition holds.
 */
package com.telbetix.iotspi.imapconnector;

import static org.junit.jupiter.api.Assertions.assertTrue;

import Telbetix.smeui.iotspi.datastructure.interfaces.SezInterface;
import Telbetix.smeui.iotspi.datastructure.interfaces.SubConfInterface;
import Telbetix.smeui.iotspi.datastructure.interfaces.SubInterface;
import Telbetix.smeui.iotspi.datastructure.iotconnector.IoTConnectorConf;
import Telbetix.smeui.iotspi.interaction.interfaces.SPIIoTEventInterface;
import Telbetix.smeui.iotspi.interaction.interfaces.SPIIoTEventListener;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import javax.mail.Folder;
import javax.mail.Session;
import javax.mail.Store;

/**
 * GreenMail in-process with one mailbox, and the small sez, sub and listener that the tests hand
 * the connectors in the platform's place.
 */
class MailTestSupport {
	static final String USER = "user";
	static final String PASSWORD = "secret";
	static final String ADDRESS = "user@localhost";

	static GreenMail startServer(ServerSetup... aSetups) {
		GreenMail vServer = new GreenMail(aSetups);
		vServer.start();
		// The account is added after start, with login user and password secret.
		vServer.setUser(ADDRESS, USER, PASSWORD);
		return vServer;
	}

	/**
	 * Puts a message from mario@example.com into the mailbox; aHeaders may add headers or replace
	 * the body's content type.
	 */
	static void deliver(GreenMail aServer, String aHeaders, String aBody) {
		// aHeaders go after From and To, followed by a blank line and the body; deliver(s,
		// "Subject: Prova", "Ciao") ends in Subject: Prova, CRLF, CRLF, Ciao.
		aServer.getUserManager().getUserByEmail(ADDRESS).deliver(GreenMailUtil.newMimeMessage(
				"From: Mario Rossi <mario@example.com>\r\nTo: user@localhost, anna@example.com\r\n" + aHeaders + "\r\n\r\n" + aBody));
	}

	/**
	 * Another client's session on the inbox, READ_WRITE.
	 */
	static Folder openInbox(int aPort) throws Exception {
		// The caller closes the folder and its store when done.
		Store vStore = Session.getInstance(new Properties()).getStore("imap");
		vStore.connect("127.0.0.1", aPort, USER, PASSWORD);
		Folder vFolder = vStore.getFolder("INBOX");
		vFolder.open(Folder.READ_WRITE);
		return vFolder;
	}

	/**
	 * A proxy on aProxyPort (0: a free one) to the IMAP server on aPort, which hides IDLE from its
	 * capabilities.
	 */
	static ServerSocket withoutIdle(int aProxyPort, int aPort) throws IOException {
		// Listens only on loopback, with a backlog of 50.
		ServerSocket vProxy = new ServerSocket(aProxyPort, 50, InetAddress.getLoopbackAddress());
		new Thread(() -> {
			try {
				while (true) {
					// Each client gets its own connection to the server and two relay threads, one
					// per direction; accept throws once the proxy is closed, which ends this loop.
					Socket vClient = vProxy.accept();
					Socket vServer = new Socket("127.0.0.1", aPort);
					relay(vClient, vServer, false);
					// Only the server-to-client direction drops " IDLE", which removes it from the
					// server's capability reply.
					relay(vServer, vClient, true);
				}
			}
			catch (IOException vEx) {
				// the proxy was closed
			}
		}).start();
		return vProxy;
	}

	private static void relay(Socket aFrom, Socket aTo, boolean aHideIdle) {
		new Thread(() -> {
			byte[] vBuffer = new byte[65536];
			// Both sockets close when either stream ends or fails, and closing them also stops the
			// relay running the other way.
			try (aFrom; aTo) {
				for (int vRead; (vRead = aFrom.getInputStream().read(vBuffer)) > 0;) {
					// ISO-8859-1 maps each byte to one char and back, so bytes pass through
					// unchanged apart from the removed text.
					String vText = new String(vBuffer, 0, vRead, StandardCharsets.ISO_8859_1);
					aTo.getOutputStream().write((aHideIdle ? vText.replace(" IDLE", "") : vText).getBytes(StandardCharsets.ISO_8859_1));
				}
			}
			catch (IOException vEx) {
				// either side closed
			}
		}).start();
	}

	static void waitFor(BooleanSupplier aCondition) throws InterruptedException {
		// Fails the test after 20 s, checking every 50 ms.
		long vEnd = System.currentTimeMillis() + 20000;
		while (!aCondition.getAsBoolean()) {
			assertTrue(System.currentTimeMillis() < vEnd, "not reached in 20 s");
			Thread.sleep(50);
		}
	}

	/**
	 * The connector's settings as name, value pairs, with the sub SUB1.
	 */
	static IoTConnectorConf conf(Sub aSub, String... aSettings) {
		IoTConnectorConf vConf = new IoTConnectorConf();
		// Settings come in name, value pairs, so an odd count would read past the end of the
		// array.
		for (int vI = 0; vI < aSettings.length; vI += 2) {
			vConf.addData(aSettings[vI], aSettings[vI + 1]);
		}
		// Every conf built here holds exactly this one sub.
		vConf.getSubList().add(aSub);
		return vConf;
	}

	static class Sez implements SezInterface {
		/**
		 * Synchronized because the connector's thread logs while the test reads.
		 */
		final List<String> iLog = Collections.synchronizedList(new ArrayList<String>());

		public String getId() {
			return "SEZ1";
		}

		public void log(String aMessage) {
			iLog.add(aMessage);
		}
	}

	static class Sub implements SubInterface, SubConfInterface {
		final HashMap<String, String> iValues = new HashMap<String, String>();

		public String getId() {
			return "SUB1";
		}

		public SubConfInterface getConf() {
			// The sub is its own conf, so values the connector sets on it can be read back with
			// getValue.
			return this;
		}

		public boolean setValue(String aKey, String aValue) {
			iValues.put(aKey, aValue);
			return true;
		}

		public String getValue(String aKey) {
			return iValues.get(aKey);
		}
	}

	static class Events implements SPIIoTEventListener {
		final List<SPIIoTEventInterface> iList = Collections.synchronizedList(new ArrayList<SPIIoTEventInterface>());

		public void fieldEventPerformed(SPIIoTEventInterface aEvent) {
			iList.add(aEvent);
		}
	}
}
