/*
 * Stand-in for the TinCanJava xAPI client library: an xAPI language map
 * (language tag to text), kept in insertion order.
 */
package com.rusticisoftware.tincan;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class LanguageMap
{
	protected Map<String, String> fieldValues = new LinkedHashMap<String, String>();

	public LanguageMap()
	{
	}

	LanguageMap(JsonNode inNode)
	{
		for (Iterator<Map.Entry<String, JsonNode>> iterator = inNode.fields(); iterator.hasNext();)
		{
			Map.Entry<String, JsonNode> entry = iterator.next();
			fieldValues.put(entry.getKey(), entry.getValue().asText());
		}
	}

	public void put(String inLanguage, String inText)
	{
		fieldValues.put(inLanguage, inText);
	}

	public String get(String inLanguage)
	{
		return fieldValues.get(inLanguage);
	}

	public Iterator<Map.Entry<String, String>> iterator()
	{
		return fieldValues.entrySet().iterator();
	}

	/**
	 * Package-private here and takes no version. TinCanJava makes it and the JsonNode constructor
	 * public, and toJSONNode also takes a TCAPIVersion.
	 */
	ObjectNode toJSONNode()
	{
		ObjectNode node = JsonUtil.mapper.createObjectNode();
		for (Map.Entry<String, String> entry : fieldValues.entrySet())
		{
			node.put(entry.getKey(), entry.getValue());
		}
		return node;
	}
}
