// Stand-in helper of the host framework's index searcher: works out the aggregations a query asks for
// (its facets, and its aggregation JSON: terms, sum and date_histogram, nested through "aggs") over the
// records it matched, as the real elasticsearch 6.8 result objects, and the search response around them.
package org.entermediadb.elasticsearch;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Pattern;

import org.apache.lucene.util.BytesRef;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.search.ShardSearchFailure;
import org.elasticsearch.common.joda.Joda;
import org.elasticsearch.common.rounding.DateTimeUnit;
import org.elasticsearch.common.rounding.Rounding;
import org.elasticsearch.common.unit.TimeValue;
import org.elasticsearch.search.DocValueFormat;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.SearchHits;
import org.elasticsearch.search.aggregations.Aggregations;
import org.elasticsearch.search.aggregations.BucketOrder;
import org.elasticsearch.search.aggregations.InternalAggregation;
import org.elasticsearch.search.aggregations.InternalAggregations;
import org.elasticsearch.search.aggregations.bucket.histogram.DateHistogramAggregationBuilder;
import org.elasticsearch.search.aggregations.bucket.histogram.InternalDateHistogram;
import org.elasticsearch.search.aggregations.bucket.terms.StringTerms;
import org.elasticsearch.search.aggregations.metrics.sum.InternalSum;
import org.elasticsearch.search.internal.InternalSearchResponse;
import org.joda.time.DateTimeZone;
import org.openedit.Data;
import org.openedit.MultiValued;
import org.openedit.OpenEditException;
import org.openedit.util.DateStorageUtil;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public class HitAggregations
{
	protected static final Pattern NUMBER = Pattern.compile("-?\\d*\\.?\\d+");

	/** A facet on a field whose values are all numbers is a sum named "<field>_sum", else terms named after the field. */
	static Aggregations build(List<Data> inHits, ElasticSearchQuery inQuery)
	{
		List<InternalAggregation> aggs = new ArrayList<InternalAggregation>();
		for (String field : inQuery.getFacets())
		{
			if (isNumeric(inHits, field))
			{
				aggs.add(sum(field + "_sum", inHits, field));
			}
			else
			{
				aggs.add(terms(field, inHits, field, Integer.MAX_VALUE, null));
			}
		}
		if (inQuery.getAggregationJson() != null)
		{
			aggs.addAll(aggregate(inHits, JsonParser.parseString(inQuery.getAggregationJson()).getAsJsonObject()));
		}
		return new InternalAggregations(aggs);
	}

	/** The response of one search: the number of hits and the aggregations; prints as the index's JSON. */
	static SearchResponse response(List<Data> inHits, Aggregations inAggregations)
	{
		SearchHits hits = new SearchHits(new SearchHit[0], inHits.size(), Float.NaN);
		InternalSearchResponse internal = new InternalSearchResponse(hits, (InternalAggregations) inAggregations, null, null, false, null, 1);
		return new SearchResponse(internal, null, 1, 1, 0, 0, ShardSearchFailure.EMPTY_ARRAY, SearchResponse.Clusters.EMPTY);
	}

	protected static List<InternalAggregation> aggregate(List<Data> inHits, JsonObject inAggs)
	{
		List<InternalAggregation> aggs = new ArrayList<InternalAggregation>();
		if (inAggs == null)
		{
			return aggs;
		}
		for (Map.Entry<String, JsonElement> entry : inAggs.entrySet())
		{
			JsonObject body = entry.getValue().getAsJsonObject();
			JsonObject sub = body.has("aggs") ? body.getAsJsonObject("aggs") : body.getAsJsonObject("aggregations");
			if (body.has("terms"))
			{
				JsonObject terms = body.getAsJsonObject("terms");
				int size = terms.has("size") ? terms.get("size").getAsInt() : 10;
				aggs.add(terms(entry.getKey(), inHits, terms.get("field").getAsString(), size, sub));
			}
			else if (body.has("sum"))
			{
				aggs.add(sum(entry.getKey(), inHits, body.getAsJsonObject("sum").get("field").getAsString()));
			}
			else if (body.has("date_histogram"))
			{
				aggs.add(dateHistogram(entry.getKey(), inHits, body.getAsJsonObject("date_histogram"), sub));
			}
			else
			{
				throw new OpenEditException("Unsupported aggregation " + entry.getKey() + ": " + body);
			}
		}
		return aggs;
	}

	/** The distinct values of a field in one record. */
	protected static Collection<String> values(Data inHit, String inField)
	{
		if (inHit instanceof MultiValued)
		{
			return new LinkedHashSet<String>(((MultiValued) inHit).getValues(inField));
		}
		String value = inHit.get(inField);
		return value == null || value.isEmpty() ? Collections.<String> emptyList() : Collections.singletonList(value);
	}

	protected static boolean isNumeric(List<Data> inHits, String inField)
	{
		for (Data hit : inHits)
		{
			for (String value : values(hit, inField))
			{
				if (!NUMBER.matcher(value.trim()).matches())
				{
					return false;
				}
			}
		}
		return true;
	}

	protected static InternalSum sum(String inName, List<Data> inHits, String inField)
	{
		double total = 0;
		for (Data hit : inHits)
		{
			for (String value : values(hit, inField))
			{
				total += Double.parseDouble(value.trim());
			}
		}
		return new InternalSum(inName, total, DocValueFormat.RAW, Collections.emptyList(), null);
	}

	/** One bucket per value, most records first, then by value; past the size only counted as other records. */
	protected static StringTerms terms(String inName, List<Data> inHits, String inField, int inSize, JsonObject inSubAggs)
	{
		Map<String, List<Data>> groups = new HashMap<String, List<Data>>();
		for (Data hit : inHits)
		{
			for (String value : values(hit, inField))
			{
				groups.computeIfAbsent(value, key -> new ArrayList<Data>()).add(hit);
			}
		}
		List<String> keys = new ArrayList<String>(groups.keySet());
		keys.sort((a, b) -> groups.get(a).size() != groups.get(b).size() ? groups.get(b).size() - groups.get(a).size() : a.compareTo(b));
		List<StringTerms.Bucket> buckets = new ArrayList<StringTerms.Bucket>();
		long other = 0;
		for (int i = 0; i < keys.size(); i++)
		{
			List<Data> group = groups.get(keys.get(i));
			if (i < inSize)
			{
				buckets.add(new StringTerms.Bucket(new BytesRef(keys.get(i)), group.size(), new InternalAggregations(aggregate(group, inSubAggs)), false, 0, DocValueFormat.RAW));
			}
			else
			{
				other += group.size();
			}
		}
		BucketOrder order = BucketOrder.compound(BucketOrder.count(false), BucketOrder.key(true));
		return new StringTerms(inName, order, inSize, 1, Collections.emptyList(), null, DocValueFormat.RAW, inSize, false, other, buckets, 0);
	}

	/**
	 * Records by the date interval ("day", "1M", "90m", ...) their field falls in, in the time zone of
	 * this machine (dates are stored without one). Unless min_doc_count is set, empty buckets fill the
	 * gaps between the first and the last date, as the index does.
	 */
	protected static InternalDateHistogram dateHistogram(String inName, List<Data> inHits, JsonObject inSpec, JsonObject inSubAggs)
	{
		String field = inSpec.get("field").getAsString();
		String interval = inSpec.get("interval").getAsString();
		long mindoccount = inSpec.has("min_doc_count") ? inSpec.get("min_doc_count").getAsLong() : 0;
		DateTimeUnit unit = DateHistogramAggregationBuilder.DATE_FIELD_UNITS.get(interval);
		Rounding.Builder builder = unit != null ? Rounding.builder(unit) : Rounding.builder(TimeValue.parseTimeValue(interval, "interval"));
		Rounding rounding = builder.timeZone(DateTimeZone.getDefault()).build();
		TreeMap<Long, List<Data>> groups = new TreeMap<Long, List<Data>>();
		for (Data hit : inHits)
		{
			Object value = hit.getValue(field);
			Date date = value instanceof Date ? (Date) value : DateStorageUtil.getStorageUtil().parseFromStorage(hit.get(field));
			if (date != null)
			{
				groups.computeIfAbsent(rounding.round(date.getTime()), key -> new ArrayList<Data>()).add(hit);
			}
		}
		if (mindoccount == 0 && !groups.isEmpty())
		{
			for (long key = groups.firstKey(); key < groups.lastKey(); key = rounding.nextRoundingValue(key))
			{
				groups.putIfAbsent(key, new ArrayList<Data>());
			}
		}
		String pattern = inSpec.has("format") ? inSpec.get("format").getAsString() : "strict_date_optional_time";
		DocValueFormat format = new DocValueFormat.DateTime(Joda.forPattern(pattern), DateTimeZone.getDefault());
		List<InternalDateHistogram.Bucket> buckets = new ArrayList<InternalDateHistogram.Bucket>();
		for (Map.Entry<Long, List<Data>> group : groups.entrySet())
		{
			if (group.getValue().size() >= mindoccount)
			{
				buckets.add(new InternalDateHistogram.Bucket(group.getKey(), group.getValue().size(), false, format, new InternalAggregations(aggregate(group.getValue(), inSubAggs))));
			}
		}
		try
		{
			// The index's own constructor is package private. The buckets are final here, so the
			// result is made as one that has no empty buckets left to add (min_doc_count 1).
			for (Constructor make : InternalDateHistogram.class.getDeclaredConstructors())
			{
				if (make.getParameterCount() == 10)
				{
					make.setAccessible(true);
					return (InternalDateHistogram) make.newInstance(inName, buckets, BucketOrder.key(true), 1L, 0L, null, format, false, Collections.emptyList(), null);
				}
			}
		}
		catch (Exception ex)
		{
			throw new OpenEditException(ex);
		}
		throw new OpenEditException("No date histogram constructor");
	}
}
