/*
 * Stand-in for the TinCanJava xAPI client library: the result of an xAPI
 * statement (score, success, completion, response, ISO 8601 duration, extensions).
 */
package com.rusticisoftware.tincan;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.net.URISyntaxException;

import org.joda.time.Period;
import org.joda.time.format.ISOPeriodFormat;

public class Result
{
	protected Score fieldScore;
	protected Boolean fieldSuccess;
	protected Boolean fieldCompletion;
	protected String fieldResponse;
	protected Period fieldDuration;
	protected Extensions fieldExtensions;

	public Result()
	{
	}

	Result(JsonNode inNode) throws URISyntaxException
	{
		JsonNode value = JsonUtil.child(inNode, "score");
		if (value != null)
		{
			fieldScore = new Score(value);
		}
		fieldSuccess = JsonUtil.flag(inNode, "success");
		fieldCompletion = JsonUtil.flag(inNode, "completion");
		fieldResponse = JsonUtil.text(inNode, "response");
		String duration = JsonUtil.text(inNode, "duration");
		if (duration != null)
		{
			fieldDuration = ISOPeriodFormat.standard().parsePeriod(duration);
		}
		value = JsonUtil.child(inNode, "extensions");
		if (value != null)
		{
			fieldExtensions = new Extensions(value);
		}
	}

	public Score getScore()
	{
		return fieldScore;
	}

	public void setScore(Score inScore)
	{
		fieldScore = inScore;
	}

	public Boolean getSuccess()
	{
		return fieldSuccess;
	}

	public void setSuccess(Boolean inSuccess)
	{
		fieldSuccess = inSuccess;
	}

	public Boolean getCompletion()
	{
		return fieldCompletion;
	}

	public void setCompletion(Boolean inCompletion)
	{
		fieldCompletion = inCompletion;
	}

	public String getResponse()
	{
		return fieldResponse;
	}

	public void setResponse(String inResponse)
	{
		fieldResponse = inResponse;
	}

	public Period getDuration()
	{
		return fieldDuration;
	}

	public void setDuration(Period inDuration)
	{
		fieldDuration = inDuration;
	}

	public Extensions getExtensions()
	{
		return fieldExtensions;
	}

	/**
	 * Package-private here, like the JsonNode constructor, and writes one fixed shape with no
	 * version argument. In TinCanJava both are public, and toJSONNode also takes a TCAPIVersion.
	 */
	ObjectNode toJSONNode()
	{
		ObjectNode node = JsonUtil.mapper.createObjectNode();
		if (fieldScore != null)
		{
			node.set("score", fieldScore.toJSONNode());
		}
		JsonUtil.put(node, "success", fieldSuccess);
		JsonUtil.put(node, "completion", fieldCompletion);
		JsonUtil.put(node, "response", fieldResponse);
		if (fieldDuration != null)
		{
			node.put("duration", ISOPeriodFormat.standard().print(fieldDuration));
		}
		if (fieldExtensions != null)
		{
			node.set("extensions", fieldExtensions.toJSONNode());
		}
		return node;
	}
}
