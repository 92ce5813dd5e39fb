/*
 * Finds or creates live test status records and answers vote-count questions for the test bench
 * named by the catalog id. Each public method first gets the TestBench bean from the ModuleManager
 * under that catalog id, so both setters must be called before any lookup. loadTestStatus and
 * getSlotInfo search the liveteststatus searcher for a group, plan and card slot. When nothing
 * matches, they save a new record that starts at the plan's first entry. getTotalsForResponse sums
 * recorded response counts, and getTotalAvailableVotes reads a user's proxy count.
 */
package org.cytazo.testbench.livetest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.elasticsearch.search.aggregations.metrics.sum.Sum;
import org.entermediadb.elasticsearch.ElasticHitTracker;
import org.cytazo.testbench.PlanEntry;
import org.cytazo.testbench.Question;
import org.cytazo.testbench.TestBench;
import org.cytazo.testbench.TestPlan;
import org.openedit.CatalogEnabled;
import org.openedit.Data;
import org.openedit.ModuleManager;
import org.openedit.data.BaseData;
import org.openedit.data.Searcher;

public class LiveTestManager implements CatalogEnabled {

	 private static final Log log = LogFactory.getLog(LiveTestManager.class);

 	 protected String fieldCatalogId;
 	 
	 protected ModuleManager fieldModuleManager;
	 
		public String getCatalogId()
		{
			return fieldCatalogId;
		}
		public void setCatalogId(String inCatalogId)
		{
			fieldCatalogId = inCatalogId;
		}
		
		public ModuleManager getModuleManager()
		{
			return fieldModuleManager;
		}
		public void setModuleManager(ModuleManager inModuleManager)
		{
			fieldModuleManager = inModuleManager;
		}

			
		public TestBench getTestBench()
		{
			return (TestBench) getModuleManager().getBean( getCatalogId(), "testBench");
		}
		
		/**
		 * Returns null for an unknown plan id. It tries an exact card-slot match first and then
		 * falls back to whichever of group and course were given. In that fallback, a field that
		 * wasn't given must be absent from the record.
		 */
		public Data loadTestStatus(String inLearningGroup, String inCourse, String inTestPlan, String cardslot) 
		{
			TestBench bench = getTestBench();
			TestPlan plan = bench.getTestPlan(inTestPlan);
			if( plan == null)
			{
				return null;
			}
			
			Searcher liveteststatus = bench.getSearcher("liveteststatus");
			
			Data testinfo = null;
			
			// A null slot skips this lookup. For example, ("g1", null, "p1", null) goes straight
			// to the group-only query below.
			if (cardslot != null)
			{
				testinfo = liveteststatus.query()
				.exact("learninggroup", inLearningGroup).exact("testplan", inTestPlan)
				.exact("cardslot", cardslot)
				.searchOne();
			}
			
			if (testinfo == null)
			{
				if (inCourse != null && inLearningGroup != null)
				{
					testinfo = liveteststatus.query()
							.exact("learninggroup", inLearningGroup).exact("course", inCourse)
							.exact("testplan", inTestPlan)
							.searchOne();
				}
				else if (inLearningGroup != null) {
					 // Only a group given: a record that has a course for the same group and plan
					 // is not picked.
					 testinfo = liveteststatus.query().missing("course").exact("learninggroup", inLearningGroup) .exact("testplan", inTestPlan) .searchOne();
				}
				else if (inCourse != null) {
					 testinfo = liveteststatus.query().missing("learninggroup").exact("course", inCourse) .exact("testplan", inTestPlan) .searchOne();
				}
				else {
					 // Neither group nor course given: only records with both fields unset match.
					 testinfo = liveteststatus.query().missing("course").missing("learninggroup") .exact("testplan", inTestPlan) .searchOne();
				}
			}
			
			// No match at all: build, save and return a fresh record. The course is stored as
			// given, even if null.
			if( testinfo == null)
			{
				testinfo = liveteststatus.createNewData();
				testinfo.setValue("learninggroup", inLearningGroup);
				testinfo.setValue("course", inCourse);
				testinfo.setValue("testplan", inTestPlan);
				testinfo.setValue("testinitialized", inTestPlan);
				// A plan with no entries leaves currentnode unset.
				if( plan.getPlanEntries().size()  > 0) 
				{
					//this is starting over
					PlanEntry entry = (PlanEntry)plan.getPlanEntries().get(0);
					testinfo.setValue("currentnode", entry.getId() );
					
					if (cardslot != null)
					{
						testinfo.setValue("cardslot", cardslot );
					}
					else {
						testinfo.setValue("cardslot", "default" );
						
					}
				}
				
				
				// The slot is set again outside the entry check, so records for empty plans also
				// get one. A null slot becomes "default".
				if (cardslot != null)
				{
					testinfo.setValue("cardslot", cardslot );
				}
				else {
					testinfo.setValue("cardslot", "default" );
					
				}
				liveteststatus.saveData(testinfo);
			}
			return testinfo;
		}
		
		
		
