// Stand-in for the host framework's index query: a search query that may carry an aggregation request
// written as the index's aggregation JSON.
package org.entermediadb.elasticsearch;

import org.openedit.hittracker.SearchQuery;

public class ElasticSearchQuery extends SearchQuery
{
	protected String fieldAggregationJson;

	public String getAggregationJson()
	{
		return fieldAggregationJson;
	}

	public void setAggregationJson(String inJson)
	{
		fieldAggregationJson = inJson;
	}

	public ElasticSearchQuery copy()
	{
		ElasticSearchQuery copy = new ElasticSearchQuery();
		copyInto(copy);
		copy.setAggregationJson(getAggregationJson());
		return copy;
	}
}
