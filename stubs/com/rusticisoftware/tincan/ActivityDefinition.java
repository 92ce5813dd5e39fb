/*
 * Stand-in for the TinCanJava xAPI client library: the definition of an xAPI
 * activity (name, description, extensions and the question's interaction).
 */
package com.rusticisoftware.tincan;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.net.URISyntaxException;
import java.util.ArrayList;

public class ActivityDefinition
{
	protected LanguageMap fieldName;
	protected LanguageMap fieldDescription;
	protected Extensions fieldExtensions;
	protected InteractionType fieldInteractionType;
	protected ArrayList<String> fieldCorrectResponsesPattern;
	protected ArrayList<InteractionComponent> fieldChoices;

	public ActivityDefinition()
	{
	}

	/**
	 * Only name, description, extensions, interactionType, correctResponsesPattern and choices are
	 * read; TinCanJava's ActivityDefinition also keeps type, moreInfo, scale, source, target and
	 * steps, which this stub drops.
	 */
	ActivityDefinition(JsonNode inNode) throws URISyntaxException
	{
		JsonNode value = JsonUtil.child(inNode, "name");
		if (value != null)
		{
			fieldName = new LanguageMap(value);
		}
		value = JsonUtil.child(inNode, "description");
		if (value != null)
		{
			fieldDescription = new LanguageMap(value);
		}
		value = JsonUtil.child(inNode, "extensions");
		if (value != null)
		{
			fieldExtensions = new Extensions(value);
		}
		String type = JsonUtil.text(inNode, "interactionType");
		if (type != null)
		{
			fieldInteractionType = InteractionType.fromText(type);
		}
		value = JsonUtil.child(inNode, "correctResponsesPattern");
		if (value != null)
		{
			fieldCorrectResponsesPattern = new ArrayList<String>();
			for (JsonNode pattern : value)
			{
				fieldCorrectResponsesPattern.add(pattern.asText());
			}
		}
		value = JsonUtil.child(inNode, "choices");
		if (value != null)
		{
			fieldChoices = new ArrayList<InteractionComponent>();
			for (JsonNode choice : value)
			{
				fieldChoices.add(new InteractionComponent(choice));
			}
		}
	}

	public LanguageMap getName()
	{
		return fieldName;
	}

	public void setName(LanguageMap inName)
	{
		fieldName = inName;
	}

	public LanguageMap getDescription()
	{
		return fieldDescription;
	}

	public Extensions getExtensions()
	{
		return fieldExtensions;
	}

	public void setInteractionType(InteractionType inInteractionType)
	{
		fieldInteractionType = inInteractionType;
	}

	public void setCorrectResponsesPattern(ArrayList<String> inCorrectResponsesPattern)
	{
		fieldCorrectResponsesPattern = inCorrectResponsesPattern;
	}

	public void setChoices(ArrayList<InteractionComponent> inChoices)
	{
		fieldChoices = inChoices;
	}

	ObjectNode toJSONNode()
	{
		ObjectNode node = JsonUtil.mapper.createObjectNode();
		if (fieldName != null)
		{
			node.set("name", fieldName.toJSONNode());
		}
		if (fieldDescription != null)
		{
			node.set("description", fieldDescription.toJSONNode());
		}
		if (fieldInteractionType != null)
		{
			node.put("interactionType", fieldInteractionType.fieldText);
		}
		if (fieldCorrectResponsesPattern != null)
		{
			ArrayNode patterns = node.putArray("correctResponsesPattern");
			for (String pattern : fieldCorrectResponsesPattern)
			{
				patterns.add(pattern);
			}
		}
		if (fieldChoices != null)
		{
			ArrayNode choices = node.putArray("choices");
			for (InteractionComponent choice : fieldChoices)
			{
				choices.add(choice.toJSONNode());
			}
		}
		if (fieldExtensions != null)
		{
			node.set("extensions", fieldExtensions.toJSONNode());
		}
		return node;
	}
}
