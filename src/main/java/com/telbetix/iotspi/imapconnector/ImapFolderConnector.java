/*
 * Connects to an IMAP or IMAPS mail store on a thread of its own, watches one folder, and turns
 * new messages into .eml files on disk plus events passed to the registered listeners. init reads
 * the configuration and starts the thread as its last step, and run then connects, opens the
 * folder and blocks in one of two loops. In listener mode, messagesAdded is driven through an
 * adapter while the folder idles or is polled. In flag mode, the folder is searched on a timer and
 * each processed message is replaced by a copy carrying the flag code. invoke, startMonitor,
 * stopMonitor and unplug change the shared iActiveMonitor flag that both loops test.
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
import com.telbetix.iotspi.imapconnector.utility.MailEngine;
import com.telbetix.iotspi.imapconnector.utility.SMUIKeySearchTerm;
import com.telbetix.iotspi.imapconnector.utility.StringUtility;
import com.sun.mail.imap.IMAPFolder;
import com.sun.mail.imap.IMAPMessage;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.regex.Pattern;

import javax.mail.FetchProfile;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.URLName;
import javax.mail.event.MessageCountEvent;
import javax.mail.event.MessageCountListener;
import javax.mail.internet.MimeMessage;

/**
 * The adapter built in run receives this connector as its ImapConnectorMessageListener. init calls
 * start() only after every configuration field is set, so run reads finished values.
 */
public class ImapFolderConnector extends Thread implements SPIIoTConnectorInterface, ImapConnectorMessageListener {

	private String 							iServer = "";
	/**
	 * Stays -1 unless the Server value has a numeric part after a colon, and is handed as is to
	 * URLName and to mail.imap.port.
	 */
	private int	 							iPort = -1;
	private String 							iAccount = "";
	private String 							iPassword = "";
	private String							iFolderName = "Inbox";
	/**
	 * Interval in milliseconds, kept as text; run parses it and falls back to 5000 when it is not
	 * a number.
	 */
	private String							iPolling = "5000";

	boolean 								iEventHappened = false;
	private Store 							iStoreImap = null;
	Folder 									iFolder = null;
	boolean									iEchoActive =  false;
	
	private String							iProtocol = "imap";
	/**
	 * Compared case-insensitively with "true" by isDebugCondition, and copied into mail.debug for
	 * IMAPS sessions.
	 */
	private String							iDebug = "true";
	
	/**
	 * Null unless SaveDir is configured; with a null parent, new File(parent, name) resolves the
	 * name against the working directory.
	 */
	private String							iSaveDir;
	private	boolean							iExplodeMessage = false;
	
	/**
	 * Both monitoring loops run only while this is true; stopMonitor, unplug and invoke can clear
	 * it from other threads.
	 */
	private boolean 						iActiveMonitor = true;//Attivo per default
	private String 							iFlagCode = "";
	private boolean							iFlagMode = false;
	/**
	 * Applied as mail.imap.fetchsize only when above zero.
	 */
	private long							iFetchSize = -1;
	/**
	 * Number of days back used for the lower date bound of the flag-mode search.
	 */
	private int								iDeltaDays = 1; //Default days delta
	
	private final String 					OS_TEMP = "*OS_TEMP";
	private final String 					TEMP_DIR = System.getProperty("java.io.tmpdir");

	ImapConnectorMessageCountAdapter 		iMessageCountAdapter = null;

	/**
	 * Listeners are called in the order they were added.
	 */
	private ArrayList<SPIIoTEventListener> 	iFieldEventListener = new ArrayList<SPIIoTEventListener>();
	/**
	 * Replaced by the configured list in init; its first entry supplies the sub id of fired
	 * events.
	 */
	private ArrayList<SubInterface>	 		iSubList = new ArrayList<>();
	private SezInterface 					iSez = null;
	
	@Override
	public void destroy() {
		disconnect(iStoreImap);
	}

