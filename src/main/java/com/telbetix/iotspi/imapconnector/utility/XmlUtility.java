/*
 * Produces the XML strings the connector returns. Message text and HTML content are wrapped in
 * fixed templates with String.format. Attachment and property lists are built by parsing a table
 * template into a TelbetixTable through a StAX reader, adding one row per map entry and
 * serialising the result with TelbetixTableToXML. createXMLEventReader is the shared step that
 * turns a template string into that reader.
 */
package com.telbetix.iotspi.imapconnector.utility;

import it.smea.transformer.smeupobj.TelbetixObject;
import it.smea.transformer.table.TelbetixTable;
import it.smea.transformer.table.TelbetixTableToXML;
import it.smea.transformer.table.XMLToTelbetixTable;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Pattern;

import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;

/**
 * Builds UiTelbetix XML: fixed templates for text and content, and tables read from templates and
 * then filled.
 */
public class XmlUtility {

	private static String XML_TEXT_TEMPLATE = "<UiTelbetix>"
			+ "<Service Funzione=\"F(INT;JA_EML;GET.MCTX) 2(;;)\" Servizio=\"JA_EML\"/>"
			+ "<Contenuto><![CDATA[<Text>%s</Text>]]></Contenuto></UiTelbetix>";

	private static String XML_CONTENT_TEMPLATE = "<UiTelbetix>"
			+ "<Service Funzione=\"F(INT;JA_EML;GET.MCNT) 2(;;)\" Servizio=\"JA_EML\"/>"
			+ "<Contenuto><![CDATA[<html>%s</html>]]></Contenuto></UiTelbetix>";

	/**
	 * Template for the property grid: four output columns that getXmlFromPropertiesTable fills for
	 * each row, and one %s in the Funzione attribute.
	 */
	private static String XML_PROPS_TEMPLATE = "<UiTelbetix Testo=\"Lista Attributi messaggio\">"
			+ "<Service Titolo1=\"Lista Attributi messaggio\" Titolo2=\"Lista Attributi messaggio\" Funzione=\"F(INT;JA_EML;VIS.MATR) 2(;;%s)\" Servizio=\"\" TSep=\".\" DSep=\",\"/>"
			+ "<Griglia>"
			+ "<Colonna Cod=\"ATTRC\" Txt=\"Categoria\" Tip=\"Categoria\" Lun=\"100\" IO=\"O\" Ogg=\"\" Dpy=\"\" Fill=\"\" Align=\"\" Cmp=\"\" Ext=\"\"/>"
			+ "<Colonna Cod=\"ATTRT\" Txt=\"Tipo\" Tip=\"Tipo\" Lun=\"100\" IO=\"O\" Ogg=\"OG\" Dpy=\"\" Fill=\"\" Align=\"\" Cmp=\"\" Ext=\"\"/>"
			+ "<Colonna Cod=\"ATTRN\" Txt=\"Nome\" Tip=\"Nome\" Lun=\"100\" IO=\"O\" Ogg=\"\" Dpy=\"\" Fill=\"\" Align=\"\" Cmp=\"\" Ext=\"\"/>"
			+ "<Colonna Cod=\"ATTRV\" Txt=\"Valore\" Tip=\"Valore\" Lun=\"100\" IO=\"O\" Ogg=\"[ATTRT]\" Dpy=\"\" Fill=\"\" Align=\"\" Cmp=\"\" Ext=\"\"/>"
			+ "</Griglia>" + "<Righe/></UiTelbetix>";

	/**
	 * Template for the attachment grid with Name and Path columns; both %s slots sit in the
	 * Funzione attribute.
	 */
	private static String XML_ATTACHMENTS_TEMPLATE = "<UiTelbetix Testo=\"Estrazione allegati\">"
			+ "<Service Titolo1=\"Messaggio IMAP\" Titolo2=\"Lista attachments\" Funzione=\"F(INT;JA_EML;ATC.EXT) 2(;;%s) 4(;;%s)\" Servizio=\"\" TSep=\".\" DSep=\",\"/>"
			+ "<Griglia>"
			+ "<Colonna Cod=\"Name\" Txt=\"Name\" Tip=\"Name\" Lun=\"30\" IO=\"O\" Ogg=\"\" Dpy=\"\" Fill=\"\" Aut=\"\" Align=\"\" Cmp=\"\" Ext=\"\"/>"
			+ "<Colonna Cod=\"Path\" Txt=\"Path\" Tip=\"Path\" Lun=\"256\" IO=\"O\" Ogg=\"J1PATHFILE\" Dpy=\"\" Fill=\"\" Aut=\"\" Align=\"\" Cmp=\"\" Ext=\"\"/>"
			+ "</Griglia>" + "<Righe/></UiTelbetix>";

