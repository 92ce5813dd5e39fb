/*
 * Stand-in for the TinCanJava xAPI client library: the score of an xAPI result
 * (raw, scaled, min, max).
 */
package com.rusticisoftware.tincan;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

public class Score
{
	protected Double fieldRaw;
	protected Double fieldScaled;
	protected Double fieldMin;
	protected Double fieldMax;

	public Score()
	{
	}

	Score(JsonNode inNode)
	{
		fieldScaled = JsonUtil.number(inNode, "scaled");
		fieldRaw = JsonUtil.number(inNode, "raw");
		fieldMin = JsonUtil.number(inNode, "min");
		fieldMax = JsonUtil.number(inNode, "max");
	}

	public Double getRaw()
	{
		return fieldRaw;
	}

	public void setRaw(Double inRaw)
	{
		fieldRaw = inRaw;
	}

	public Double getScaled()
	{
		return fieldScaled;
	}

	public void setScaled(Double inScaled)
	{
		fieldScaled = inScaled;
	}

	public Double getMin()
	{
		return fieldMin;
	}

	public void setMin(Double inMin)
	{
		fieldMin = inMin;
	}

	public Double getMax()
	{
		return fieldMax;
	}

	public void setMax(Double inMax)
	{
		fieldMax = inMax;
	}

	/**
	 * Package-private here and takes no version. TinCanJava makes it and the JsonNode constructor
	 * public, and toJSONNode also takes a TCAPIVersion.
	 */
	ObjectNode toJSONNode()
	{
		ObjectNode node = JsonUtil.mapper.createObjectNode();
		JsonUtil.put(node, "scaled", fieldScaled);
		JsonUtil.put(node, "raw", fieldRaw);
		JsonUtil.put(node, "min", fieldMin);
		JsonUtil.put(node, "max", fieldMax);
		return node;
	}
}
