/*
 * Stand-in for the TinCanJava xAPI client library: the raw body an LRS answered
 * with, as bytes.
 */
package com.rusticisoftware.tincan.lrsresponses;

public class RawResponse
{
	protected byte[] fieldContentBytes;

	public RawResponse(byte[] inContentBytes)
	{
		fieldContentBytes = inContentBytes;
	}

	public byte[] getContentBytes()
	{
		return fieldContentBytes;
	}
}