	@Override
	public boolean init(SezInterface aSez, IoTConnectorConf aConfiguration) {

		// Set first, because log writes through the sez when one is present.
		iSez = aSez;

		iServer = aConfiguration.getData("Server");

		String vAccount = aConfiguration.getData("Username");
		String vPassword = aConfiguration.getData("Password");

		setSubList(aConfiguration.getSubList());

		/*
		 * tricky
		 */
		if (vAccount != null && vAccount.toLowerCase().startsWith("tricky.")) {

			// The account minus "tricky." becomes the key for a static getData(String) found by
			// reflection, so no compile-time dependency on that class exists. Its array replaces
			// account and password only when it has at least two entries. Any reflection failure
			// is printed and the configured values are kept.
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

		/*
		 * Controllo che la stringa iServer contenga il carattere :
		 * se presente devo andare a separare il nome server dalla porta
		 * di connessione e tagliare iServer.
		 */
		if (StringUtility.isNotEmptyString(iServer) && StringUtility.contains(iServer, ":")) {
			// For example "srv:993" gives iServer "srv" and iPort 993. With "srv:abc" the port
			// stays -1, but the host is still cut at the colon.
			int vColonIndex = iServer.indexOf(":");

			try {
				iPort = Integer.parseInt(iServer.substring(vColonIndex+1));
			}
			catch (NumberFormatException vEx) {
				vEx.printStackTrace();
				iPort = -1;
			}
			iServer = iServer.substring(0, vColonIndex);
		}

		// Assigned only here, so values from the lookup above win over the configured ones.
		iAccount = vAccount;
		iPassword = vPassword;

		if (iPassword != null) {
			// A password of the form "PW.", anything, "@", anything is blanked, so the empty check
			// below aborts initialisation. For example, "PW.x@y" becomes "".
			if (Pattern.matches("PW[.].*?[@].*", iPassword)) {
				iPassword = "";
			}
		}

		// Returning here skips start(), so the thread never runs.
		if (StringUtility.isEmpty(iPassword)) {
			log(3, "Password account IMAP " + iAccount + " nulla, abortisco inizializzazione " + this.getClass().getName());
			return false;
		}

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
			// Only the exact value "1", in any case, turns echo on; any other non-empty value
			// turns it off.
			iEchoActive = "1".equalsIgnoreCase(vEcho);
		}
		
		
		String vProtocol = aConfiguration.getData("Protocol");
		if (StringUtility.isNotEmpty(vProtocol)) {
			iProtocol = vProtocol;
		}
		
		String vDebug = aConfiguration.getData("Debug");
		if (StringUtility.isNotEmpty(vDebug)) {
			iDebug = vDebug;
		}
		
		String vSaveDir = aConfiguration.getData("SaveDir");
		if (StringUtility.isNotEmpty(vSaveDir)) {
			if (OS_TEMP.equals(vSaveDir)) {
				vSaveDir = TEMP_DIR;
			}
			
			iSaveDir = vSaveDir;
		}
		
		String vExplodeMessage = aConfiguration.getData("ExplodeMsg");
		iExplodeMessage = ImapFolderConnector.isPositiveAttribute(vExplodeMessage);
		
		/** FlagCode **/
		
		String vFlagCode = aConfiguration.getData("FlagCode");
		if (vFlagCode != null && !"".equalsIgnoreCase(vFlagCode)) {
			setFlagCode(vFlagCode);
			setFlagMode(true); //automaticamente dopo settaggio flag passo alla modalità di ascolto col flag
		}
		
		/** deltaday **/
		String vDays = aConfiguration.getData("DeltaDay");
		// A DeltaDay that is not a number falls back to 1; negative values are accepted as given.
		if (vDays != null && !"".equalsIgnoreCase(vDays)) {
			try {
				this.setDeltaDay(Integer.parseInt(vDays));
			} catch (NumberFormatException e) {
				this.setDeltaDay(1);
			}
		}

		// start() runs run() on the new thread, so init returns true even if the later connection
		// fails.
		start();

		return true;
	}

	/**
	 * True only for "Si", "Yes" or "true" in any letter case; null and any other text give false.
	 */
	public static boolean isPositiveAttribute(String aValue) {
		
		if (aValue != null && (
				"Si".equalsIgnoreCase(aValue)
				|| 
				"Yes".equalsIgnoreCase(aValue)
				||
				"true".equalsIgnoreCase(aValue))
				) {
			return true;
		}
		
		return false;
	}
	
	
	/**
	 * disconnect
	 * @param aStore
	 */
	private void disconnect(Store aStore) {
		// Only a connected store is closed; a close failure is printed and otherwise ignored.
		if (aStore != null && aStore.isConnected()) {
			try {
				aStore.close();
			}
			catch (MessagingException exc) {
				exc.printStackTrace();
			}
		}
		aStore = null;
	}

