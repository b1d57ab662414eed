/*
 * Supplies ConnectorTestBase with an ImapMultipleFolderConnector and a GreenMail IMAPS server
 * bound to local port 993.
 */
package com.telbetix.iotspi.imapconnector;

import Telbetix.smeui.iotspi.interaction.interfaces.SPIIoTConnectorInterface;

import com.icegreen.greenmail.util.ServerSetup;

/**
 * With Protocol imaps ImapMultipleFolderConnector always connects on port 993.
 */
class ImapMultipleFolderConnectorImapsTest extends ConnectorTestBase {

	SPIIoTConnectorInterface newConnector() {
		return new ImapMultipleFolderConnector();
	}

	ServerSetup setup() {
		// Fixed rather than dynamicPort, so port 993 must be free on this machine while the test
		// runs.
		return new ServerSetup(993, "127.0.0.1", "imaps");
	}
}
