/*
 * Reads IMAP connection settings from a properties file in the working directory and, when the
 * mandatory ones are present, passes them to an ImapFolderConnector through an IoTConnectorConf.
 * main calls init, which fills the instance fields through caricaCredenziali; only on success does
 * it call execute, which copies each field into the configuration under the same key it was read
 * from. Errors go to standard output and to a log file that is opened lazily and shared through
 * static fields.
 */
package com.telbetix.iotspi.imapconnector;

import Telbetix.smeui.iotspi.datastructure.iotconnector.IoTConnectorConf;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

public class Tester {
	public static final String NOME_FILE_CREDENZIALI = "imap.conf";
	
	protected Properties loginProp  = new Properties();
    /**
     * Cached working directory with a trailing separator, and below it the cached separator; both
     * stay null until the first getter call fills them.
     */
    public static String workDir    = null;
    public static String sep        = null;
    private static PrintStream fouLog = null;
    
    /**
     * Each key names both the property in the settings file and the entry added to the connector
     * configuration, so renaming one changes both sides.
     */
    public static final String PAR_SERVER       = "Server";
    public static final String PAR_USER         = "Username";
    public static final String PAR_PWD          = "Password";
    public static final String PAR_FOLDER       = "Folder";
    public static final String PAR_POLL         = "Poll";
    public static final String PAR_ECHO         = "Echo";
    public static final String PAR_PROTOCOL     = "Protocol";
    public static final String PAR_DEBUG        = "Debug";
    public static final String PAR_SAVEDIR      = "SaveDir";
    public static final String PAR_EXPLODEMSG   = "ExplodeMsg";
    public static final String PAR_FLAGMODE     = "FlagMode";
    public static final String PAR_FLAGCODE     = "FlagCode";
    public static final String PAR_DELTA_DAYS   = "DeltaDay";

    private static final String NOME_FILE_LOG = "imap_test.log";

    /**
     * These initial values last only until caricaCredenziali runs: a key missing from the file
     * then leaves its field null, except Protocol and DeltaDay, which fall back to "imap" and "1".
     */
    String iServer      = null;
    String iUser        = null;
    String iPassword    = null;
    String iFolder      = null;
    String iPoll        = "";
    String iEcho        = "";
    String iProtocol    = "imap";
    String iDebug       = "";
    String iSaveDir     = "";
    String iExplodeMsg  = "";
    String iFlagMode    = "";
    String iFlagCode    = "";
    String iDays        = "1";

    
	/**
	 * The connector runs only when the file was read and the four mandatory values are non-blank;
	 * otherwise main just returns.
	 */
	public static void main(String[] args) {
		Tester vTester = new Tester();
		if ( vTester.init() )
		{
			vTester.execute();
		}
	}
	
	private void execute()
	{
        IoTConnectorConf vConf = new IoTConnectorConf();

        vConf.addData(PAR_SERVER    , iServer);
        vConf.addData(PAR_USER      , iUser);
        vConf.addData(PAR_PWD       , iPassword);
        vConf.addData(PAR_FOLDER    , iFolder);
        vConf.addData(PAR_POLL      , iPoll);
        vConf.addData(PAR_ECHO      , iEcho);
        vConf.addData(PAR_PROTOCOL  , iProtocol);
        vConf.addData(PAR_DEBUG     , iDebug);
        vConf.addData(PAR_SAVEDIR   , iSaveDir);
        vConf.addData(PAR_EXPLODEMSG, iExplodeMsg);
        vConf.addData(PAR_FLAGMODE  , iFlagMode);
        vConf.addData(PAR_FLAGCODE  , iFlagCode);
        vConf.addData(PAR_DELTA_DAYS  , iDays);

        // Everything this tester supplies reaches the connector through vConf, and main returns as
        // soon as init returns.
        ImapFolderConnector vConnector = new ImapFolderConnector();
        vConnector.init(null,vConf);
	}

	private boolean init()
	{
		return caricaCredenziali();
	}
	
