package it.smea.transformer.table;

import it.smea.transformer.smeupobj.TelbetixObject;

import java.io.StringWriter;
import java.util.Map;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * Stand-in of the table transformer's writer: the root, Service and Colonna elements as read, then
 * one Riga element for each row, holding an Oggetto element for each column the row has.
 */
public class TelbetixTableToXML {

	public static String transform(TelbetixTable aTable) {
		StringWriter vOut = new StringWriter();
		try {
			XMLStreamWriter vWriter = XMLOutputFactory.newInstance().createXMLStreamWriter(vOut);
			vWriter.writeStartElement(aTable.iRootName);
			writeAttributes(vWriter, aTable.iRootAttributes);
			vWriter.writeEmptyElement("Service");
			writeAttributes(vWriter, aTable.iServiceAttributes);

			vWriter.writeStartElement("Griglia");
			for (Map<String, String> vColumn : aTable.iColumns) {
				vWriter.writeEmptyElement("Colonna");
				writeAttributes(vWriter, vColumn);
			}
			vWriter.writeEndElement();

			vWriter.writeStartElement("Righe");
			for (Map<String, TelbetixObject> vRow : aTable.iRows) {
				vWriter.writeStartElement("Riga");
				for (Map<String, String> vColumn : aTable.iColumns) {
					TelbetixObject vObject = vRow.get(vColumn.get("Cod"));
					if (vObject != null) {
						vWriter.writeEmptyElement("Oggetto");
						vWriter.writeAttribute("Cod", vColumn.get("Cod"));
						vWriter.writeAttribute("Tipo", vObject.getType());
						vWriter.writeAttribute("Parametro", vObject.getParameter());
						vWriter.writeAttribute("Codice", vObject.getCode());
					}
				}
				vWriter.writeEndElement();
			}
			vWriter.writeEndElement();

			vWriter.writeEndElement();
			vWriter.close();
		}
		catch (XMLStreamException vEx) {
			throw new IllegalStateException(vEx);
		}
		return vOut.toString();
	}

	private static void writeAttributes(XMLStreamWriter aWriter, Map<String, String> aAttributes) throws XMLStreamException {
		for (Map.Entry<String, String> vAttribute : aAttributes.entrySet()) {
			aWriter.writeAttribute(vAttribute.getKey(), vAttribute.getValue());
		}
	}
}
