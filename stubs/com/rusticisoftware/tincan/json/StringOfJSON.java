/*
 * Stand-in for the TinCanJava xAPI client library: a piece of JSON text handed
 * to a constructor that reads it (toString gives the text back).
 */
package com.rusticisoftware.tincan.json;

public class StringOfJSON
{
	protected String fieldSource;

	public StringOfJSON(String inSource)
	{
		fieldSource = inSource;
	}

	public String toString()
	{
		return fieldSource;
	}
}
