// Stand-in for the host framework's index hits: the hits, with the aggregations that the query asked
// for (facets, or its aggregation JSON) and the index's JSON response, built from the hits.
package org.entermediadb.elasticsearch;

import java.util.Collection;

import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.search.aggregations.Aggregations;
import org.openedit.hittracker.HitTracker;

public class ElasticHitTracker extends HitTracker
{
	protected Aggregations fieldAggregations;

	public ElasticHitTracker(Collection inHits)
	{
		super(inHits);
	}

	public ElasticSearchQuery getSearchQuery()
	{
		return (ElasticSearchQuery) fieldSearchQuery;
	}

	public Aggregations getAggregations()
	{
		if (fieldAggregations == null)
		{
			fieldAggregations = HitAggregations.build(this, getSearchQuery());
		}
		return fieldAggregations;
	}

	public SearchResponse getSearchResponse(int inPage)
	{
		return HitAggregations.response(this, getAggregations());
	}
}
