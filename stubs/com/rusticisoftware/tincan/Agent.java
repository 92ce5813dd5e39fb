/*
 * Stand-in for the TinCanJava xAPI client library: an xAPI agent (actor or
 * instructor) identified by its mbox, with a display name.
 */
package com.rusticisoftware.tincan;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

public class Agent
{
	protected String fieldObjectType = "Agent";
	protected String fieldMbox;
	protected String fieldName;

	public Agent()
	{
	}

	Agent(JsonNode inNode)
	{
		String objecttype = JsonUtil.text(inNode, "objectType");
		if (objecttype != null)
		{
			fieldObjectType = objecttype;
		}
		// Only mbox and name are read; TinCanJava's Agent also keeps mbox_sha1sum, openid and
		// account, which this stub drops.
		fieldMbox = JsonUtil.text(inNode, "mbox");
		fieldName = JsonUtil.text(inNode, "name");
	}

	public String getObjectType()
	{
		return fieldObjectType;
	}

	public String getMbox()
	{
		return fieldMbox;
	}

	public void setMbox(String inMbox)
	{
		fieldMbox = inMbox;
	}

	public String getName()
	{
		return fieldName;
	}

	public void setName(String inName)
	{
		fieldName = inName;
	}

	ObjectNode toJSONNode()
	{
		ObjectNode node = JsonUtil.mapper.createObjectNode();
		JsonUtil.put(node, "objectType", fieldObjectType);
		JsonUtil.put(node, "name", fieldName);
		JsonUtil.put(node, "mbox", fieldMbox);
		return node;
	}
}
