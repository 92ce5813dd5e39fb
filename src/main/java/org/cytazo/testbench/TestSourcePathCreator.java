/*
 * Builds a test's storage path as the user name, a slash, and the test id. It also holds a lazily
 * created date format.
 */
package org.cytazo.testbench;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

public class TestSourcePathCreator
{
	protected DateFormat fieldDateFormat;
	

	public DateFormat getDateFormat()
	{
		if(fieldDateFormat == null)
		{
			// Two-digit year through seconds, followed by an RFC 822 time zone offset.
			fieldDateFormat = new SimpleDateFormat("yyMMddHHmmssZ");
		}
		return fieldDateFormat;
	}

	public void setDateFormat(DateFormat inDateFormat)
	{
		fieldDateFormat = inDateFormat;
	}
	
	public String createSourcePath(Test inTest)
	{
		return inTest.getUser().getUserName()+ "/" + inTest.getId();

	}

}