    public boolean caricaCredenziali()
    {
        boolean esito       = false;
        FileInputStream is  = null;
        // With user.dir "/opt/app" on Unix, the file read is "/opt/app/imap.conf".
        String fileName = getWorkDir() + NOME_FILE_CREDENZIALI;
        try {
            is = new FileInputStream(fileName);
            try {
                // Properties.load parses key=value lines; a key absent from the file makes
                // getProperty return null rather than throw.
                loginProp.load(is);
                try {
                    iServer = loginProp.getProperty(PAR_SERVER);
                } catch(Exception e){
                    iServer = "";
                }
                try {
                    iUser = loginProp.getProperty(PAR_USER);
                } catch(Exception e){
                    iUser = "";
                }
                try {
                    iPassword = loginProp.getProperty(PAR_PWD);
                } catch(Exception e){
                    iPassword = "";
                }
                try {
                    iFolder = loginProp.getProperty(PAR_FOLDER);
                } catch(Exception e){
                    iFolder = "";
                }
                try {
                    iPoll = loginProp.getProperty(PAR_POLL);
                } catch(Exception e){
                    iPoll = "";
                }
                try {
                    iEcho = loginProp.getProperty(PAR_ECHO);
                } catch(Exception e){
                    iEcho = "";
                }
                try {
                    // The two-argument getProperty supplies "imap" when the key is absent, so
                    // iProtocol is never null after this point.
                    iProtocol = loginProp.getProperty(PAR_PROTOCOL, "imap");
                } catch(Exception e){
                    iProtocol = "imap";
                }
                try {
                    iDebug = loginProp.getProperty(PAR_DEBUG);
                } catch(Exception e){
                    iDebug = "";
                }
                try {
                    iSaveDir = loginProp.getProperty(PAR_SAVEDIR);
                } catch(Exception e){
                    iSaveDir = "";
                }
                try {
                    iExplodeMsg = loginProp.getProperty(PAR_EXPLODEMSG);
                } catch(Exception e){
                    iExplodeMsg = "";
                }
                try {
                    iFlagMode = loginProp.getProperty(PAR_FLAGMODE);
                } catch(Exception e){
                    iFlagMode = "";
                }
                try {
                    iFlagCode = loginProp.getProperty(PAR_FLAGCODE);
                } catch(Exception e){
                    iFlagCode = "";
                }
                try {
                    // A missing DeltaDay becomes "1"; the value stays a string and is not checked
                    // to be numeric.
                    iDays = loginProp.getProperty(PAR_DELTA_DAYS);
                    if (iDays == null){
                        iDays = "1";
                    }
                } catch(Exception e){
                    iDays = "1";
                }

                // Success needs Server, Username, Password and Folder present and non-blank after
                // trimming; e.g. a Password of "   " gives false, while the optional keys may be
                // null.
                esito = (iServer != null) && (iServer.trim().length() > 0) && (iUser != null)
                        && (iUser.trim().length() > 0) && (iPassword != null)
                        && (iPassword.trim().length() > 0) && (iFolder != null)
                        && (iFolder.trim().length() > 0);
            } catch (IOException e) {
                e.printStackTrace();
                scriviLog(e);
            } finally {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } catch (FileNotFoundException e) {
            // A missing settings file is logged and yields false, and the fields keep their
            // initial values.
            e.printStackTrace();
            scriviLog(e);
        }

        return esito;
    }

    public static String getWorkDir() {
        if (workDir == null) {
            workDir = System.getProperty("user.dir");
            // The separator is appended only when absent, e.g. "/opt/app" becomes "/opt/app/".
            if (!workDir.endsWith(getSep())) {
                workDir = workDir.trim() + getSep();
            }
        }

        return workDir;
    }

    public static String getSep() {
        if (sep == null) {
            sep = System.getProperty("file.separator");
        }

        return sep;
    }

    /**
     * Creates the log stream once and reuses it; if opening fails, the error is printed, null is
     * returned and the next call tries again.
     */
    public static PrintStream getFouLog() {
        if (fouLog == null) {
            try {
                fouLog = new PrintStream(new FileOutputStream(getWorkDir() + NOME_FILE_LOG, true));
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                System.out.println(e.getMessage());
            }

        }
        return fouLog;
    }

    public static void scriviLog(String message) {
        if (getFouLog() != null) {
            // Each line is prefixed with the time in SimpleDateFormat's default locale pattern;
            // the message also reaches standard output even when no log file is open.
            getFouLog().println(new SimpleDateFormat().format(new Date()) + " " + message);
        }
        System.out.println(message);
    }

    public static void scriviLog(Exception e) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        e.printStackTrace(pw);
        // The logged text joins the exception message with its full stack trace, whose first line
        // repeats that message.
        String stringa = e.getMessage() + " " + sw.toString();
        scriviLog(stringa);
    }


}
