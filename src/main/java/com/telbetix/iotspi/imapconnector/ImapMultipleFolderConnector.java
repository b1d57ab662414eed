/*
 * Watches one mail folder and turns each newly arrived message into a saved .eml file and an event
 * for registered listeners. init reads the configuration, resolves the credentials, splits an
 * optional port off the server and starts this object as a thread. run connects with plain or
 * imaps settings, opens the folder read-only and stays in processIncomingMessages. That loop
 * blocks in IMAP IDLE, or logs and sleeps for other stores, while the adapter routes folder events
 * into messagesAdded and messagesRemoved. The shared iActiveMonitor flag keeps the loop going;
 * stopMonitor, unplug and invoke clear it from other threads, and unplug also closes the folder
 * and store.
 */
package com.telbetix.iotspi.imapconnector;

import Telbetix.smeui.iotspi.datastructure.interfaces.SezInterface;
import Telbetix.smeui.iotspi.datastructure.interfaces.SubConfInterface;
import Telbetix.smeui.iotspi.datastructure.interfaces.SubInterface;
import Telbetix.smeui.iotspi.datastructure.iotconnector.IoTConnectorConf;
import Telbetix.smeui.iotspi.datastructure.iotconnector.IoTConnectorInput;
import Telbetix.smeui.iotspi.datastructure.iotconnector.IoTConnectorResponse;
import Telbetix.smeui.iotspi.interaction.SPIIoTEvent;
import Telbetix.smeui.iotspi.interaction.interfaces.SPIIoTConnectorInterface;
import Telbetix.smeui.iotspi.interaction.interfaces.SPIIoTEventInterface;
import Telbetix.smeui.iotspi.interaction.interfaces.SPIIoTEventListener;

import com.telbetix.iotspi.imapconnector.utility.DateTimeUtility;
import com.telbetix.iotspi.imapconnector.utility.EMLMessageUtility;
import com.telbetix.iotspi.imapconnector.utility.StringUtility;
import com.sun.mail.imap.IMAPFolder;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;
import java.util.regex.Pattern;

import javax.enterprise.inject.Vetoed;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.URLName;
import javax.mail.event.MessageCountAdapter;
import javax.mail.event.MessageCountEvent;
import javax.mail.event.MessageCountListener;

/**
 * CDI does not manage this class as a bean. init calls start on this object itself, and a Thread
 * can be started once, so a second init on the same instance throws IllegalThreadStateException.
 */
@Vetoed
public class ImapMultipleFolderConnector extends Thread implements SPIIoTConnectorInterface, ImapConnectorMessageListener {

	private MessageCountAdapter iMessageCounterAdapter = null;
	private String iLookupDirURL;

	private String iServer = "";
	/**
	 * Stays -1 unless init finds a numeric port after a colon in Server; -1 is what URLName takes
	 * as no explicit port.
	 */
	private int iPort = -1;
	private String iAccount = "";
	private String iPassword = "";
	private String iFolderName = "Inbox";
	/**
	 * Parsed to milliseconds in run; a value that is not a number falls back to 5000.
	 */
	private String iPolling = "5000"; // 5 secs
	boolean iEventHappened = false; // Determines something new in Mail
	private Session iSessionImap = null;
	private Store iStoreImap = null;
	Folder iFolder = null;
	boolean iEchoActive = false;
	private String iProtocol = "imap";
	/**
	 * Directory for the saved .eml files; if it is null, new File(null, name) resolves the name
	 * against the working directory.
	 */
	private String iSaveDir;
	private boolean iExplodeMessage = false;
	private String iParamInInput;
	private String iAllInfo;
	private String iBody;
	/**
	 * This is the loop condition in processIncomingMessages and the result of ping; startMonitor,
	 * stopMonitor and unplug change it.
	 */
	private boolean iActiveMonitor = true;
	/**
	 * Created in run once the folder is open, so it is null until the connection succeeds.
	 */
	ImapConnectorMessageCountAdapter iMessageCountAdapter = null;

