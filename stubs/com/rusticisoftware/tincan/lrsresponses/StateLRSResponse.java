/*
 * Stand-in for the TinCanJava xAPI client library: the answer to reading a
 * state through RemoteLRS; the content is null when no state is kept.
 */
package com.rusticisoftware.tincan.lrsresponses;

import com.rusticisoftware.tincan.documents.StateDocument;

public class StateLRSResponse extends LRSResponse
{
	protected StateDocument fieldContent;

	public StateLRSResponse(boolean inSuccess, StateDocument inContent, String inErrMsg)
	{
		super(inSuccess, inErrMsg);
		fieldContent = inContent;
	}

	public StateDocument getContent()
	{
		return fieldContent;
	}
}
