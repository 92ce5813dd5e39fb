/*
 * Stand-in for the TinCanJava xAPI client library: xAPI extensions, a map from
 * IRI keys to JSON values.
 */
package com.rusticisoftware.tincan;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class Extensions
{
	protected Map<URI, JsonNode> fieldValues = new LinkedHashMap<URI, JsonNode>();

	public Extensions()
	{
	}

	Extensions(JsonNode inNode) throws URISyntaxException
	{
		for (Iterator<Map.Entry<String, JsonNode>> iterator = inNode.fields(); iterator.hasNext();)
		{
			Map.Entry<String, JsonNode> entry = iterator.next();
			put(entry.getKey(), entry.getValue());
		}
	}

	public void put(String inKey, JsonNode inValue) throws URISyntaxException
	{
		fieldValues.put(new URI(inKey), inValue);
	}

	public JsonNode get(String inKey) throws URISyntaxException
	{
		return fieldValues.get(new URI(inKey));
	}

	/**
	 * Package-private here and takes no version. TinCanJava makes it and the JsonNode constructor
	 * public, and toJSONNode also takes a TCAPIVersion.
	 */
	ObjectNode toJSONNode()
	{
		ObjectNode node = JsonUtil.mapper.createObjectNode();
		for (Map.Entry<URI, JsonNode> entry : fieldValues.entrySet())
		{
			node.set(entry.getKey().toString(), entry.getValue());
		}
		return node;
	}
}
