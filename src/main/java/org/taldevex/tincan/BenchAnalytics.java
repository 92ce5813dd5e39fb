/*
 * Turns statements from the TestBench "lrsactivities" searcher into chart-ready JSON, and also
 * returns raw statement lists from it. The MediaArchive and TestBench are looked up from the
 * ModuleManager by catalog id on every call, so catalogId and moduleManager must both be set
 * first. Each report method fills three parallel lists (data, labels, colours) with one entry per
 * chart bar, so index i of each list describes the same bar. getActivityProgress runs its own
 * aggregation query, while getChartData reads the JSON of a search that has already run.
 */
package org.taldevex.tincan;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.elasticsearch.search.aggregations.bucket.terms.StringTerms;
import org.elasticsearch.search.aggregations.metrics.sum.Sum;
import org.entermediadb.asset.MediaArchive;
import org.entermediadb.elasticsearch.ElasticHitTracker;
import org.entermediadb.elasticsearch.ElasticSearchQuery;
import org.cytazo.testbench.TestBench;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.openedit.CatalogEnabled;
import org.openedit.Data;
import org.openedit.ModuleManager;
import org.openedit.data.Searcher;
import org.openedit.hittracker.HitTracker;
import org.openedit.users.User;

public class BenchAnalytics implements CatalogEnabled
{
	private static final Log log = LogFactory.getLog(TinCan.class);
	
	protected String fieldCatalogId;

	public String getCatalogId()
	{
	    return fieldCatalogId;
	}

	public void setCatalogId(String inCatalogId)
	{
	    fieldCatalogId = inCatalogId;
	}

	protected ModuleManager fieldModuleManager;
	
	public ModuleManager getModuleManager() {
		return fieldModuleManager;
	}

	public void setModuleManager(ModuleManager inModuleManager) {
		this.fieldModuleManager = inModuleManager;
	}

	/**
	 * Not cached: each call asks the ModuleManager again, so a changed catalog id takes effect at
	 * once.
	 */
	protected MediaArchive getMediaArchive()
	{
		return (MediaArchive)getModuleManager().getBean( getCatalogId(), "mediaArchive");
	}
	protected TestBench getTestBench()
	{
		return (TestBench)getModuleManager().getBean( getCatalogId(), "testBench");
	}
	
