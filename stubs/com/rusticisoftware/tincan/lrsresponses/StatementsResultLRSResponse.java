/*
 * Stand-in for the TinCanJava xAPI client library: the answer to a statement
 * query, with the page read as a StatementsResult and the raw JSON body.
 */
package com.rusticisoftware.tincan.lrsresponses;

import com.rusticisoftware.tincan.StatementsResult;

public class StatementsResultLRSResponse extends LRSResponse
{
	protected StatementsResult fieldContent;
	protected RawResponse fieldResponse;

	public StatementsResultLRSResponse(boolean inSuccess, StatementsResult inContent, String inErrMsg, byte[] inBody)
	{
		super(inSuccess, inErrMsg);
		fieldContent = inContent;
		fieldResponse = new RawResponse(inBody);
	}

	public StatementsResult getContent()
	{
		return fieldContent;
	}

	public RawResponse getResponse()
	{
		return fieldResponse;
	}
}
