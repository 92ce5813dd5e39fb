/*
 * Stand-in for the TinCanJava xAPI client library: the answer to saving one
 * statement through RemoteLRS.
 */
package com.rusticisoftware.tincan.lrsresponses;

public class StatementLRSResponse extends LRSResponse
{
	public StatementLRSResponse(boolean inSuccess, String inErrMsg)
	{
		super(inSuccess, inErrMsg);
	}
}