	/**
	 * processIncomingMessages
	 */
	void processIncomingMessages(final Folder aFolder, final MessageCountListener aListener, int aFreqCheckMs) {
		// The listener is attached before the first idle() so that events arriving during it are
		// delivered.
		aFolder.addMessageCountListener(aListener);
		try {
			// Thread.interrupted() also clears the interrupt flag, so the interrupt from unplug
			// ends this loop rather than a later sleep.
			while(iActiveMonitor && !Thread.interrupted()) {
		        if (aFolder instanceof IMAPFolder) {
			        System.out.println("Mi metto in IDLE su IMAP...");
		            try {
		                ((IMAPFolder)aFolder).idle();
		            }
		            catch (Exception ex) {
		            	log(1, "Persa connessione con Folder " + aFolder.getURLName() + ": " + ex.getMessage());
		                if (!aFolder.getStore().isConnected()) {
		                	// A dropped store is reconnected with no arguments, reusing the
		                	// credentials it was created with.
		                	aFolder.getStore().connect();
		                }
		                // A failure that left the folder open, as on a server without IDLE, is
		                // tried again only after aFreqCheckMs.
		                if (aFolder.isOpen()) {
		                	Thread.sleep(aFreqCheckMs);
		                }

		            }
		            finally {
		            	// After each idle() return or failure, the listener is detached, the
		            	// folder is reopened READ_ONLY if it was closed while the monitor is on, and the listener is
		            	// attached again.
		            	aFolder.removeMessageCountListener(aListener);
		                // make sure this is open, unless unplug or stopMonitor ended the monitoring
		                if (iActiveMonitor && !aFolder.isOpen()) {
		                    aFolder.open(Folder.READ_ONLY);
		                }
		                aFolder.addMessageCountListener(aListener);
		            }
		        }
		        else {
			        // Non-IMAP folders are only asked for their count and then the thread sleeps
			        // aFreqCheckMs; run always passes iFolder as aFolder.
			        int vCount = iFolder.getMessageCount();
			        log(1, "Controllato " + iFolder.getName() + "... messaggi = " + vCount);
			        Thread.sleep(aFreqCheckMs);
		        }
			}
			log(1, "Uscito dal ciclo di monitoraggio del Folder " + aFolder.getURLName());
		}
		catch(Exception vEx){
			log(1, vEx.getMessage());
			vEx.printStackTrace();
		}
	}


	/**
	 * processIncomingMessagesFlagging
	 */
	void processIncomingMessagesFlagging(Folder aFolder, int aFreqCheckMs, String aFlagCode) {
		// Counts cycles only for the log line.
		long vCycle = 0;
		try {
			while(iActiveMonitor && !Thread.interrupted()) {

				try {
					
					log(1, "Folder check nr. " + (++vCycle) + " in " + aFreqCheckMs + " ms.");

					/*
					 * Riapro la folder in scrittura per essere sicuro di poter alterare i flag
					 */
					Thread.sleep(aFreqCheckMs);

					// The folder is closed at the end of every cycle, so each cycle reopens it
					// READ_WRITE, which setFlag and expunge require.
					if (!aFolder.isOpen()) {
						aFolder.open(Folder.READ_WRITE);
					}

					if (aFolder.isOpen()) {

						// The term combines the header name, the flag code and midnight
						// getDeltaDays() days ago, which is null for a negative value; which
						// messages match is decided by SMUIKeySearchTerm.
						SMUIKeySearchTerm vSearchTerm = new SMUIKeySearchTerm("x-SM-UIKey", aFlagCode, daysAgo(getDeltaDays()));
						// Headers are prefetched in one batch, and the search is then limited to
						// exactly this fetched array.
						Message vFetchedMessages[] = fetchMessages(aFolder);

						long vStart = System.currentTimeMillis();
						Message msgs[] = aFolder.search(vSearchTerm, vFetchedMessages);
						log(1, "Ricerca messaggi ha impiegato " + (System.currentTimeMillis() - vStart) + " ms. ed ha recuperato " + msgs.length + " messaggi da analizzare. ");
						
						for (int vI = 0; vI < msgs.length; vI++) {

							// On a store whose messages are not IMAPMessage, this cast throws
							// ClassCastException, which the generic catch below handles, ending
							// that cycle.
							IMAPMessage vMessage = (IMAPMessage)msgs[vI];
							
							boolean vProcessed = processSingleMessage(vMessage);

							// il messaggio elaborato viene sostituito da una copia marcata col flag
							if (vProcessed) {
								// The processed message is replaced instead of edited: a copy
								// carrying aFlagCode is built, saved and appended to the same
								// folder, and only then is the original marked DELETED.
								MimeMessage vRecordedMessage = MailEngine.recordMessage(vMessage, aFlagCode, true);
								vRecordedMessage.saveChanges();
								aFolder.appendMessages(new Message[]{vRecordedMessage});
								vMessage.setFlag(Flags.Flag.DELETED, true);
							}

						} //end for

						//Una volta che ho elaborato tutta la mia lista di messaggi provvedo alla rimozione fisica dei messaggi
						//flaggati come deleted.
						
						aFolder.expunge();
					}
				}
				catch(InterruptedException vEx){
					log(1, "Eccezione : " + vEx.getMessage());
					vEx.printStackTrace();
					// kept, so that the loop ends
					Thread.currentThread().interrupt();
				}
				catch(Exception vEx){
					// Any other failure is logged, and the next cycle tries again after the sleep.
					log(1, "Eccezione : " + vEx.getMessage());
					vEx.printStackTrace();
				}
				finally {
					// close(true) also expunges messages already marked DELETED, so deletions made
					// before an exception in the loop are still removed.
					if (aFolder.isOpen()) {
						//essendo ancora aperta devo flushare le modifiche in memoria sul server prima di chiuderla
						aFolder.close(true); //flush dei cambiamenti
					}
				}
			}
		}
		catch(Exception vEx){
			log(1, vEx.getMessage());
			vEx.printStackTrace();
		}
	}


