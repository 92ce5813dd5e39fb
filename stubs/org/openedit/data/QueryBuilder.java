// Stand-in for the host framework's chained query builder over one searcher.
package org.openedit.data;

import org.openedit.Data;
import org.openedit.WebPageRequest;
import org.openedit.hittracker.HitTracker;
import org.openedit.hittracker.SearchQuery;

public class QueryBuilder
{
	protected Searcher fieldSearcher;
	protected SearchQuery fieldQuery;
	protected boolean fieldIgnoreEmpty;

	public QueryBuilder(Searcher inSearcher, SearchQuery inQuery)
	{
		fieldSearcher = inSearcher;
		fieldQuery = inQuery;
	}

	protected QueryBuilder term(String inField, String inOperation, Object... inValues)
	{
		if (fieldIgnoreEmpty && (inValues.length == 0 || inValues[0] == null || String.valueOf(inValues[0]).isEmpty()))
		{
			return this;
		}
		fieldQuery.addTerm(inField, inOperation, inValues);
		return this;
	}

	public QueryBuilder exact(String inField, String inValue)
	{
		return term(inField, "exact", inValue);
	}

	public QueryBuilder match(String inField, String inValue)
	{
		return term(inField, "*".equals(inValue) ? "all" : "matches", inValue);
	}

	public QueryBuilder contains(String inField, String inValue)
	{
		return term(inField, "contains", inValue);
	}

	public QueryBuilder not(String inField, String inValue)
	{
		return term(inField, "not", inValue);
	}

	public QueryBuilder missing(String inField)
	{
		fieldQuery.addTerm(inField, "missing");
		return this;
	}

	public QueryBuilder all()
	{
		fieldQuery.addTerm("id", "all");
		return this;
	}

	public QueryBuilder ignoreEmpty()
	{
		fieldIgnoreEmpty = true;
		return this;
	}

	/** Adds the search terms a form sent: each field[] name with its <field>.value and operation[]. */
	public QueryBuilder terms(WebPageRequest inReq)
	{
		String[] fields = inReq.getRequestParameters("field");
		String[] operations = inReq.getRequestParameters("operation");
		if (fields != null)
		{
			for (int i = 0; i < fields.length; i++)
			{
				String value = inReq.getRequestParameter(fields[i] + ".value");
				if (value != null && !value.isEmpty())
				{
					String op = operations != null && operations.length > i ? operations[i] : "matches";
					fieldQuery.addTerm(fields[i], op, value);
				}
			}
		}
		return this;
	}

	public QueryBuilder sort(String inField)
	{
		fieldQuery.addSortBy(inField);
		return this;
	}

	public QueryBuilder facet(String inField)
	{
		fieldQuery.addFacet(inField);
		return this;
	}

	public QueryBuilder addFacet(String inField)
	{
		return facet(inField);
	}

	public HitTracker search()
	{
		return fieldSearcher.search(fieldQuery);
	}

	public HitTracker search(WebPageRequest inReq)
	{
		return fieldSearcher.cachedSearch(inReq, fieldQuery);
	}

	public Data searchOne()
	{
		HitTracker hits = search();
		return hits.isEmpty() ? null : hits.get(0);
	}
}
