/*
 * Parses the XML texts built by XmlUtility and checks their structure. That covers the UiTelbetix
 * root, the Contenuto element, and tables of Colonna and Riga elements whose Oggetto entries carry
 * Cod, Tipo, Parametro and Codice.
 */
package com.telbetix.iotspi.imapconnector.utility;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Hashtable;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

class XmlUtilityTest {

	private static Document parse(String aXml) throws Exception {
		Document vDocument = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(aXml.getBytes(StandardCharsets.UTF_8)));
		// Every document built by XmlUtility has this root.
		assertEquals("UiTelbetix", vDocument.getDocumentElement().getTagName());
		return vDocument;
	}

	/**
	 * Each Oggetto of the only row as Cod=Tipo/Parametro/Codice.
	 */
	private static String row(Document aDocument) {
		assertEquals(1, aDocument.getElementsByTagName("Riga").getLength());
		StringBuilder vRet = new StringBuilder();
		NodeList vObjects = aDocument.getElementsByTagName("Oggetto");
		for (int vI = 0; vI < vObjects.getLength(); vI++) {
			Element vObject = (Element) vObjects.item(vI);
			// Absent attributes read as empty, which gives the double slashes in the expected
			// texts.
			vRet.append(vObject.getAttribute("Cod") + "=" + vObject.getAttribute("Tipo") + "/" + vObject.getAttribute("Parametro")
					+ "/" + vObject.getAttribute("Codice") + ";");
		}
		return vRet.toString();
	}

	@Test
	void textAndContentGoIntoContenuto() throws Exception {
		// The parsed text is the markup itself, e.g. <Text>a & b</Text>, so tags and the & were
		// stored as character data rather than as child elements.
		assertEquals("<Text>a & b</Text>", parse(XmlUtility.getXmlFromText("a & b")).getElementsByTagName("Contenuto").item(0).getTextContent());
		assertEquals("<html><b>x</b></html>", parse(XmlUtility.getXmlFromContent("<b>x</b>")).getElementsByTagName("Contenuto").item(0).getTextContent());
	}

	@Test
	void attachmentsTableHasARowForEachFile() throws Exception {
		HashMap<String, File> vMap = new HashMap<String, File>();
		File vFile = new File("note & c.txt");
		vMap.put("note & c.txt", vFile);

		Document vDocument = parse(XmlUtility.getXmlFromAttachmentsTable(vMap));
		assertEquals(2, vDocument.getElementsByTagName("Colonna").getLength());
		// The Name entry holds the file name with its & intact; the Path entry has Tipo J1,
		// Parametro PATHFILE and the absolute path.
		assertEquals("Name=//note & c.txt;Path=J1/PATHFILE/" + vFile.getAbsolutePath() + ";", row(vDocument));
	}

	@Test
	void propertiesTableSplitsEachValueOnBars() throws Exception {
		Hashtable<String, String> vMap = new Hashtable<String, String>();
		vMap.put("k", "Header|Testo|Subject|Ciao|extra");

		Document vDocument = parse(XmlUtility.getXmlFromPropertiesTable(vMap));
		assertEquals("Lista Attributi messaggio", vDocument.getDocumentElement().getAttribute("Testo"));
		// Header|Testo|Subject|Ciao|extra fills ATTRC, ATTRT, ATTRN and ATTRV in turn; the fifth
		// piece is dropped, and ATTRT also gets Tipo OG.
		assertEquals("ATTRC=//Header;ATTRT=OG//Testo;ATTRN=//Subject;ATTRV=//Ciao;", row(vDocument));
	}
}
