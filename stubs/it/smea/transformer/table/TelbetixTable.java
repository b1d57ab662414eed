package it.smea.transformer.table;

import it.smea.transformer.smeupobj.TelbetixObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in of the table transformer's table: the template's root, Service and Colonna attributes,
 * and the rows added to it, each a map from a column's Cod to its object.
 */
public class TelbetixTable {
	String iRootName = null;
	Map<String, String> iRootAttributes = new LinkedHashMap<String, String>();
	Map<String, String> iServiceAttributes = new LinkedHashMap<String, String>();
	ArrayList<Map<String, String>> iColumns = new ArrayList<Map<String, String>>();
	ArrayList<Map<String, TelbetixObject>> iRows = new ArrayList<Map<String, TelbetixObject>>();

	public Map<String, TelbetixObject> addEmptyRow() {
		Map<String, TelbetixObject> vRow = new LinkedHashMap<String, TelbetixObject>();
		iRows.add(vRow);
		return vRow;
	}
}
