/*
 * Stand-in for the TinCanJava xAPI client library: one choice of a question
 * activity (an id and a description).
 */
package com.rusticisoftware.tincan;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

public class InteractionComponent
{
	protected String fieldId;
	protected LanguageMap fieldDescription;

	public InteractionComponent()
	{
	}

	InteractionComponent(JsonNode inNode)
	{
		fieldId = JsonUtil.text(inNode, "id");
		JsonNode description = JsonUtil.child(inNode, "description");
		if (description != null)
		{
			fieldDescription = new LanguageMap(description);
		}
	}

	public void setId(String inId)
	{
		fieldId = inId;
	}

	public void setDescription(LanguageMap inDescription)
	{
		fieldDescription = inDescription;
	}

	/**
	 * Package-private here and takes no version. TinCanJava's toJSONNode and JsonNode constructor
	 * are public.
	 */
	ObjectNode toJSONNode()
	{
		ObjectNode node = JsonUtil.mapper.createObjectNode();
		JsonUtil.put(node, "id", fieldId);
		if (fieldDescription != null)
		{
			node.set("description", fieldDescription.toJSONNode());
		}
		return node;
	}
}
