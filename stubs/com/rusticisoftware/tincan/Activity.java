/*
 * Stand-in for the TinCanJava xAPI client library: an xAPI activity, the object
 * of a statement, identified by an IRI and optionally defined.
 */
package com.rusticisoftware.tincan;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.net.URI;
import java.net.URISyntaxException;

public class Activity
{
	protected String fieldObjectType = "Activity";
	protected URI fieldId;
	protected ActivityDefinition fieldDefinition;

	public Activity()
	{
	}

	public Activity(String inId) throws URISyntaxException
	{
		setId(inId);
	}

	Activity(JsonNode inNode) throws URISyntaxException
	{
		String objecttype = JsonUtil.text(inNode, "objectType");
		if (objecttype != null)
		{
			fieldObjectType = objecttype;
		}
		setId(JsonUtil.text(inNode, "id"));
		JsonNode definition = JsonUtil.child(inNode, "definition");
		if (definition != null)
		{
			fieldDefinition = new ActivityDefinition(definition);
		}
	}

	public String getObjectType()
	{
		return fieldObjectType;
	}

	public URI getId()
	{
		return fieldId;
	}

	public void setId(String inId) throws URISyntaxException
	{
		fieldId = new URI(inId);
	}

	public ActivityDefinition getDefinition()
	{
		return fieldDefinition;
	}

	public void setDefinition(ActivityDefinition inDefinition)
	{
		fieldDefinition = inDefinition;
	}

	/**
	 * Package-private here and takes no version, like the package-private JsonNode constructor. In
	 * TinCanJava both are public, and toJSONNode also takes a TCAPIVersion.
	 */
	ObjectNode toJSONNode()
	{
		ObjectNode node = JsonUtil.mapper.createObjectNode();
		JsonUtil.put(node, "objectType", fieldObjectType);
		JsonUtil.put(node, "id", fieldId);
		if (fieldDefinition != null)
		{
			node.set("definition", fieldDefinition.toJSONNode());
		}
		return node;
	}
}
