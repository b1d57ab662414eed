/*
 * Shared tests for the connectors that use plain IMAP, run after monitoring starts. They check the
 * event for messages expunged by another client, the Monitor switch through invoke and what ping
 * then reports, and how often a server without IDLE is reconnected. They also check the calls
 * still allowed after a failed start, and that unplug releases folder and store.
 */
package com.telbetix.iotspi.imapconnector;

import static com.telbetix.iotspi.imapconnector.MailTestSupport.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import Telbetix.smeui.iotspi.datastructure.iotconnector.IoTConnectorInput;

import com.icegreen.greenmail.util.ServerSetupTest;

import java.net.ServerSocket;
import java.util.List;
import java.util.Map;

import javax.mail.Flags;
import javax.mail.Folder;

import org.junit.jupiter.api.Test;

/**
 * The jobs that the platform drives after init: removed messages, invoke, ping and unplug.
 */
abstract class PlainConnectorTestBase extends ConnectorTestBase {

	Map<String, String> invoke(String aSubId, String aMonitor) {
		IoTConnectorInput vInput = new IoTConnectorInput(aSubId);
		// Monitor true or false switches the sub's monitor, and the reply gives its status before
		// and after.
		vInput.addData("Monitor", aMonitor);
		return iConnector.invoke(vInput).getData();
	}

	@Test
	void expungeByAnotherClientFiresMsgRemoved() throws Exception {
		deliver(iServer, "Subject: Prova", "Ciao");
		startMonitoring();

		Folder vInbox = openInbox(port());
		vInbox.getMessage(1).setFlag(Flags.Flag.DELETED, true);
		// Closing with true expunges the deleted message, which the watching connector sees as a
		// removal.
		vInbox.close(true);
		vInbox.getStore().close();

		waitFor(() -> iEvents.iList.size() == 1);
		assertEquals("SUB1", iEvents.iList.get(0).getSubId());
		// The event carries only MsgRemoved, holding the count of removed messages.
		assertEquals(Map.of("MsgRemoved", "1"), iEvents.iList.get(0).getData());
	}

	@Test
	void invokeSwitchesTheMonitorThatPingReports() throws Exception {
		startMonitoring();

		assertEquals(Map.of("Monitor Status Pre", "active", "Monitor Status Now", "active"), invoke("SUB1", "true"));
		assertEquals(Map.of("Monitor Status Pre", "active", "Monitor Status Now", "inactive"), invoke("SUB1", "false"));
		assertFalse(iConnector.ping());
		// The sub id and the true value are matched regardless of case; an unknown sub gets an
		// empty reply.
		assertEquals(Map.of("Monitor Status Pre", "inactive", "Monitor Status Now", "active"), invoke("sub1", "TRUE"));
		assertTrue(iConnector.ping());
		assertTrue(invoke("NOSUB", "true").isEmpty());

		// still watched, once
		deliver(iServer, "Subject: Prova", "Ciao");
		waitFor(() -> !iEvents.iList.isEmpty());
		// The extra wait would catch a second event for the same message.
		Thread.sleep(500);
		assertEquals(1, iEvents.iList.size());
	}

	@Test
	void aServerWithoutIdleIsAskedAgainOnlyEachPoll() throws Exception {
		// the server moves behind a proxy on its port
		iServer.stop();
		iServer = MailTestSupport.startServer(ServerSetupTest.IMAP.dynamicPort());
		// The proxy takes the port named by setup(), so a connector fixed to that port reaches the
		// new server through it.
		try (ServerSocket vProxy = withoutIdle(setup().getPort(), iServer.getImap().getPort())) {
			assertTrue(init("Server", "127.0.0.1:" + vProxy.getLocalPort(), "Poll", "1000"));
			Thread.sleep(1500);
		}
		// With Poll 1000 and a 1.5 s run there are at most two lost-connection lines; List.copyOf
		// takes a snapshot while the connector may still be logging.
		assertTrue(List.copyOf(iSez.iLog).stream().filter(aLine -> aLine.startsWith("Persa connessione")).count() <= 2);
	}

	@Test
	void invokeUnplugAndDestroyAfterAFailedStart() throws Exception {
		// a wrong password, a folder that isn't there, a protocol that names no store
		for (String[] vSetting : new String[][] { { "Password", "sbagliata" }, { "Folder", "Nessuna" }, { "Protocol", "smtp" } }) {
			iConnector = newConnector();
			// init accepts each of these settings; the failure shows only when the thread ends.
			assertTrue(init(vSetting));
			waitFor(() -> !((Thread) iConnector).isAlive());

			// invoke still answers after the failed start, and the monitor reads as active until
			// it is switched off.
			assertEquals(Map.of("Monitor Status Pre", "active", "Monitor Status Now", "inactive"), invoke("SUB1", "false"));
			assertTrue(iConnector.unplug());
			iConnector.destroy();
		}
	}

	@Test
	void unplugClosesFolderAndStoreAndEndsTheThread() throws Exception {
		startMonitoring();
		assertUnplugged();
	}
}