	/**
	 * @param aDaysBefore
	 * @return mezzanotte di aDaysBefore giorni fa, null se negativo
	 */
	private java.util.Date daysAgo(int aDaysBefore) {
		
		// Setting AM_PM to AM and the 12-hour HOUR field to 0 gives midnight in local time. For
		// example, with aDaysBefore 1 at 15:30 on day D, the result is day D-1 at 00:00:00.000; 0
		// gives today's midnight.
		java.util.Date vRet = null;
		if(aDaysBefore>-1)
		{
			Calendar cal = Calendar.getInstance();
			cal.add(Calendar.DATE, -aDaysBefore);
			cal.set(Calendar.AM_PM , Calendar.AM);
			cal.set(Calendar.HOUR, 0);
			cal.set(Calendar.MINUTE , 0);
			cal.set(Calendar.SECOND , 0);
			cal.set(Calendar.MILLISECOND, 0);
			vRet = cal.getTime();
		}
		return vRet;
	}

	private java.util.Date yesterday() {
		return daysAgo(1);
	}
	

	/**
	 * processSingleMessage
	 */
	private boolean processSingleMessage(final Message aMessage) {

		boolean vRet = false;

		try {
			/**
			 * calcolo nome file eml
			 */
			
			String vFrom = EMLMessageUtility.getFrom(aMessage, true);
			String vToString = EMLMessageUtility.getTos(aMessage, true); 
			
			// The name is the sanitised sender plus the received time in milliseconds. A sender
			// "a:b" received at 1000 gives "a_b_1000.eml"; a later message with the same sender
			// and millisecond overwrites that file.
			File f = new File(iSaveDir, toValidFileName(vFrom) + "_" + aMessage.getReceivedDate().getTime() + ".eml");
	
			/** 
			 * Insert fisico dell'eml sul file system
			 */
			if (writeMailMessage(f, aMessage)) {
	
				ArrayList<SubInterface> vList = getSubList();
	
	
				String vSubId = null;
				SubInterface vSub = null;
				// With no configured subs, the event carries a null sub id.
				if (vList != null && vList.size() > 0) {
					vSub = vList.get(0);
					vSubId = vSub.getId();
				}
	
				String vMessagePath = f.getAbsolutePath();
				// The exploded files are used only to log the directory of the first entry.
				if (iExplodeMessage) {
					HashMap<String, File> vFileTable = MailEngine.explodeMessage(vMessagePath);
					
					if (vFileTable != null && vFileTable.entrySet().size() > 0) {
						File vFile = vFileTable.entrySet().iterator().next().getValue();
						
						if (vFile != null) {
								log(3, "Esplosione messaggio effettuata in " + vFile.getParentFile().getAbsolutePath());
						}
					}
				}
				
				SPIIoTEvent vEvtField = new SPIIoTEvent(vSubId, System.currentTimeMillis(), 1);
				
				String vSubject = aMessage.getSubject();
	
				vEvtField.setData("EmlFile", vMessagePath);
				vEvtField.setData("From", vFrom);
				vEvtField.setData("To", vToString);
				vEvtField.setData("Subject", vSubject);
	
				// Listeners run synchronously on this thread before true is returned.
				fireEventToTelbetix(vEvtField);
				vRet = true;
			}
		}
		catch (MessagingException ex) {
			ex.printStackTrace();
		}
		return vRet;
	}

