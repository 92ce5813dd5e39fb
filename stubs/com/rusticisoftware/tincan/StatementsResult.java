/*
 * Stand-in for the TinCanJava xAPI client library: one page of a statement
 * query, read from xAPI JSON {"statements":[...],"more":"..."}.
 */
package com.rusticisoftware.tincan;

import com.fasterxml.jackson.databind.JsonNode;

import java.net.URISyntaxException;
import java.util.ArrayList;

public class StatementsResult
{
	protected ArrayList<Statement> fieldStatements = new ArrayList<Statement>();
	protected String fieldMoreURL;

	public StatementsResult(JsonNode inNode) throws URISyntaxException
	{
		JsonNode statements = JsonUtil.child(inNode, "statements");
		if (statements != null)
		{
			for (JsonNode statement : statements)
			{
				fieldStatements.add(new Statement(statement));
			}
		}
		fieldMoreURL = JsonUtil.text(inNode, "more");
	}

	public ArrayList<Statement> getStatements()
	{
		return fieldStatements;
	}

	public String getMoreURL()
	{
		return fieldMoreURL;
	}
}
