/*
 * Stand-in for the host framework: turns dates into the one storage text format
 * (yyyy-MM-dd'T'HH:mm:ss) and back, and formats dates with a given pattern.
 */
package org.openedit.util;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateStorageUtil
{
	protected static final String STORAGE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";
	protected static final String DAY_FORMAT = "yyyy-MM-dd";
	protected static final DateStorageUtil fieldStorageUtil = new DateStorageUtil();

	public static DateStorageUtil getStorageUtil()
	{
		return fieldStorageUtil;
	}

	public String formatForStorage(Date inDate)
	{
		return formatDateObj(inDate, STORAGE_FORMAT);
	}

	public String formatDateObj(Date inDate, String inPattern)
	{
		if (inDate == null)
		{
			return null;
		}
		// A new format each call, since SimpleDateFormat is not thread safe.
		return new SimpleDateFormat(inPattern).format(inDate);
	}

	/**
	 * Reads the storage format or a plain day. Null or unreadable text gives null.
	 */
	public Date parseFromStorage(String inText)
	{
		if (inText == null)
		{
			return null;
		}
		String text = inText.trim();
		Date date = parse(text, STORAGE_FORMAT);
		if (date == null)
		{
			date = parse(text, DAY_FORMAT);
		}
		return date;
	}

	protected Date parse(String inText, String inPattern)
	{
		SimpleDateFormat format = new SimpleDateFormat(inPattern);
		format.setLenient(false);
		ParsePosition position = new ParsePosition(0);
		Date date = format.parse(inText, position);
		if (date == null || position.getIndex() != inText.length())
		{
			return null;
		}
		return date;
	}
}
