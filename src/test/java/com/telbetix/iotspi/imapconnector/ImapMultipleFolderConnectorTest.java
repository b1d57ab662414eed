package com.telbetix.iotspi.imapconnector;

import Telbetix.smeui.iotspi.interaction.interfaces.SPIIoTConnectorInterface;

import com.icegreen.greenmail.util.ServerSetup;

/**
 * ImapMultipleFolderConnector connects in plain IMAP on port 143, fixed in its code.
 */
class ImapMultipleFolderConnectorTest extends PlainConnectorTestBase {

	SPIIoTConnectorInterface newConnector() {
		return new ImapMultipleFolderConnector();
	}

	ServerSetup setup() {
		return new ServerSetup(143, "127.0.0.1", "imap");
	}
}
