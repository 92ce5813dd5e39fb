/*
 * Stand-in for the TinCanJava xAPI client library: shared helpers the other
 * stand-in classes use to read and write xAPI JSON (text, numbers, flags, dates).
 */
package com.rusticisoftware.tincan;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import org.joda.time.DateTime;
import org.joda.time.format.ISODateTimeFormat;

final class JsonUtil
{
	static final ObjectMapper mapper = new ObjectMapper();

	private JsonUtil()
	{
	}

	static JsonNode child(JsonNode inNode, String inField)
	{
		JsonNode value = inNode.get(inField);
		if (value == null || value.isNull())
		{
			return null;
		}
		return value;
	}

	static String text(JsonNode inNode, String inField)
	{
		JsonNode value = child(inNode, inField);
		return value == null ? null : value.asText();
	}

	static Double number(JsonNode inNode, String inField)
	{
		JsonNode value = child(inNode, inField);
		return value == null ? null : value.asDouble();
	}

	static Boolean flag(JsonNode inNode, String inField)
	{
		JsonNode value = child(inNode, inField);
		return value == null ? null : value.asBoolean();
	}

	static DateTime date(JsonNode inNode, String inField)
	{
		String value = text(inNode, inField);
		if (value == null)
		{
			return null;
		}
		return ISODateTimeFormat.dateTimeParser().withOffsetParsed().parseDateTime(value);
	}

	static String print(DateTime inDate)
	{
		return ISODateTimeFormat.dateTime().withZoneUTC().print(inDate);
	}

	static void put(ObjectNode inNode, String inField, Object inValue)
	{
		if (inValue == null)
		{
			return;
		}
		if (inValue instanceof Double)
		{
			inNode.put(inField, (Double)inValue);
		}
		else if (inValue instanceof Boolean)
		{
			inNode.put(inField, (Boolean)inValue);
		}
		else if (inValue instanceof DateTime)
		{
			inNode.put(inField, print((DateTime)inValue));
		}
		else
		{
			inNode.put(inField, inValue.toString());
		}
	}
}
