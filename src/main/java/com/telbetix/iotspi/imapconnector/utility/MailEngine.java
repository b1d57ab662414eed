package com.telbetix.iotspi.imapconnector.utility;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Properties;

import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;

/**
 * Copies processed messages with their x-SM-UIKey mark, and extracts the attachments of saved .eml
 * files.
 */
public class MailEngine {

	private static final String UIKEY_HEADER = "x-SM-UIKey";

	/**
	 * A new copy of aMessage carrying the header x-SM-UIKey: aFlagCode; with aReplace an existing
	 * x-SM-UIKey is replaced, otherwise one more is added.
	 */
	public static MimeMessage recordMessage(MimeMessage aMessage, String aFlagCode, boolean aReplace) throws MessagingException {
		MimeMessage vCopy = new MimeMessage(aMessage);
		if (aReplace) {
			vCopy.setHeader(UIKEY_HEADER, aFlagCode);
		}
		else {
			vCopy.addHeader(UIKEY_HEADER, aFlagCode);
		}
		return vCopy;
	}

	/**
	 * Writes each part of the .eml that has a file name into a new temporary folder.
	 *
	 * @return file name -> written file, empty when there is none; null when the .eml can't be
	 *         read
	 */
	public static HashMap<String, File> explodeMessage(String aEmlPath) {
		HashMap<String, File> vRet = new HashMap<String, File>();
		try (InputStream vIn = new FileInputStream(aEmlPath)) {
			MimeMessage vMessage = new MimeMessage(Session.getInstance(new Properties()), vIn);
			explodePart(vMessage, vRet, null);
		}
		catch (IOException | MessagingException vEx) {
			vEx.printStackTrace();
			vRet = null;
		}
		return vRet;
	}

	/**
	 * @return the temporary folder, created at the first attachment
	 */
	private static File explodePart(Part aPart, HashMap<String, File> aFiles, File aDir) throws IOException, MessagingException {
		if (aPart.isMimeType("multipart/*")) {
			Multipart vMultipart = (Multipart) aPart.getContent();
			for (int vI = 0; vI < vMultipart.getCount(); vI++) {
				aDir = explodePart(vMultipart.getBodyPart(vI), aFiles, aDir);
			}
		}
		else if (aPart.getFileName() != null) {
			if (aDir == null) {
				aDir = FileUtility.createTempDirectory();
			}
			File vFile = new File(aDir, aPart.getFileName());
			try (InputStream vIn = aPart.getInputStream()) {
				Files.copy(vIn, vFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
			aFiles.put(aPart.getFileName(), vFile);
		}
		return aDir;
	}
}
