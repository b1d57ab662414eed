package it.smea.transformer.smeupobj;

/**
 * Stand-in of the table transformer's cell object: a type, a parameter and a code.
 */
public class TelbetixObject {
	private String iType;
	private String iParameter;
	private String iCode;

	public TelbetixObject(String aType, String aParameter, String aCode) {
		iType = aType;
		iParameter = aParameter;
		iCode = aCode;
	}

	public String getType() {
		return iType;
	}

	public String getParameter() {
		return iParameter;
	}

	public String getCode() {
		return iCode;
	}
}