	/**
	 * fireEventToTelbetix notifies these in insertion order; adding the same listener twice gets
	 * it notified twice.
	 */
	private ArrayList<SPIIoTEventListener> iFieldEventListener = new ArrayList<SPIIoTEventListener>();
	/**
	 * Only the first entry receives message events; invoke looks up entries by id through getSub.
	 */
	private ArrayList<SubInterface> iSubList = new ArrayList<SubInterface>();
	private SezInterface iSez = null;

	/**
	 * Closes the store only; unplug also closes the folder and stops the loop.
	 */
	public void destroy() {
		disconnect(iStoreImap);
	}

	// -----------------------------------------------------------

	public boolean init(SezInterface aSez, IoTConnectorConf aConfiguration) {
		iSez = aSez;
		iServer = aConfiguration.getData("Server");
		String vAccount = aConfiguration.getData("Username");
		String vPassword = aConfiguration.getData("Password");
		
		// Recupero lista di sottoscrizioni
		setSubList(aConfiguration.getSubList());
		
		// Il seguente blocco serve per gestire l'password temporanea (tricky
		// password)
		if (vAccount != null && vAccount.toLowerCase().startsWith("tricky.")) {
			String vAccountKey = vAccount.replace("tricky.", "");
			try {
				Class<?> vGeneratorClass = Class.forName("Telbetix.smeui.uiutilities.TrickyPasswordManager");
				try {
					Method vMethod = vGeneratorClass.getMethod("getData", String.class);
					String[] vDataArr = (String[]) vMethod.invoke(null, vAccountKey);
					if (vDataArr != null && vDataArr.length > 1) {
						vAccount = vDataArr[0];
						vPassword = vDataArr[1];
					}
				} catch (NoSuchMethodException ex) {
					ex.printStackTrace();
				} catch (SecurityException ex) {
					ex.printStackTrace();
				} catch (IllegalAccessException ex) {
					ex.printStackTrace();
				} catch (IllegalArgumentException ex) {
					ex.printStackTrace();
				} catch (InvocationTargetException ex) {
					ex.printStackTrace();
				}
			} catch (ClassNotFoundException ex) {
				ex.printStackTrace();
			} catch (ClassCastException ex) {
				ex.printStackTrace();
			}
		}
		// Fine blocco per utilizzo password temporanea

		if (StringUtility.isNotEmptyString(iServer)) {
			if (StringUtility.contains(iServer, ":")) {
				int vColonIndex = iServer.indexOf(":");
				try {
					iPort = Integer.parseInt(iServer.substring(vColonIndex + 1));
				} catch (NumberFormatException vEx) {
					vEx.printStackTrace();
					iPort = -1;
				}
				iServer = iServer.substring(0, vColonIndex);
			}
		}

		iAccount = vAccount;
		iPassword = vPassword;

		// Nel caso in cui qui non giunga la password ma una stringa tipo
		// 'PW.matricola@costante'
		// questa è da trattare come password vuota.
		if (iPassword != null && Pattern.matches("PW[.].*?[@].*", iPassword)) {
			log(3, "Password strana, la svuoto");
			iPassword = "";
		}

		if (StringUtility.isEmpty(iPassword))
			log(3, "Password vuota");

		String vTempFolderName = aConfiguration.getData("Folder");
		if (vTempFolderName != null && !"".equalsIgnoreCase(vTempFolderName)) {
			iFolderName = vTempFolderName;
		}
		String vTempPoll = aConfiguration.getData("Poll");
		if (vTempPoll != null && !"".equalsIgnoreCase(vTempPoll)) {
			iPolling = vTempPoll;
		}
		String vEcho = aConfiguration.getData("Echo");
		if (vEcho != null && !"".equalsIgnoreCase(vEcho)) {
			// Only "1", in any case, switches echo on; any other non-empty value switches it off.
			iEchoActive = "1".equalsIgnoreCase(vEcho);
		}
		String vProtocol = aConfiguration.getData("Protocol");

		if (StringUtility.isNotEmpty(vProtocol)) {
			iProtocol = vProtocol;
		}
		String vSaveDir = aConfiguration.getData("SaveDir");
		if (StringUtility.isNotEmpty(vSaveDir)) {
			iSaveDir = vSaveDir;
		}
		String vParamInInput = aConfiguration.getData("ParamInInput");
		if (StringUtility.isNotEmpty(vParamInInput)) {
			iParamInInput = vParamInInput;
		}
		String vAllInfo = aConfiguration.getData("AllInfo");
		if (StringUtility.isNotEmpty(vAllInfo)) {
			iAllInfo = vAllInfo;
		}
		String vBody = aConfiguration.getData("Body");
		if (StringUtility.isNotEmpty(vBody)) {
			iBody = vBody;
		}
		String vExplodeMessage = aConfiguration.getData("ExplodeMsg");
		// A missing ExplodeMsg reads as false through isPositiveAttribute.
		iExplodeMessage = isPositiveAttribute(vExplodeMessage);

		// From here the connection attempt runs on this object's own thread.
		start();
		return true;
	}

