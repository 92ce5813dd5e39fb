/*
 * Stand-in for the TinCanJava xAPI client library: the parent and grouping
 * activities of a statement's context.
 */
package com.rusticisoftware.tincan;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

public class ContextActivities
{
	protected List<Activity> fieldParent;
	protected List<Activity> fieldGrouping;

	/**
	 * Only parent and grouping are read; TinCanJava also keeps category and other context
	 * activities, which this stub drops.
	 */
	ContextActivities(JsonNode inNode) throws URISyntaxException
	{
		fieldParent = readActivities(JsonUtil.child(inNode, "parent"));
		fieldGrouping = readActivities(JsonUtil.child(inNode, "grouping"));
	}

	/** xAPI allows one activity object or an array of them. */
	protected List<Activity> readActivities(JsonNode inNode) throws URISyntaxException
	{
		if (inNode == null)
		{
			return null;
		}
		List<Activity> activities = new ArrayList<Activity>();
		if (inNode.isArray())
		{
			for (JsonNode activity : inNode)
			{
				activities.add(new Activity(activity));
			}
		}
		else
		{
			activities.add(new Activity(inNode));
		}
		return activities;
	}

	public List<Activity> getParent()
	{
		return fieldParent;
	}

	public List<Activity> getGrouping()
	{
		return fieldGrouping;
	}

	ObjectNode toJSONNode()
	{
		ObjectNode node = JsonUtil.mapper.createObjectNode();
		writeActivities(node, "parent", fieldParent);
		writeActivities(node, "grouping", fieldGrouping);
		return node;
	}

	protected void writeActivities(ObjectNode inNode, String inField, List<Activity> inActivities)
	{
		if (inActivities != null)
		{
			ArrayNode array = inNode.putArray(inField);
			for (Activity activity : inActivities)
			{
				array.add(activity.toJSONNode());
			}
		}
	}
}
