/*
 * Stand-in for the TinCanJava xAPI client library: the context of an xAPI
 * statement (registration, instructor, context activities, extensions).
 */
package com.rusticisoftware.tincan;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.net.URISyntaxException;
import java.util.UUID;

public class Context
{
	protected UUID fieldRegistration;
	protected Agent fieldInstructor;
	protected ContextActivities fieldContextActivities;
	protected Extensions fieldExtensions;

	public Context()
	{
	}

	/**
	 * Only registration, instructor, contextActivities and extensions are read; TinCanJava's
	 * Context also keeps team, revision, platform, language and statement, which this stub drops.
	 */
	Context(JsonNode inNode) throws URISyntaxException
	{
		String registration = JsonUtil.text(inNode, "registration");
		if (registration != null)
		{
			fieldRegistration = UUID.fromString(registration);
		}
		JsonNode value = JsonUtil.child(inNode, "instructor");
		if (value != null)
		{
			fieldInstructor = new Agent(value);
		}
		value = JsonUtil.child(inNode, "contextActivities");
		if (value != null)
		{
			fieldContextActivities = new ContextActivities(value);
		}
		value = JsonUtil.child(inNode, "extensions");
		if (value != null)
		{
			fieldExtensions = new Extensions(value);
		}
	}

	public UUID getRegistration()
	{
		return fieldRegistration;
	}

	public Agent getInstructor()
	{
		return fieldInstructor;
	}

	public ContextActivities getContextActivities()
	{
		return fieldContextActivities;
	}

	public Extensions getExtensions()
	{
		return fieldExtensions;
	}

	public void setExtensions(Extensions inExtensions)
	{
		fieldExtensions = inExtensions;
	}

	ObjectNode toJSONNode()
	{
		ObjectNode node = JsonUtil.mapper.createObjectNode();
		JsonUtil.put(node, "registration", fieldRegistration);
		if (fieldInstructor != null)
		{
			node.set("instructor", fieldInstructor.toJSONNode());
		}
		if (fieldContextActivities != null)
		{
			node.set("contextActivities", fieldContextActivities.toJSONNode());
		}
		if (fieldExtensions != null)
		{
			node.set("extensions", fieldExtensions.toJSONNode());
		}
		return node;
	}
}