	/**
	 * The match ignores case, so "YES" and "si" count as true, while "1" or null count as false.
	 */
	public static boolean isPositiveAttribute(String aValue) {
		if (aValue != null) {
			if ("Si".equalsIgnoreCase(aValue) || "Yes".equalsIgnoreCase(aValue) || "true".equalsIgnoreCase(aValue)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Closes only a connected store; a close failure is printed and not rethrown.
	 */
	private void disconnect(Store aStore) {
		if (aStore != null && aStore.isConnected()) {
			try {
				aStore.close();
			} catch (MessagingException exc) {
				exc.printStackTrace();
			}
		}
		aStore = null;
	}

	/**
	 * Blocks the calling thread until the flag turns false, the thread is interrupted, or an
	 * exception escapes. An IMAP folder waits in idle() and is reopened after each return; any
	 * other folder is counted every aFreqCheckMs. The listener is detached and reattached around
	 * each idle pass.
	 */
	void processIncomingMessages(Folder aFolder, MessageCountListener aListener, int aFreqCheckMs) {
		aFolder.addMessageCountListener(aListener);
		try {
			while (iActiveMonitor) {
				// Thread.interrupted also clears the interrupt status.
				if (Thread.interrupted())
					break;
				if (aFolder instanceof IMAPFolder) {
					// IDLE method..
					System.out.println("Mi metto in IDLE su IMAP...");
					// idle() returns when the server reports a change, the folder closes or the
					// connection drops; new messages reach messagesAdded through the attached
					// listener.
					try {
						((IMAPFolder) aFolder).idle();
					} catch (Exception e) {
						// If reconnecting throws here, the finally block still runs and the
						// exception then ends monitoring through the outer catch.
						log(1,
								"Persa connessione con Folder " + aFolder.getURLName() + ": " + e.getMessage());
						// devo riconnettermi
						if (!aFolder.getStore().isConnected())
							aFolder.getStore().connect();
						// a failure that left the folder open, as on a server without IDLE, is
						// tried again only after the poll interval
						if (aFolder.isOpen())
							Thread.sleep(aFreqCheckMs);
						// The continue passes through the finally block, so the folder is reopened
						// before the next idle.
						continue;
					} finally {
						// Dopo l'uscita da un idle la cartella risulta chiusa
						// vado a riaprirla
						aFolder.removeMessageCountListener(aListener);
						// unless unplug or stopMonitor ended the monitoring
						if (iActiveMonitor && !aFolder.isOpen())
							aFolder.open(Folder.READ_ONLY);
						aFolder.addMessageCountListener(aListener);
					}
				} else {
					// Polling method...
					int vCount = iFolder.getMessageCount();
					// Each pass for a non-IMAP folder only logs the count; with Poll set to 10000
					// that is one check every ten seconds.
					log(1, "Controllato " + iFolder.getName() + "... messaggi = " + vCount);

					// Sleep for a while
					Thread.sleep(aFreqCheckMs);
				}
			}
			log(1, "Uscito dal ciclo di monitoraggio del Folder " + aFolder.getURLName());

		} catch (Exception e) {
			log(1, e.getMessage());
			e.printStackTrace();
		}

	}

	/**
	 * If the store does not connect, the thread ends without events, but iActiveMonitor stays
	 * true, so ping still reports true.
	 */
	@Override
	public void run() {
		int vFreqCheckMs = 5000; // 5secs

		try {
			// Poll "2000" gives 2000 ms; "abc" falls back to 5000.
			vFreqCheckMs = Integer.parseInt(iPolling);
		} catch (NumberFormatException e) {
			vFreqCheckMs = 5000;
		}
		// Only "imaps", in any case, takes the SSL path; any other protocol connects on port 143.
		if ("imaps".equalsIgnoreCase(iProtocol))
			iStoreImap = connectImaps(iStoreImap);
		else
			iStoreImap = connect(iStoreImap);

		if (iStoreImap != null && iStoreImap.isConnected()) {
			try {
				// getFolder does not check that the folder exists; opening a missing folder
				// throws, the exception is printed and the thread ends.
				iFolder = iStoreImap.getFolder(iFolderName); // get inbox
				if (!iFolder.isOpen())
					iFolder.open(Folder.READ_ONLY);

				iMessageCountAdapter = new ImapConnectorMessageCountAdapter(this);
				log(1, getSez().getId() + " - " + this.getClass().getCanonicalName()
						+ ": Attivo listener su cartella " + iFolder.getURLName());

				processIncomingMessages(iFolder, iMessageCountAdapter, vFreqCheckMs);
			} catch (MessagingException exc) {
				exc.printStackTrace();
			} catch (Exception exc) {
				exc.printStackTrace();
			}
		}
	}

	// I am monitoring my mailbox
	public void runOld() {
		if ("imaps".equalsIgnoreCase(iProtocol))
			iStoreImap = connectImaps(iStoreImap);
		else
			iStoreImap = connect(iStoreImap);
		if (iStoreImap != null && iStoreImap.isConnected()) {
			try {
				iFolder = iStoreImap.getFolder(iFolderName); // get inbox
				iMessageCountAdapter = new ImapConnectorMessageCountAdapter(this);

				if (iFolder != null) {
					iFolder.open(Folder.READ_ONLY);
					iFolder.addMessageCountListener(iMessageCountAdapter);
				}
			} catch (MessagingException exc) {
				exc.printStackTrace();
			} catch (Exception exc) {
				exc.printStackTrace();
			}
			int vFreqCheckMs = 5000; // 5secs

			try {
				vFreqCheckMs = Integer.parseInt(iPolling);
			} catch (NumberFormatException e) {
				vFreqCheckMs = 5000;
			}

			log(2,
					"Attivo polling su casella " + iAccount + " con timeout " + vFreqCheckMs);
			int vMessageCount = -1;

			try {
				vMessageCount = iFolder.getMessageCount();
			} catch (MessagingException ex) {
				ex.printStackTrace();
			}

			while (iActiveMonitor) {
				try {
					iEventHappened = false;
					Thread.sleep(vFreqCheckMs);
					if (iFolder.isOpen()) {
						int vCurrMessageCount = iFolder.getMessageCount();
						if (vCurrMessageCount != vMessageCount) {
							int vNewArrived = vCurrMessageCount - vMessageCount;
							log(2,
									DateTimeUtility.getDataOra(false) + ", arrivati " + vNewArrived);
							vMessageCount = vCurrMessageCount;

							// Recupero la sottoscrizione con confs

							ArrayList<SubInterface> vList = getSubList();
							String vSubId = null;

							if (vList != null && vList.size() > 0) {
								vSubId = vList.get(0).getId();
							}
						}
					}
				} catch (InterruptedException exc) {
					exc.printStackTrace();
				} catch (Exception exc) {
					exc.printStackTrace();
				}
			} // end while

		} // end if STORE connected

	}

	/**
	 * Sets the flag and reattaches the listener, but does not restart a run loop that has already
	 * returned.
	 */
	public void startMonitor() {
		iActiveMonitor = true;
		// without a connection only the flag changes
		if (iFolder != null) {
			// a listener that is still attached is not attached a second time
			iFolder.removeMessageCountListener(iMessageCountAdapter);
			iFolder.addMessageCountListener(iMessageCountAdapter);
		}
	}

	/**
	 * The loop sees the cleared flag only after the current idle() returns or the current sleep
	 * ends.
	 */
	public void stopMonitor() {
		iActiveMonitor = false;
		if (iFolder != null)
			iFolder.removeMessageCountListener(iMessageCountAdapter);
	}

	/**
	 * Reuses an existing store's URL name, or builds and connects a new store on port 143 with the
	 * current account fields. The protocol is written into the JVM-wide system properties object.
	 * At the end the host, account and password fields are copied back from the URL name.
	 */
	private Store connect(Store aStoreToConnect) {
		URLName vUrln = null;
		if (null != aStoreToConnect) {
			vUrln = aStoreToConnect.getURLName();
		} else {
			try {
				Properties props = System.getProperties();
				props.setProperty("mail.store.protocol", iProtocol);
				Session session = Session.getInstance(props);

				// The port here is fixed at 143 whatever iPort holds.
				vUrln = new URLName(iProtocol, iServer, 143, "/", iAccount, iPassword);
				aStoreToConnect = session.getStore(vUrln);
				if (null != aStoreToConnect) {
					aStoreToConnect.connect();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		iServer = vUrln.getHost();
		iAccount = vUrln.getUsername();
		iPassword = vUrln.getPassword();
		return aStoreToConnect;
	}

	/**
	 * Connects through the imap provider with an SSL socket factory, with port 993 taken from
	 * mail.imap.port, since connect(host, user, password) passes no port. The URL name built with
	 * iPort is only used to copy the fields back at the end.
	 */
	private Store connectImaps(Store aStoreToConnect) {

		URLName vUrln = null;
		if (null != aStoreToConnect) {
			vUrln = aStoreToConnect.getURLName();
		} else {
			try {
				// A copy of the system properties and a session of its own, so that these SSL
				// settings don't reach a plain connector in the same JVM, nor the first settings
				// a later one.
				Properties props = (Properties) System.getProperties().clone();
				props.put("mail.imap.host", iServer);
				props.put("mail.imap.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
				// With fallback false, a failed SSL handshake fails the connection rather than
				// falling back to a plain socket.
				props.put("mail.imap.socketFactory.fallback", "false");
				props.put("mail.transport.protocol", iProtocol);
				props.put("mail.imap.auth", "true");
				props.put("mail.imap.port", "993");
				props.put("mail.imap.class", "com.sun.mail.imap.IMAPSSLStore");
				props.put("mail.debug", "true");

				vUrln = new URLName(iProtocol, iServer, iPort, "/", iAccount, iPassword);
				Session session = Session.getInstance(props, null);
				session.setDebug(true);
				Store store = session.getStore("imap");
				System.out.println("Store IMAP:" + store);

				aStoreToConnect = store;
				if (null != aStoreToConnect) {
					aStoreToConnect.connect(iServer, iAccount, iPassword);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// vUrln is still null if building the properties threw before it was set; the fields then
		// keep their values.
		if (null != vUrln) {
			iServer = vUrln.getHost();
			iAccount = vUrln.getUsername();
			iPassword = vUrln.getPassword();
		}
		return aStoreToConnect;
	}
	// ---------------------------------------------------------------

	private void setConnectionData(String aSystem, String aUser, String aPassword) {
		iServer = aSystem;
		iAccount = aUser;
		iPassword = aPassword;
	}

	/**
	 * For each message, saves the message as an .eml file, then puts the file path into the first
	 * subscription's EmlFile setting and fires an event with EmlFile, From, To and Subject. A
	 * MessagingException skips only that message.
	 */
	public void messagesAdded(MessageCountEvent e) {
		Message[] vMessages = e.getMessages();
		for (int i = 0; i < vMessages.length; i++) {
			iEventHappened = true;
			Message vMessage = vMessages[i];

			try {
				String vFrom = EMLMessageUtility.getFrom(vMessage, true);
				String vToString = EMLMessageUtility.getTos(vMessage, true);
				// The name is the cleaned sender plus the received time in milliseconds: sender
				// "x/y" at time 1234 gives "x_y_1234.eml". Two messages from the same sender with
				// the same received time write the same file.
				File f = new File(iSaveDir, toValidFileName(vFrom) + "_" + vMessage.getReceivedDate().getTime() + ".eml");
				if (writeMailMessage(f, vMessage)) {
					// Recupero la sottoscrizione con confs

					ArrayList<SubInterface> vList = getSubList();
					String vSubId = null;
					SubInterface vSub = null;

					if (vList != null && vList.size() > 0) {
						vSub = vList.get(0);
						vSubId = vSub.getId();
					}

					// With no subscriptions the file is still written, but no event is fired.
					if (vSub != null) {
						String vMessagePath = f.getAbsolutePath();

						if (iExplodeMessage)
							log(3, "Esplosione messaggio non supportata da questa versione");

						SubConfInterface vSubConf = vSub.getConf();
						if (vSubConf.setValue("EmlFile", vMessagePath))
							System.out.println("Aggiornato EmlFile con valore " + vSubConf.getValue("EmlFile"));

						SPIIoTEvent vEvtField = new SPIIoTEvent(vSubId, System.currentTimeMillis(), 1);
						// The event carries the value read back from the configuration, which is
						// the new path only if setValue accepted it.
						String vEmlFilePath = vSubConf.getValue("EmlFile");
						String vSubject = vMessage.getSubject();
						vEvtField.setData("EmlFile", vEmlFilePath);
						vEvtField.setData("From", vFrom);
						vEvtField.setData("To", vToString);
						vEvtField.setData("Subject", vSubject);

						fireEventToTelbetix(vEvtField);
					} // end if
				}
			} catch (MessagingException ex) {
				ex.printStackTrace();
			}
		}
	}
	

	/**
	 * Returns true only after writeTo and flush both completed; on failure a partly written file
	 * can remain, and the stream is closed either way.
	 */
	private boolean writeMailMessage(File f, Message aMessage) {
		FileOutputStream outputStream = null;
		boolean vResult = false;
		try {
			outputStream = new FileOutputStream(f);
			aMessage.writeTo(outputStream);
			outputStream.flush();
			vResult = true;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (MessagingException e) {
			e.printStackTrace();
		} finally {
			if (outputStream != null) {
				try {
					outputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return vResult;
	}

	/**
	 * Stores the number of removed messages in the first subscription's MsgRemoved setting and
	 * fires it as an event; three expunged messages give "3". With no subscriptions nothing
	 * happens.
	 */
	public void messagesRemoved(MessageCountEvent e) {
		Message[] vMsgArr = e.getMessages();

		// Recupero la sottoscrizione con confs

		ArrayList<SubInterface> vList = getSubList();
		String vSubId = null;
		SubInterface vSub = null;

		if (vList != null && vList.size() > 0) {
			vSub = vList.get(0);
			vSubId = vSub.getId();
		}

		if (vSub != null) {

			SubConfInterface vSubConf = vSub.getConf();
			if (vSubConf.setValue("MsgRemoved", Integer.toString(vMsgArr.length)))
				System.out.println("Aggiornato EmlFile con valore " + vSubConf.getValue("EmlFile"));

			SPIIoTEvent vEvtField = new SPIIoTEvent(vSubId, System.currentTimeMillis(), 1);
			vEvtField.setData("MsgRemoved", vSubConf.getValue("MsgRemoved"));

			fireEventToTelbetix(vEvtField);
		} // end if
	}

	/**
	 * Java chooses the more specific SPIIoTEvent overload below for SPIIoTEvent arguments, so the
	 * event-firing calls in this class go there. A listener that throws stops the rest from being
	 * notified.
	 */
	public void fireEventToTelbetix(SPIIoTEventInterface aEvent) {
		Iterator<SPIIoTEventListener> vIterator = iFieldEventListener.iterator();
		while (vIterator.hasNext()) {
			SPIIoTEventListener vListener = vIterator.next();
			vListener.fieldEventPerformed(aEvent);
		}
	}

	public void addEventListener(SPIIoTEventListener aListener) {
		iFieldEventListener.add(aListener);
	}

	/**
	 * Monitor "true" or "false", in any case, switches monitoring; other values only report. For
	 * example, with monitoring active and Monitor "false", the response gives Pre "active" and Now
	 * "inactive". The response is empty unless the sub id matches a subscription.
	 */
	@Override
	public IoTConnectorResponse invoke(IoTConnectorInput aDataTable) {
		boolean vPreValue = iActiveMonitor;

		if (aDataTable != null) {
			if ("false".equalsIgnoreCase(aDataTable.getData("Monitor"))) {
				this.stopMonitor();
			} else if ("true".equalsIgnoreCase(aDataTable.getData("Monitor"))) {
				this.startMonitor();
			}
		}

		IoTConnectorResponse vResp = new IoTConnectorResponse();

		String vSubId = aDataTable != null ? aDataTable.getSubId() : null;

		SubInterface vSub = this.getSub(vSubId);

		if (vSub != null) {
			vResp.addData("Monitor Status Pre", vPreValue ? "active" : "inactive");
			vResp.addData("Monitor Status Now", iActiveMonitor ? "active" : "inactive");
		}

		return vResp;
	}

	@Override
	public boolean ping() {
		return iActiveMonitor;
	}

	public void setSubList(ArrayList<SubInterface> aSubList) {
		iSubList = aSubList;
	}

	public ArrayList<SubInterface> getSubList() {
		return iSubList;
	}

	/**
	 * Returns the first subscription whose id matches ignoring case; a null id matches nothing,
	 * because equalsIgnoreCase(null) is false.
	 */
	public SubInterface getSub(String aSubId) {
		SubInterface vRet = null;
		ArrayList<SubInterface> vList = this.getSubList();
		for (SubInterface vSub : vList) {
			if (vSub.getId().equalsIgnoreCase(aSubId)) {
				vRet = vSub;
				break;
			}
		}
		return vRet;
	}

	@Override
	public SezInterface getSez() {
		return iSez;
	}

	/**
	 * The level is ignored; every message goes to the session log.
	 */
	@Override
	public void log(int aLevel, String aMessage) {
		this.getSez().log(aMessage);
	}

	/**
	 * Clears the flag, then closes the folder without expunging, which also makes a pending idle()
	 * return so the loop can see the flag, and then closes the store. Always returns true.
	 */
	@Override
	public boolean unplug() {
		iActiveMonitor = false;
		// without a connection there is no folder; one that failed to open is not closed
		if (iFolder != null) {
			try {
				System.out.println("Chiudo la cartella " + iFolder.getFullName());
				if (iFolder.isOpen())
					iFolder.close(false);
			} catch (MessagingException ex) {
				ex.printStackTrace();
			}
		}
		disconnect(iStoreImap);
		return true;
	}
	
	public static String toValidFileName(String input){
		return input.replaceAll("[:\\\\/*\"?|<>']", "_");
	}


	public void fireEventToTelbetix(SPIIoTEvent aEvent) {
		Iterator<SPIIoTEventListener> vIterator = iFieldEventListener.iterator();
		while (vIterator.hasNext()) {
			SPIIoTEventListener vListener = vIterator.next();
			vListener.fieldEventPerformed(aEvent);
		}
	}
}
