/*
 * Stand-in for the TinCanJava xAPI client library: an xAPI state document (the
 * bytes an activity keeps for an agent under a state id).
 */
package com.rusticisoftware.tincan.documents;

import com.rusticisoftware.tincan.Activity;
import com.rusticisoftware.tincan.Agent;

public class StateDocument
{
	protected String fieldId;
	protected Activity fieldActivity;
	protected Agent fieldAgent;
	protected String fieldContentType;
	protected byte[] fieldContent;

	public String getId()
	{
		return fieldId;
	}

	public void setId(String inId)
	{
		fieldId = inId;
	}

	public Activity getActivity()
	{
		return fieldActivity;
	}

	public void setActivity(Activity inActivity)
	{
		fieldActivity = inActivity;
	}

	public Agent getAgent()
	{
		return fieldAgent;
	}

	public void setAgent(Agent inAgent)
	{
		fieldAgent = inAgent;
	}

	public String getContentType()
	{
		return fieldContentType;
	}

	public void setContentType(String inContentType)
	{
		fieldContentType = inContentType;
	}

	public byte[] getContent()
	{
		return fieldContent;
	}

	public void setContent(byte[] inContent)
	{
		fieldContent = inContent;
	}
}
