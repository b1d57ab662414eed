package com.telbetix.iotspi.imapconnector;

import Telbetix.smeui.iotspi.interaction.interfaces.SPIIoTConnectorInterface;

import com.icegreen.greenmail.util.ServerSetup;
import com.icegreen.greenmail.util.ServerSetupTest;

/**
 * With Protocol imaps ImapFolderConnector connects on the port that Server names.
 */
class ImapFolderConnectorImapsTest extends ConnectorTestBase {

	SPIIoTConnectorInterface newConnector() {
		return new ImapFolderConnector();
	}

	ServerSetup setup() {
		return ServerSetupTest.IMAPS.dynamicPort();
	}
}