	//get all the statements from the lrs
	public HitTracker loadAllStatements()
	{
		Searcher lrasearcher = getTestBench().getSearcher("lrsactivities");
		
		return lrasearcher.getAllHits();
	}
	public HitTracker getStatementsForUser(String inUserId, String inLearningGroup)
	{
		Searcher lrasearcher = getTestBench().getSearcher("lrsactivities");
		// Results are newest first. The one-argument overload passes a null learning group and
		// relies on ignoreEmpty to leave that term out.
		HitTracker all = lrasearcher.query().ignoreEmpty().exact("userid",inUserId).exact("learningGroup",inLearningGroup).sort("dateDown").search();
				
		return all;
	}
	public HitTracker getStatementsForUser(String inUserId )
	{
		return getStatementsForUser(inUserId,null);
	}
	/**
	 * Gives one bar per user bucket of the "by_user" terms aggregation, valued in hours from that
	 * bucket's "user_stats" sum of seconds, then a final blue class-average bar. A user's bar is
	 * green when a "passed" statement exists for the test plan, otherwise orange.
	 */
	public JSONObject getActivityProgress(String inLearningGroup, String inTestPlan, String inReportID)
	{
		HashMap jsonreport		= new HashMap();
		ArrayList data			= new ArrayList();
		jsonreport.put("data", data);
		
		ArrayList labels			= new ArrayList();
		jsonreport.put("labels", labels);
		
		ArrayList colours			= new ArrayList();
		jsonreport.put("colours", colours);
		
		Searcher searcher = getTestBench().getSearcher("lrsactivities");
		
		ElasticSearchQuery query = (ElasticSearchQuery)searcher.createSearchQuery();
		query.addContains("activity", inTestPlan);
		Data report = getMediaArchive().getData("reports", inReportID);
		if (report != null)
		{
			// Without a report or an "aggs" value, no aggregation is set, so there are no user rows
			// below, only the class average.
			if (report.get("aggs") != null)
			{
				query.setAggregationJson(report.get("aggs"));
			}
		}
		ElasticHitTracker results = (ElasticHitTracker)searcher.search(query);
		// Serializes the first search response only to log it at info level.
		String json = results.getSearchResponse(0).toString();
		log.info(json);

		// This is null when the report defines no "by_user" aggregation, and the loop then runs
		// over an empty iterator.
		StringTerms userbuckets = (StringTerms) results.getAggregations().get("by_user");
		DecimalFormat df = new DecimalFormat("0.00");
		
		double bucketcounter = 0;
		double averageduration = 0;
		for (Iterator buckets_iterator = userbuckets == null ? Collections.emptyIterator() : userbuckets.getBuckets().iterator(); buckets_iterator.hasNext();) 
		{
			StringTerms.Bucket userbucket =  (StringTerms.Bucket) buckets_iterator.next();
			String username = userbucket.getKeyAsString();
			
			Sum sum = (Sum) userbucket.getAggregations().get("user_stats");
			
			// Costs one extra search per user bucket, and only whether a match exists is used.
			Data passed = searcher.query().contains("userid", username).contains("activity", inTestPlan).contains("verbid", "passed").searchOne();
			
			String hours = null;
			
			
			// Anything over 24 hours is shown as the fixed value "25.00", but the uncapped hours
			// still go into the average. Example: 90000 seconds is 25 hours, shown as "25.00";
			// 7200 seconds is shown as "2.00".
			if(sum.getValue()/3600 > 24){
				hours = "25.00";
			}else{
				hours = df.format(sum.getValue()/3600);
			}
			
			data.add(hours);
			if(passed != null){
				colours.add("green");
			}else{
				colours.add("orange");
			}
			
			// The label is the user's toString when the user id resolves, otherwise the raw bucket
			// key.
			User user = getTestBench().getUserManager().getUser(username);
			
			labels.add(user == null ? username : user.toString());
			bucketcounter++;
              averageduration += sum.getValue()/3600;
		
		}
		

// Guards against dividing by zero, so no buckets gives an average of "0.00". Example: users with
// 3600 and 100800 seconds show 1.00 and 25.00, but average (1 + 28) / 2 = 14.50.
averageduration = bucketcounter == 0 ? 0 : averageduration / bucketcounter;
String classaverage = df.format(averageduration);

              data.add(classaverage);
              labels.add("Average Class Duration");
              colours.add("blue");


		
		return new JSONObject(jsonreport);
	}
	/**
	 * Parses the response JSON and walks every top-level aggregation's buckets. The report's
	 * "reporttype" decides the bar values: "termbucket" or "datehistogram". Any other type adds no
	 * bars.
	 */
	public JSONObject getChartData(ElasticHitTracker inResponse, Data inReport) throws Exception
	{
		HashMap jsonreport		= new HashMap();
		ArrayList data			= new ArrayList();
		jsonreport.put("data", data);
		
		ArrayList labels			= new ArrayList();
		jsonreport.put("labels", labels);
		
		ArrayList colours			= new ArrayList();
		jsonreport.put("colours", colours);
		
		String json = inResponse.getSearchResponse(0).toString();
		String reporttype = (String)inReport.getValue("reporttype");
		Searcher searcher = getTestBench().getSearcher("lrsactivities");
		inResponse.getSearchQuery().copy();
		
		JSONParser parser = new JSONParser();
        JSONObject results = (JSONObject) parser.parse(json);
        JSONObject aggs = (JSONObject) results.get("aggregations");
		
		if (aggs != null)
		{
			
			
			for (Iterator agg_iterator = aggs.keySet().iterator(); agg_iterator.hasNext();) 
			{
				String key = (String) agg_iterator.next(); //this will be a searchtype_id
				// The part of the key before the first underscore names the table whose rows label
				// the buckets, so a key such as "asset_type" looks up labels in "asset".
				String[] temp = key.split("_");
				String tableid = temp[0];
				JSONObject value = (JSONObject)aggs.get(key);
				
				JSONArray buckets = (JSONArray)value.get("buckets");
				for (Iterator bucket_iterator = buckets.iterator(); bucket_iterator.hasNext();) 
				{
					JSONObject bucket = (JSONObject) bucket_iterator.next();
					if("termbucket".equals(reporttype)){
						// A term bucket must carry a nested metric named after the aggregation key
						// plus "_response", holding a "value".
						JSONObject result = (JSONObject)bucket.get(key+"_response");
						Object aggregatevalue = result.get("value");

						// Only a positive scalefactor is applied, and it turns the value into a
						// Double. Example: 7200 with scalefactor 0.5 gives 3600.0, while 0 or a
						// negative factor leaves 7200 unchanged.
						if (inReport.get("scalefactor") != null){
							Double scalefactor = Double.valueOf(inReport.get("scalefactor"));
							if(scalefactor > 0){
								Double elasticvalue = Double.valueOf(aggregatevalue.toString());
								aggregatevalue = scalefactor * elasticvalue;
							}
							
						}
						data.add(aggregatevalue); 
						
						String bucketvalue = (String) bucket.get("key");
						// When no row has the bucket key as its id, the raw key is used as the
						// label.
						Data target = getMediaArchive().getData(tableid,bucketvalue);
						labels.add(target == null ? bucketvalue : target.getName());
						colours.add("blue");
					}
					else if("datehistogram".equals(reporttype)){
						// Date histogram bars count documents per interval and use Elasticsearch's
						// formatted date as the label.
						Object count = bucket.get("doc_count");
						Object label = bucket.get("key_as_string");
						data.add(count);
						labels.add(label);
						colours.add("blue");
					}
					
				}

			}
			
		}
		
		return new JSONObject(jsonreport);
	}
	
	
}
