package com.telbetix.iotspi.imapconnector.utility;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * A new SimpleDateFormat is created on every call, so no formatter is shared between threads.
 */
public class DateTimeUtility {
	public static String getOraAttuale(boolean aViewMilliSec)
	{
		SimpleDateFormat vFormatter = null;
		
		// "SS" pads to at least two digits: 5 ms prints as "05", 123 ms as "123".
		if ( aViewMilliSec )
		{
			//I due punti sono solo caratteri di testo, per visualizzare:
			//ora, minuti, secondi e millisecondi di una data
			vFormatter = new SimpleDateFormat("HH:mm:ss:SS");	
		}
		else
		{
			//I due punti sono solo caratteri di testo, per visualizzare: ora,
			//minuti e secondi di una data.
			vFormatter = new SimpleDateFormat("HH:mm:ss");
		}
			
		Date vCurrentTime = new Date();

		return vFormatter.format(vCurrentTime);
	}
	
	public static String getDataOdierna(boolean aVerbose)
	{
		return getDataOdierna(aVerbose, ".");
	}
	
	public static String getDataOdierna(boolean aVerbose,String aSeparator)
	{
		SimpleDateFormat vFormatter = null;
		
		if ( aVerbose )
		{
			// "MMMMM" prints the full month name in the default locale; the compact form prints
			// the month as two digits.
			vFormatter = new SimpleDateFormat("dd" + aSeparator + "MMMMM" + aSeparator + "yyyy");	
		}
		else
		{
			vFormatter = new SimpleDateFormat("dd" + aSeparator + "MM" + aSeparator + "yyyy");
		}
			
		Date vCurrentTime = new Date();

		return vFormatter.format(vCurrentTime);
	}
	
	public static String getDataOra(boolean aVerbose)
	{
		return getDataOra(aVerbose,".");
	}
	
	/**
	 * Restituisce data ed ora
	 */
	public static String getDataOra(boolean aVerbose,String aDateSeparator)
	{
		// The time part always includes milliseconds, whatever aVerbose is.
		return getDataOdierna(aVerbose,aDateSeparator) + " " + getOraAttuale(true);
	}
	
	public static String getDataOraOdiernaISO()
	{
		// "S" is not padded, so milliseconds take 1 to 3 digits and the result is 15 to 17
		// characters long.
		SimpleDateFormat vFormatter = new SimpleDateFormat("yyyyMMddHHmmssS");
			
		Date vCurrentTime = new Date();

		return vFormatter.format(vCurrentTime);
	}

}