	/**
	 * run
	 */
	@Override
	public void run() {

		int vFreqCheckMs = 5000;
		try {
			vFreqCheckMs = Integer.parseInt(iPolling);
		}
		catch (NumberFormatException vEx) {
			vFreqCheckMs = 5000;
		}

		// Only "imaps", in any case, selects the SSL path; any other value is used as the plain
		// store protocol.
		if ("imaps".equalsIgnoreCase(iProtocol)) {
			iStoreImap = connectImaps(iStoreImap);
		}
		else {//Ripristino l'esistente che era stato tirato fuori sul connect
			iStoreImap = connect(iStoreImap);
		}
		
		// When the connection fails, run simply returns; ping still reports the monitor flag, not
		// the connection.
		if (iStoreImap != null && iStoreImap.isConnected()) {

			try {

				iFolder = iStoreImap.getFolder(iFolderName);
				// Flag mode opens the folder for writing because it sets flags and expunges;
				// listener mode only reads.
				if (!iFolder.isOpen()) {
					if (iFlagMode) {
						iFolder.open(Folder.READ_WRITE);
					}
					else {
						iFolder.open(Folder.READ_ONLY);
					}
				}

				// Both loops block until monitoring stops, after which run returns and the thread
				// ends.
				if (!isFlagMode()) { //classica lettori di messaggi
					//Metto listener
					iMessageCountAdapter = new ImapConnectorMessageCountAdapter(this);
					log(1, "" + (getSez()!=null ? getSez().getId() : "No Sez.") + " - " + getClass().getCanonicalName() +  ": Attivo listener su cartella " + iFolder.getURLName());
					processIncomingMessages(iFolder, iMessageCountAdapter, vFreqCheckMs);
					
				}
				else { //modifico il flag dei messaggi elaborati
					processIncomingMessagesFlagging(iFolder, vFreqCheckMs, getFlagCode());
				}
			}
			catch (MessagingException exc) {
				exc.printStackTrace();
			}
			catch (Exception exc) {
				exc.printStackTrace();
			}
		}
	}

	/**
	 * runOld
	 */
	public void runOld() {
		
		ArrayList<Folder> folderList = new ArrayList<Folder>();
		if ("imaps".equalsIgnoreCase(iProtocol)) {
			iStoreImap = connectImaps(iStoreImap);
		}
		else {//Ripristino l'esistente che era stato tirato fuori sul connect
			iStoreImap = connect(iStoreImap);
		}
		System.err.println("********************************************** "+iStoreImap.toString());
		if (iStoreImap != null && iStoreImap.isConnected() && 
				!"".equals(iFolderName)&& iFolderName!=null) {
			try {
				// For example "Inbox;Sent" opens two folders, each with its own adapter; iFolder
				// is left on the last one, which feeds the log line and the initial count.
				String[] folders =iFolderName.split(";");
				for(String folder :folders)
				{
					iFolder = iStoreImap.getFolder(folder);
					iMessageCountAdapter = new ImapConnectorMessageCountAdapter(this);
					//Metto listener
					if (iFolder != null) {
						iFolder.open(Folder.READ_ONLY);
						iFolder.addMessageCountListener(iMessageCountAdapter);
						folderList.add(iFolder);

					}
					
					System.err.println("/////////////////////////////////// "+iFolder.getFullName());
				}
			}
			catch (MessagingException exc) {
				exc.printStackTrace();
			}
			catch (Exception exc) {
				exc.printStackTrace();
			}
		} else {
			return;
		}

		int vFreqCheckMs = 5000;
		try {
			vFreqCheckMs = Integer.parseInt(iPolling);
		} catch (NumberFormatException vEx) {
			vFreqCheckMs = 5000;
		}

		try {
			log(2, "Attivo polling su casella " + iFolder.getURLName().toString() + " con timeout "
					+ vFreqCheckMs);
		} catch (MessagingException ex1) {
			ex1.printStackTrace();
		}

		int vMessageCount = -1;
		try {
			vMessageCount = iFolder.getMessageCount();
		} catch (MessagingException ex) {
			ex.printStackTrace();
		}
		// This loop tests only iActiveMonitor; an interrupt is printed and the loop keeps running.
		while (iActiveMonitor) 
		{
			try {
				iEventHappened = false;
				Thread.sleep(vFreqCheckMs);
				for(Folder folder : folderList){
					if(folder.isOpen()){
						int vCurrMessageCount = folder.getMessageCount();
						if (vCurrMessageCount != vMessageCount) {
							// For example, a count going from 12 to 15 logs "arrivati 3" and
							// stores 15 as the new reference.
							int vNewArrived = vCurrMessageCount - vMessageCount;
							log(2, DateTimeUtility.getDataOra(false) + ", arrivati " + vNewArrived);
							vMessageCount = vCurrMessageCount;
						}
					}
				}
			}
			catch (InterruptedException exc) {
				exc.printStackTrace();
			}
			catch (Exception exc) {
				exc.printStackTrace();
			}
		}
	}

