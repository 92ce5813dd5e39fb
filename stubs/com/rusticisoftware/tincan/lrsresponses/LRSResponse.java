/*
 * Stand-in for the TinCanJava xAPI client library: what a RemoteLRS call
 * answers, whether it succeeded and the error message when it did not.
 */
package com.rusticisoftware.tincan.lrsresponses;

public class LRSResponse
{
	protected boolean fieldSuccess;
	protected String fieldErrMsg;

	public LRSResponse(boolean inSuccess, String inErrMsg)
	{
		fieldSuccess = inSuccess;
		fieldErrMsg = inErrMsg;
	}

	public boolean getSuccess()
	{
		return fieldSuccess;
	}

	public String getErrMsg()
	{
		return fieldErrMsg;
	}
}
