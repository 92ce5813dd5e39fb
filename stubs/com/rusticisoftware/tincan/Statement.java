/*
 * Stand-in for the TinCanJava xAPI client library: an xAPI statement (actor,
 * verb, activity object, result, context, times), written to and read from
 * xAPI JSON.
 */
package com.rusticisoftware.tincan;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.rusticisoftware.tincan.json.StringOfJSON;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.UUID;

import org.joda.time.DateTime;

public class Statement
{
	protected UUID fieldId;
	protected Agent fieldActor;
	protected Verb fieldVerb;
	protected Activity fieldObject;
	protected Result fieldResult;
	protected Context fieldContext;
	protected DateTime fieldTimestamp;
	protected DateTime fieldStored;

	public Statement()
	{
	}

	public Statement(StringOfJSON inJSON) throws IOException, URISyntaxException
	{
		this(JsonUtil.mapper.readTree(inJSON.toString()));
	}

	/**
	 * Reads only id, actor, verb, object, result, context, timestamp and stored, while the
	 * library's Statement also keeps authority, version and attachments from the JSON.
	 */
	Statement(JsonNode inNode) throws URISyntaxException
	{
		String id = JsonUtil.text(inNode, "id");
		if (id != null)
		{
			fieldId = UUID.fromString(id);
		}
		JsonNode value = JsonUtil.child(inNode, "actor");
		if (value != null)
		{
			fieldActor = new Agent(value);
		}
		value = JsonUtil.child(inNode, "verb");
		if (value != null)
		{
			fieldVerb = new Verb(value);
		}
		value = JsonUtil.child(inNode, "object");
		if (value != null)
		{
			// Any object is read as an Activity here, while the library picks an agent, group,
			// sub-statement, statement reference or activity by its objectType.
			fieldObject = new Activity(value);
		}
		value = JsonUtil.child(inNode, "result");
		if (value != null)
		{
			fieldResult = new Result(value);
		}
		value = JsonUtil.child(inNode, "context");
		if (value != null)
		{
			fieldContext = new Context(value);
		}
		fieldTimestamp = JsonUtil.date(inNode, "timestamp");
		fieldStored = JsonUtil.date(inNode, "stored");
	}

	public UUID getId()
	{
		return fieldId;
	}

	public Agent getActor()
	{
		return fieldActor;
	}

	public void setActor(Agent inActor)
	{
		fieldActor = inActor;
	}

	public Verb getVerb()
	{
		return fieldVerb;
	}

	public void setVerb(Verb inVerb)
	{
		fieldVerb = inVerb;
	}

	public Activity getObject()
	{
		return fieldObject;
	}

	public void setObject(Activity inObject)
	{
		fieldObject = inObject;
	}

	public Result getResult()
	{
		return fieldResult;
	}

	public void setResult(Result inResult)
	{
		fieldResult = inResult;
	}

	public Context getContext()
	{
		return fieldContext;
	}

	public void setContext(Context inContext)
	{
		fieldContext = inContext;
	}

	public DateTime getTimestamp()
	{
		return fieldTimestamp;
	}

	public void setTimestamp(DateTime inTimestamp)
	{
		fieldTimestamp = inTimestamp;
	}

	public void setStored(DateTime inStored)
	{
		fieldStored = inStored;
	}

	public String toJSON()
	{
		return toJSONNode().toString();
	}

	ObjectNode toJSONNode()
	{
		ObjectNode node = JsonUtil.mapper.createObjectNode();
		JsonUtil.put(node, "id", fieldId);
		if (fieldActor != null)
		{
			node.set("actor", fieldActor.toJSONNode());
		}
		if (fieldVerb != null)
		{
			node.set("verb", fieldVerb.toJSONNode());
		}
		if (fieldObject != null)
		{
			node.set("object", fieldObject.toJSONNode());
		}
		if (fieldResult != null)
		{
			node.set("result", fieldResult.toJSONNode());
		}
		if (fieldContext != null)
		{
			node.set("context", fieldContext.toJSONNode());
		}
		JsonUtil.put(node, "timestamp", fieldTimestamp);
		JsonUtil.put(node, "stored", fieldStored);
		return node;
	}
}