	/**
	 * startMonitor
	 */
	public void startMonitor() {
		// iFolder and iMessageCountAdapter are set by run(); without a connection only the flag
		// changes.
		iActiveMonitor = true;
		if (iFolder != null) {
			// a listener that is still attached is not attached a second time
			iFolder.removeMessageCountListener(iMessageCountAdapter);
			iFolder.addMessageCountListener(iMessageCountAdapter);
		}
	}

	/**
	 * stopMonitor
	 */
	public void stopMonitor() {
		// The loops notice the cleared flag only at their next test, after the current idle() or
		// sleep returns; removing the listener stops events in the meantime.
		iActiveMonitor = false;
		if (iFolder != null) {
			iFolder.removeMessageCountListener(iMessageCountAdapter);
		}
	}

	/**
	 * connect
	 * 
	 * @param aStoreToConnect
	 * @return
	 */
	private Store connect(Store aStoreToConnect) {
		
		URLName vUrln = null;
		
		// An existing store is returned untouched, without reconnecting; only its URL name is
		// read.
		if (aStoreToConnect != null) {
			vUrln = aStoreToConnect.getURLName();
		}
		else {
			try {
				// These are the JVM's own system properties, so the protocol and fetch size set
				// here stay visible JVM-wide.
				Properties props = System.getProperties();

				props.setProperty("mail.store.protocol", iProtocol);
				if(iFetchSize>0)
					props.put("mail.imap.fetchsize", iFetchSize+"");

				Session session = Session.getInstance(props);

				// The URL name carries the credentials, so getStore(URLName) and the argument-less
				// connect() use them.
				vUrln = new URLName(iProtocol, iServer, iPort, "/", iAccount, iPassword);

				if (isDebugCondition()) {
					// The password is left out of the printed URL name.
					System.out.println("URLName di connessione " + new URLName(iProtocol, iServer, iPort, "/", iAccount, null).toString());
				}

				aStoreToConnect = session.getStore(vUrln);

				if (aStoreToConnect != null) {
					// Connecting...
					aStoreToConnect.connect();
				}
			}
			catch (Exception e) {
				// On failure the returned store may be null or unconnected; run checks isConnected
				// before using it.
				e.printStackTrace();
			}
		}
		
		iServer = vUrln.getHost();
		iAccount = vUrln.getUsername();
		iPassword = vUrln.getPassword();
		
		return aStoreToConnect;
	}

