package it.smea.transformer.table;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

/**
 * Stand-in of the table transformer's reader: takes the root, Service and Colonna elements of a
 * table template.
 */
public class XMLToTelbetixTable {

	public static TelbetixTable toTelbetixTable(XMLEventReader aReader) throws XMLStreamException {
		TelbetixTable vTable = new TelbetixTable();

		while (aReader.hasNext()) {
			XMLEvent vEvent = aReader.nextEvent();
			if (vEvent.isStartElement()) {
				StartElement vElement = vEvent.asStartElement();
				String vName = vElement.getName().getLocalPart();

				if (vTable.iRootName == null) {
					vTable.iRootName = vName;
					readAttributes(vElement, vTable.iRootAttributes);
				}
				else if ("Service".equals(vName)) {
					readAttributes(vElement, vTable.iServiceAttributes);
				}
				else if ("Colonna".equals(vName)) {
					Map<String, String> vColumn = new LinkedHashMap<String, String>();
					readAttributes(vElement, vColumn);
					vTable.iColumns.add(vColumn);
				}
			}
		}
		return vTable;
	}

	private static void readAttributes(StartElement aElement, Map<String, String> aAttributes) {
		Iterator<Attribute> vIter = aElement.getAttributes();
		while (vIter.hasNext()) {
			Attribute vAttribute = vIter.next();
			aAttributes.put(vAttribute.getName().getLocalPart(), vAttribute.getValue());
		}
	}
}