		/**
		 * Matches response records on plan, question and response, asks for a responsecount facet,
		 * and returns the responsecount_sum aggregation truncated to int (7.9 gives 7).
		 */
		public int getTotalsForResponse(String inPlan, String inQuestion, String inResponse)
		{
			TestBench bench = getTestBench();
			Searcher responsetracker = bench.getSearcher("responsetracker");
			
			ElasticHitTracker votes = (ElasticHitTracker)
					responsetracker.query().match("questionid", inQuestion).match("responseid", inResponse).match("planid", inPlan)
					.addFacet("responsecount").search();
			
			log.info("Found " + votes.size() + " Hits");
			
			Sum sum = votes.getAggregations().get("responsecount_sum");
			 Double value = sum.getValue();
			 return value.intValue();
		}
		
		
		/**
		 * Returns 0 when no matching record exists.
		 */
		public int getTotalAvailableVotes(String inLearningGroup, String inPlan, String inQuestion, String inUser)
		{
			TestBench bench = getTestBench();
			Question question = bench.getQuestion(inQuestion);
			
			String voteclass = question.get("voteclass");
			// A question with a voteclass takes the proxy count from the user's uservoteclass
			// record for that class. Otherwise it comes from the user's studentclasses record in
			// the learning group.
			if( voteclass != null)
			{
				BaseData uservotes = (BaseData)bench.query("uservoteclass").match("voteclass", voteclass).match("userid", inUser).searchOne();
				if( uservotes == null)
				{
					return 0;
				}
				return uservotes.getInt("proxycount");
			}
			else {
				Searcher classlist = bench.getSearcherManager().getSearcher(bench.getCatalogId(), "studentclasses");
				BaseData profile = (BaseData)classlist.query().match("learninggroup", inLearningGroup).exact("userprofile", inUser).searchOne();
				if( profile == null)
				{
					return 0;
				}
				return profile.getInt("proxycount");
				
			}
		}
		
		
		/**
		 * Like loadTestStatus, but it always matches on group, plan and slot and ignores course.
		 * Records it creates carry no course value.
		 */
		public Data getSlotInfo(String inLearningGroup, String inTestPlan, String cardslot)
		{
			TestBench bench = getTestBench();
			TestPlan plan = bench.getTestPlan(inTestPlan);
			if( plan == null)
			{
				return null;
			}
			
			Searcher liveteststatus = bench.getSearcher("liveteststatus");
			
			Data testinfo = null;
			
			// A null slot is treated as "default" both for the lookup and for the new record.
			if (cardslot == null)
			{
				cardslot = "default";
			}
				testinfo = liveteststatus.query()
				.exact("learninggroup", inLearningGroup).exact("testplan", inTestPlan)
				.exact("cardslot", cardslot)
				.searchOne();
			
			
			if( testinfo == null)
			{
				testinfo = liveteststatus.createNewData();
				testinfo.setValue("learninggroup", inLearningGroup);
				testinfo.setValue("testplan", inTestPlan);
				testinfo.setValue("testinitialized", inTestPlan);
				if( plan.getPlanEntries().size()  > 0) 
				{
					PlanEntry entry = (PlanEntry)plan.getPlanEntries().get(0);
					testinfo.setValue("currentnode", entry.getId() );
				}
				testinfo.setValue("cardslot", cardslot );
				
				liveteststatus.saveData(testinfo);
			}
			return testinfo;
		}
}