	/**
	 * connectImaps
	 * 
	 * @param aStoreToConnect 
	 * @return 
	 */
	private Store connectImaps(Store aStoreToConnect) 
	{
		URLName vUrln = null;
		
		Store vStoreToConnect = aStoreToConnect;
		if (vStoreToConnect != null) {
			vUrln = vStoreToConnect.getURLName();
		}
		else {

			try {
				// A copy of the system properties, so that the SSL settings below stay with this
				// connector's session and don't reach a plain connector in the same JVM.
				Properties vProps = (Properties) System.getProperties().clone();

				// The SSL socket factory without fallback rules out a plain connection. Mapping
				// mail.imap.class to IMAPSSLStore makes getStore("imap") return the SSL store.
				vProps.put("mail.imap.host", iServer);
				vProps.put("mail.imap.socketFactory.class",
						"javax.net.ssl.SSLSocketFactory");
				vProps.put("mail.imap.socketFactory.fallback", "false");
				vProps.put("mail.transport.protocol", iProtocol);
				vProps.put("mail.imap.auth", "true");
				vProps.put("mail.imap.port", iPort);
				vProps.put("mail.imap.class", "com.sun.mail.imap.IMAPSSLStore");
				if(iFetchSize>0)
					vProps.put("mail.imap.fetchsize", iFetchSize+"");
				vProps.put("mail.debug", iDebug);

				vUrln = new URLName(iProtocol, iServer, iPort, "/", iAccount,
						iPassword);

				if (isDebugCondition()) {
					System.out.println("URLName di connessione " + new URLName(iProtocol, iServer, iPort, "/", iAccount, null).toString());
				}

				// For example, account "ops@host" gives user.name "ops"; an account without "@" is
				// used whole.
				if (iAccount != null && iAccount.indexOf("@") > -1) {
					vProps.setProperty("user.name",
							iAccount.substring(0, iAccount.indexOf("@")));
				}
				else {
					vProps.setProperty("user.name", iAccount);
				}

				// A session of its own: the JVM's default session would keep the first connector's
				// properties.
				Session vSession = Session.getInstance(vProps, null);
				vSession.setDebug(isDebugCondition());
				Store vStore = vSession.getStore("imap");

				System.out.println("Store IMAP:" + vStore);

				vStoreToConnect = vStore;

				if (vStoreToConnect != null) {

					// Host, user and password are passed explicitly; the port comes from
					// mail.imap.port in the session properties.
					vStoreToConnect.connect(iServer, iAccount, iPassword);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// vUrln is null only if building the session failed before the URL name was created, and
		// then the fields are kept.
		if (vUrln != null) {
			iServer = vUrln.getHost();
			iAccount = vUrln.getUsername();
			iPassword = vUrln.getPassword();
		}
		return vStoreToConnect;
	}

	/**
	 * messagesAdded
	 */
	@Override
	public void messagesAdded(MessageCountEvent e) {
		
		Message vMessages[] = e.getMessages();

		// Messages are processed in event order; the index printed counts within this event only.
		for (int i = 0; i < vMessages.length; i++) {

			iEventHappened = true;
			Message vMessage = vMessages[i];
			
			if (processSingleMessage(vMessage)) {
				System.out.println("Messaggio " + i + " processato");
			}
			else {
				System.err.println("Messaggio " + i + " non processato");
			}
		}
	}

	/**
	 * writeMailMessage
	 * @param f
	 * @param aMessage
	 */
	private boolean writeMailMessage(final File f, final Message aMessage) {
		// Any failure returns false; the stream is closed in finally, and a partly written file
		// may remain.
		boolean vResult = false;
		
		FileOutputStream outputStream = null;
		try {
			outputStream = new FileOutputStream(f);
			aMessage.writeTo(outputStream);
			outputStream.flush();
			
			vResult = true;
		}
		catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		catch (MessagingException e) {
			e.printStackTrace();
		}
		finally
		{
			if(outputStream!=null){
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
	 * messagesRemoved
	 */
	@Override
	public void messagesRemoved(MessageCountEvent e) {
		// The removed count is stored as text in the first sub's configuration under "MsgRemoved",
		// and the event carries the value read back from it; for example, 3 removed messages give
		// "3". Without subs, nothing is fired.
		Message vMsgArr[] = e.getMessages();
		
		ArrayList<SubInterface> vList = getSubList();
		
		String vSubId = null;
		SubInterface vSub = null;
		if (vList != null && vList.size() > 0) {
			vSub = vList.get(0);
			vSubId = vSub.getId();
		}
		
		if (vSub != null) {

			SubConfInterface vSubConf = vSub.getConf();
			
			if (vSubConf.setValue("MsgRemoved", Integer.toString(vMsgArr.length))) {
				System.out.println("Aggiornato EmlFile con valore " + vSubConf.getValue("EmlFile"));
			}
			
			SPIIoTEvent vEvtField = new SPIIoTEvent(vSubId, System.currentTimeMillis(), 1);
			
			vEvtField.setData("MsgRemoved", vSubConf.getValue("MsgRemoved"));

			fireEventToTelbetix(vEvtField);

		}
	}

	/***
	 * fireEventToTelbetix
	 *
	 * @param aEvent
	 */
	@Override
	public void fireEventToTelbetix(SPIIoTEventInterface aEvent) {

		// Listeners are called on the caller's thread; an exception from one skips the rest.
		Iterator<SPIIoTEventListener> vIterator = iFieldEventListener.iterator();

		while (vIterator.hasNext()) {
			SPIIoTEventListener vListener = vIterator.next();
			vListener.fieldEventPerformed(aEvent);
		}
	}

	/**
	 * addEventListener
	 * 
	 * @param aListener
	 */
	@Override
	public void addEventListener(SPIIoTEventListener aListener) {
		iFieldEventListener.add(aListener);
	}

	/**
	 * invoke
	 * 
	 * @param aDataTable
	 */
	@Override
	public IoTConnectorResponse invoke(IoTConnectorInput aDataTable) {

		// Monitor "false" or "true", in any case, stops or starts monitoring; other values change
		// nothing.
		boolean vPreValue = iActiveMonitor;

		if (aDataTable != null) {
			if ("false".equalsIgnoreCase(aDataTable.getData("Monitor"))) {
				stopMonitor();
			}
			else if ("true".equalsIgnoreCase(aDataTable.getData("Monitor"))) {
				startMonitor();
			}
		}

		IoTConnectorResponse vResp = new IoTConnectorResponse();

		String vSubId = aDataTable != null ? aDataTable.getSubId() : null;
		// The before and after states are returned only when the sub id matches a configured sub;
		// otherwise the response is empty. For example, an active monitor sent Monitor=false
		// yields "active" then "inactive".
		if (getSub(vSubId) != null) {

			vResp.addData("Monitor Status Pre", (vPreValue ? "active" : "inactive"));
			vResp.addData("Monitor Status Now", (iActiveMonitor ? "active" : "inactive"));

		}

		return vResp;

	}

	/**
	 * ping
	 */
	@Override
	public boolean ping() {
		// Reports the monitor flag only, not whether the store is connected.
		return iActiveMonitor;
	}

	public void setSubList(ArrayList<SubInterface> aSubList) {
		iSubList = aSubList;
	}

	@Override
	public ArrayList<SubInterface> getSubList() {
		return iSubList;
	}

	@Override
	public SubInterface getSub(String aSubId) {

		SubInterface vRet = null;

		ArrayList<SubInterface> vList = getSubList();

		for (SubInterface vSub : vList) {

			// The match ignores case and the first matching sub wins; a null aSubId never matches.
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

	@Override
	public void log(int aLevel, String aMessage) {
		// aLevel does not affect where or whether the message is written.
		if (getSez() != null) {
			getSez().log(aMessage);
		}
		else {
			System.out.println(aMessage);
		}
	}
	
	/**
	 * unplug
	 */
	@Override
	public boolean unplug()
	{

		// In flag mode no listener was attached, so only the folder and store are closed; without
		// a connection there is no folder, and maybe no store.
		if (iFolder != null) {
			if (!isFlagMode()) {
				
				System.out.println("Rimuovo il listener della cartella " + iFolder.getFullName());
				
				stopMonitor();
			}
			
			try{
				System.out.println("Chiudo la cartella " + iFolder.getFullName());
				// In flag mode the folder is closed between polls.
				if (iFolder.isOpen()) {
					iFolder.close(false);
				}
			}
			catch(MessagingException e){
				e.printStackTrace();
			}
		}
		if (iStoreImap != null) {
			System.out.println("Disconnetto lo Store " + iStoreImap.getURLName());
		}
		// Closes the store only if it is still connected.
		disconnect(iStoreImap);

		iActiveMonitor = false;
		// wakes the polling of flag mode from its sleep, so that it ends without reconnecting
		interrupt();

		return true;
	}


	/**
	 * @param input
	 */
	public static String toValidFileName(String input){
		// Each of : \ / * " ? | < > ' becomes "_"; for example, "a<b>" becomes "a_b_".
		return input.replaceAll("[:\\\\/*\"?|<>']", "_");
	}

	public String getFlagCode() {
		return iFlagCode;
	}

	/**
	 * @param aFlagCode
	 */
	public void setFlagCode(String aFlagCode) {
		iFlagCode = aFlagCode;
	}

	private boolean isFlagMode() {
		return iFlagMode;
	}

	/**
	 * @param aFlagMode
	 */
	private void setFlagMode(boolean aFlagMode) {
		iFlagMode = aFlagMode;
	}

	public int getDeltaDays() {
		return iDeltaDays;
	}

	/**
	 * @param aDaysDelta
	 */
	public void setDeltaDay(int aDaysDelta) {
		// No range check; a negative value makes daysAgo give null for the search date.
		iDeltaDays = aDaysDelta;
	}

	/***
	 * fireEventToTelbetix
	 *
	 * @param aEvent
	 */
	@Override
	public void fireEventToTelbetix(SPIIoTEvent aEvent) {

		// Same delivery as the interface overload: listeners in order, on the caller's thread.
		Iterator<SPIIoTEventListener> vIterator = iFieldEventListener.iterator();

		while (vIterator.hasNext()) {
			SPIIoTEventListener vListener = vIterator.next();
			vListener.fieldEventPerformed(aEvent);
		}
	}

	public boolean isDebugCondition() {
		return "true".equalsIgnoreCase(iDebug);
	}
	
	public Message[] fetchMessages(Folder aFolder) throws MessagingException{
		// Loads the x-SM-UIKey header of every message in the folder in one fetch, so the
		// following search can read it without a request per message; the same array is returned.
		Message messages[] = aFolder.getMessages();

		//aggiungo il campo di interesse al FetchProfile
		FetchProfile fp = new FetchProfile();
		fp.add("x-SM-UIKey");
		 
		long vStart = System.currentTimeMillis();
		aFolder.fetch(messages, fp);
		log(1, "Fetched " + messages.length + " messages in " + (System.currentTimeMillis() - vStart) + " ms.");
		
		return messages;
		
	}
}
