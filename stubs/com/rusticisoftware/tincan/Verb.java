/*
 * Stand-in for the TinCanJava xAPI client library: an xAPI verb, an IRI with a
 * display language map.
 */
package com.rusticisoftware.tincan;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.net.URI;
import java.net.URISyntaxException;

public class Verb
{
	protected URI fieldId;
	protected LanguageMap fieldDisplay;

	public Verb(String inId) throws URISyntaxException
	{
		fieldId = new URI(inId);
	}

	Verb(JsonNode inNode) throws URISyntaxException
	{
		this(JsonUtil.text(inNode, "id"));
		JsonNode display = JsonUtil.child(inNode, "display");
		if (display != null)
		{
			fieldDisplay = new LanguageMap(display);
		}
	}

	public URI getId()
	{
		return fieldId;
	}

	public LanguageMap getDisplay()
	{
		return fieldDisplay;
	}

	public void setDisplay(LanguageMap inDisplay)
	{
		fieldDisplay = inDisplay;
	}

	/**
	 * Package-private here and takes no version. TinCanJava's toJSONNode and JsonNode constructor
	 * are public.
	 */
	ObjectNode toJSONNode()
	{
		ObjectNode node = JsonUtil.mapper.createObjectNode();
		JsonUtil.put(node, "id", fieldId);
		if (fieldDisplay != null)
		{
			node.set("display", fieldDisplay.toJSONNode());
		}
		return node;
	}
}
