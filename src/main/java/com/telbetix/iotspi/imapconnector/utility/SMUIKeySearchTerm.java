/*
 * A search filter for mail messages: a message matches when it was received on or after an
 * optional cut-off date and does not already carry a given header value.
 */
package com.telbetix.iotspi.imapconnector.utility;

import java.util.Date;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.search.SearchTerm;

public class SMUIKeySearchTerm extends SearchTerm
{
	private static final long serialVersionUID = 1L;
	
	/**
	 * Header name and value to exclude, plus the earliest accepted received date; a null date
	 * turns the date filter off.
	 */
	String iHeaderName 	= null;
	String iHeaderValue = null;
	Date iDateValue	= null;
	
	public SMUIKeySearchTerm(String aHeaderName, String aHeaderValue, Date aDateValue)
	{
		iHeaderName 	= aHeaderName;
		iHeaderValue 	= aHeaderValue;
		iDateValue = aDateValue;
	}

	/**
	 * Header values compare ignoring case; e.g. with value "done", a message whose header holds
	 * "DONE" is rejected, while one lacking the header matches. A null message or a
	 * MessagingException gives false.
	 */
	@Override
	public boolean match(Message aMessage)
	{
		
		boolean vRet = false;

		if ( aMessage != null)
		{
			try 
			{
				//Primo filtro per data
				if ( iDateValue != null && 
						aMessage.getReceivedDate().compareTo(iDateValue) < 0)
				{
					vRet = false;
				}
				else
				{	
					//Secondo filtro per valore dell'header
					try 
					{
						String[] vValues = aMessage.getHeader(iHeaderName);
						boolean vFound = false;
						
						if ( vValues != null && vValues.length > 0 )
						{
							for ( int vI = 0; vI < vValues.length && !vFound ; vI++)
							{
								String vValue = vValues[vI];
								vFound = vValue.equalsIgnoreCase(iHeaderValue);
							}
							
							if ( vFound )
							{
								vRet = false;	
							}
							else
							{
								vRet = true;								
							}
						}
						else
						{
							vRet = true;							
						}										
					}
					catch (MessagingException e) 
					{
						e.printStackTrace();
					}
				}
			} 
			catch (MessagingException e1) {
				e1.printStackTrace();
			}
		}
		
		return vRet;
	}
}