	public static String getXmlFromAttachmentsTable(HashMap<String, File> aMap) {
		String vRet = "";

		TelbetixTable telbetixTable = null;
		// Both placeholders are filled with empty strings, so the Funzione attribute carries empty
		// parameters.
		XMLEventReader eventReader = createXMLEventReader(String.format(XML_ATTACHMENTS_TEMPLATE, "", ""));

		if (eventReader != null) {
			try {
				telbetixTable = XMLToTelbetixTable.toTelbetixTable(eventReader);

				if (aMap != null) {
					// Rows follow HashMap iteration order, which is unspecified, so attachment
					// order in the output can differ from insertion order.
					Iterator<String> vKeyIter = aMap.keySet().iterator();

					while (vKeyIter.hasNext()) {
						String vKey = vKeyIter.next();
						File vValue = aMap.get(vKey);

						Map<String, TelbetixObject> vRow = telbetixTable.addEmptyRow();

						TelbetixObject vNameObj = new TelbetixObject("", "", vKey);
						vRow.put("Name", vNameObj);

						// The path object uses J1 and PATHFILE, matching Ogg="J1PATHFILE" on the
						// Path column; e.g. key "a.pdf" mapped to /tmp/x/a.pdf yields Name a.pdf
						// and Path /tmp/x/a.pdf.
						TelbetixObject vPathObj = new TelbetixObject("J1", "PATHFILE", vValue.getAbsolutePath());
						vRow.put("Path", vPathObj);
					}
				}

			} catch (XMLStreamException e) {
				e.printStackTrace();
			}
		}

		vRet = TelbetixTableToXML.transform(telbetixTable);

		return vRet;
	}

	public static String getXmlFromPropertiesTable(Hashtable<String, String> aMap) {
		String vRet = "";

		TelbetixTable telbetixTable = null;

		// String.format ignores the surplus argument, because this template has only one
		// placeholder.
		XMLEventReader eventReader = createXMLEventReader(String.format(XML_PROPS_TEMPLATE, "", ""));

		if (eventReader != null) {
			try {
				telbetixTable = XMLToTelbetixTable.toTelbetixTable(eventReader);

				if (aMap != null) {
					Iterator<String> vKeyIter = aMap.keySet().iterator();

					while (vKeyIter.hasNext()) {
						String vKey = vKeyIter.next();
						String vValuesRow = aMap.get(vKey);
						// Each value is a pipe-separated record; Pattern.quote is needed because a
						// bare | is regex alternation and would split between every character.
						String[] vValuesArr = vValuesRow.split(Pattern.quote("|"));

						Map<String, TelbetixObject> vRow = telbetixTable.addEmptyRow();

						// Position decides the column: 0 category, 1 type, 2 name, 3 value; e.g.
						// "Header|TXT|Subject|Hello" fills ATTRC, ATTRT, ATTRN and ATTRV in order.
						// Extra fields are skipped, and because split drops trailing empties,
						// "Header|TXT||" leaves ATTRN and ATTRV unset.
						for (int vI = 0; vI < vValuesArr.length; vI++) {
							String vString = vValuesArr[vI];

							switch (vI) {
							case 0: {
								TelbetixObject vCatObj = new TelbetixObject("", "", vString);
								vRow.put("ATTRC", vCatObj);
								break;
							}
							case 1: {
								// The type cell is built with OG, matching Ogg="OG" on the ATTRT
								// column, which the ATTRV column then references as [ATTRT].
								TelbetixObject vTipObj = new TelbetixObject("OG", "", vString);
								vRow.put("ATTRT", vTipObj);
								break;
							}
							case 2: {
								TelbetixObject vNameObj = new TelbetixObject("", "", vString);
								vRow.put("ATTRN", vNameObj);
								break;
							}
							case 3: {
								TelbetixObject vValObj = new TelbetixObject("", "", vString);
								vRow.put("ATTRV", vValObj);
								break;
							}
							default:
								break;
							}
						}
					}
				}

			} catch (XMLStreamException e) {
				e.printStackTrace();
			}
		}

		vRet = TelbetixTableToXML.transform(telbetixTable);

		return vRet;
	}

	public static String getXmlFromText(String aText) {
		return String.format(XML_TEXT_TEMPLATE, aText);
	}

	public static String getXmlFromContent(String aContent) {
		return String.format(XML_CONTENT_TEMPLATE, aContent);
	}

	/**
	 * CREA XMLEVENTREADER
	 */
	private static XMLEventReader createXMLEventReader(String xml) {
		XMLEventReader eventReader = null;

		try {
			// The template is encoded as UTF-8 bytes and read through a stream; any failure is
			// printed and null is returned, which callers check before parsing.
			byte[] byteArray = xml.getBytes("UTF-8");
			ByteArrayInputStream inputStream = new ByteArrayInputStream(byteArray);

			XMLInputFactory inputFactory = XMLInputFactory.newInstance();
			eventReader = inputFactory.createXMLEventReader(inputStream);

		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (XMLStreamException e) {
			e.printStackTrace();
		}

		return eventReader;
	}
}
