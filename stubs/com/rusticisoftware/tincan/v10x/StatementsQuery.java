/*
 * Stand-in for the TinCanJava xAPI client library: an xAPI 1.0 statement query
 * (stored since / until, page size), read by RemoteLRS.
 */
package com.rusticisoftware.tincan.v10x;

import org.joda.time.DateTime;

public class StatementsQuery
{
	protected DateTime fieldSince;
	protected DateTime fieldUntil;
	protected Integer fieldLimit;

	public DateTime getSince()
	{
		return fieldSince;
	}

	public void setSince(DateTime inSince)
	{
		fieldSince = inSince;
	}

	public DateTime getUntil()
	{
		return fieldUntil;
	}

	public void setUntil(DateTime inUntil)
	{
		fieldUntil = inUntil;
	}

	public Integer getLimit()
	{
		return fieldLimit;
	}

	public void setLimit(Integer inLimit)
	{
		fieldLimit = inLimit;
	}
}
