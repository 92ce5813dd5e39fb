/*
 * Builds a Test from a plan's entries, tops it up from the plan's category list, then optionally
 * shuffles and trims the list that test.getNodes() returns. createTest dispatches each PlanEntry
 * by its type to addCategory, addQuestion, addPlanEntry or addSeperator, and wraps any other type
 * in a bare node, so node order follows entry order until the shuffle. Categories already brought
 * in by a category entry are skipped in the second pass, because both paths check
 * test.containsCategory. addPlanEntry reuses addQuestion to draw question entries from another
 * plan.
 */
package org.cytazo.testbench;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.openedit.Data;
import org.openedit.hittracker.HitTracker;
import org.openedit.hittracker.SearchQuery;

public class PlanEntryBuilder implements TestBuilder
{
	
	 private static final Log log = LogFactory.getLog(PlanEntryBuilder.class);
	 
 	@Override
 	public Test createTest(TestBench testBench, TestPlan inStructions) throws Exception
 	{
 		boolean duplicates = inStructions.isAllowDuplicates();
 		
 		Test test = new Test();
 		test.setTime( inStructions.getTime() );
 		test.setTimed( inStructions.isTimed() );

 		for (Iterator iterator = inStructions.getPlanEntries().iterator(); iterator.hasNext();)
 		{
 			PlanEntry entry = (PlanEntry) iterator.next();
 			
 			// An entry with no type is treated as a question entry, so addQuestion will look up
 			// its questionid.
 			String type = entry.get("type");
 			if (type == null){
 				type = "question";
 			}
 			if ("category".equals(type)) {
				addCategory(entry, testBench, test);
			}
 			else if ("question".equals(type)) {
				addQuestion(entry, testBench, test);
			} 
 			else if ("planentry".equals(type)) {
				addPlanEntry(entry, testBench, test);
			}
 			else if ("seperator".equals(type)) {
				addSeperator(entry, testBench, test);
			}
 			else {
 				/*
 				 * Any other type is added as a plain node that carries the type.
 				 */
 				TestNode testNode = new TestNode();
 				// The node has no question and takes the entry id as its own id, the same keying
 				// that addQuestion and addSeperator use.
 				testNode.setProperty("planentry", entry.getId());
 				testNode.setProperty("type", type);
				testNode.setId(entry.getId());
				test.addNode(testNode);

 			}
 		}

 		// The plan's category list is handled as in DefaultTestBuilder: a random-sorted search per
 		// category, one node per loaded question plus one per linked question, stopping when the
 		// category reaches its question count.
 		QuestionSearcher searcher = testBench.getQuestionSearcher();
 		for (Iterator iterator = inStructions.getCategoryList().iterator(); iterator.hasNext();)
 		{
 			String categoryid = (String) iterator.next();
 			Category category = testBench.getCategory(categoryid);
 			if( category == null)
 			{
 				continue;  //skip missing categories
 			}
 			if( test.containsCategory(categoryid) )
 			{
 			//Skip categories already added through a plan entry
 				continue;
 			}
 			test.addCategory(category);
 			SearchQuery query = searcher.createSearchQuery();
 			query.addMatches("category", categoryid); 
 			query.addSortBy("random");
 			//Create a list of questions that we will use to populate
 			HitTracker results  = searcher.search(query);
 			int questionCount = inStructions.getQuestionCount(categoryid);


			for (Iterator iter2 = results.iterator(); iter2.hasNext();)
			{
				Data doc = (Data) iter2.next();
				String id = doc.get("id");
				Question question = searcher.getQuestionArchive().getQuestion(id);
				if( question != null)
				{
					TestNode testNode = new TestNode();
					testNode.setQuestion(question);
					test.addNode(testNode);
				}
				String linkedquestion = question != null ? question.get("linkedquestion") : null;
				if( linkedquestion != null)
				{
					log.info("adding linked question");
					SearchQuery linked = searcher.createSearchQuery();
					linked.addMatches("category", linkedquestion); 
					linked.addSortBy("random");
					//Create a list of questions that we will use to populate
					HitTracker links  = searcher.search(linked);
					if( links.size() > 0)
					{
						Data d = (Data)links.get(0);
						String linkedid = d.get("id");
						Question q = searcher.getQuestionArchive().getQuestion(linkedid);
		
						if( q != null)
						{
							TestNode testNode = new TestNode();
							testNode.setQuestion(q);
							test.addNode(testNode);
						}
					}
					
				}
				int size = test.getNodesForCategory(categoryid).size();
				// A questionCount of 0 or less ends the loop after the first hit, because the size
				// check always passes.
				if ( size >= questionCount)
				{
					break;
				}
			}
 		}
 		
 		boolean randomselection = inStructions.getBoolean("randomize");
 		
 		int questioncount = 0;
 		// questioncount is parsed only when present and non-empty; otherwise it stays 0 and no
 		// trimming happens.
 		if( inStructions.get("questioncount") != null && inStructions.get("questioncount").length() > 0){
 			questioncount =  inStructions.getInt("questioncount");
 		}
 		// Shuffling comes before trimming, so with randomize set the kept nodes are a random
 		// subset; without it, the earliest nodes are the ones dropped.
 		if(randomselection )
 			Collections.shuffle(test.getNodes());
 		
 		if( questioncount > 0){
 			List nodes = test.getNodes();
 			int startingsize = nodes.size();
 			if(startingsize > questioncount){
 				// Trimming drops from the front: with 12 nodes and a questioncount of 10, toremove
 				// is 2, so nodes 0 and 1 go and the last 10 stay.
 				int toremove = startingsize - questioncount;
 				for (int i = 0; i < toremove; i++) {
					nodes.remove(0);
				}

 			}
 			
 		}
		return test;
 	} 

	/**
	 * Looks up the entry's questionid through QuestionSearcher.searchById, which reads the
	 * question archive, and adds nothing when the question is missing. The node takes the entry id
	 * as its id and copies the entry's timecode, so each plan entry maps to one identifiable node.
	 */
	public void addQuestion(PlanEntry inEntry, TestBench inTestBench, Test inTest) {
		QuestionSearcher searcher = inTestBench.getQuestionSearcher();
		
		String questionid = inEntry.get("questionid");
		
		Question q = (Question)searcher.searchById(questionid);
		if( q == null )
		{
			return;
		}
		TestNode testNode = new TestNode();
		
		testNode.setProperty("planentry", inEntry.getId());
		testNode.setProperty("type", "question");
		testNode.setQuestion(q);
		testNode.setProperty("timecode", inEntry.get("timecode"));

		testNode.setId(inEntry.getId());
		
		inTest.addNode(testNode);
		
	
		
	}
	
	/**
	 * Adds a node with no question that only marks a separator; its id and its planentry property
	 * both come from the entry id.
	 */
	public void addSeperator(PlanEntry inEntry, TestBench inTestBench, Test inTest) {
		
		TestNode testNode = new TestNode();
		
		testNode.setProperty("planentry", inEntry.getId());
		testNode.setProperty("type", "seperator");
		

		testNode.setId(inEntry.getId());
		
		inTest.addNode(testNode);
		
	}
	/**
	 * Adds up to the entry's count of questions from one category, tagging each node with this
	 * entry's id in planentry. The category id comes from questioncategory, falling back to
	 * category; a missing Category, or one already in the test, adds nothing.
	 */
	public void addCategory(PlanEntry entry, TestBench testBench, Test test) throws Exception{
		
		QuestionSearcher searcher = testBench.getQuestionSearcher();
		String categoryid = entry.get("questioncategory");
		if( categoryid == null ){//fall back to the category property
			categoryid = entry.get("category");
		}
		Category category = testBench.getCategory(categoryid);
		if( category == null)
		{
			return;  //skip missing categories
		}
		if( test.containsCategory(categoryid) )
		{
			//each category is added only once
			return;
		}
		
		
		test.addCategory(category);
		SearchQuery query = searcher.createSearchQuery();
		query.addMatches("category", categoryid); 
		query.addSortBy("random");
		//Create a list of questions that we will use to populate
		HitTracker results  = searcher.search(query);
		//Find all questions, and shuffle. We'll take the top X number of questions from this.
		ArrayList random = new ArrayList();
		for (Iterator iterator = results.iterator(); iterator.hasNext();)
		{
			Data question = (Data) iterator.next();
			random.add(question);
		}
		
		// Copying the hits into an ArrayList lets Collections.shuffle reorder them a second time,
		// on top of the search's random sort.
		Collections.shuffle(random);
		
		// count must be an integer; Integer.parseInt throws NumberFormatException when the entry
		// has none.
		int questionCount = Integer.parseInt(entry.get("count"));


		for (Iterator iter2 = random.iterator(); iter2.hasNext();)
		{
			Data doc = (Data) iter2.next();
			String id = doc.get("id");
			Question question = searcher.getQuestionArchive().getQuestion(id);
			if( question != null)
			{
				TestNode testNode = new TestNode();
				testNode.setQuestion(question);
				testNode.setProperty("planentry", entry.getId());
				test.addNode(testNode);
			}
			String linkedquestion = question != null ? question.get("linkedquestion") : null;
			if( linkedquestion != null)
			{
				log.info("adding linked question");
				SearchQuery linked = searcher.createSearchQuery();
				linked.addMatches("category", linkedquestion); 
				linked.addSortBy("random");
				//Create a list of questions that we will use to populate
				HitTracker links  = searcher.search(linked);
				if( links.size() > 0)
				{
					Data d = (Data)links.get(0);
					String linkedid = d.get("id");
					Question q = searcher.getQuestionArchive().getQuestion(linkedid);
	
					if( q != null)
					{
						TestNode testNode = new TestNode();
						testNode.setQuestion(q);
						test.addNode(testNode);
						// The tag is set after addNode on the same object, so the linked node
						// still carries this entry's id.
						testNode.setProperty("planentry", entry.getId());
					}
				}
				
			}
			// As in createTest, a count of 0 or less stops the loop after the first hit.
			int size = test.getNodesForCategory(categoryid).size();
			if ( size >= questionCount)
			{
				break; 
			}
		}
		
	}

	/**
	 * Pulls question entries from the plan named by this entry's testplan value and adds them
	 * through addQuestion; if that plan is missing, nothing is added.
	 */
	public void addPlanEntry(PlanEntry entry, TestBench testBench, Test test) throws Exception{
		
		testBench.getQuestionSearcher();
		String testplan = entry.get("testplan");
		TestPlan remote = testBench.getTestPlan(testplan);
		if( remote == null)
		{
			return;  //skip missing test plans
		}
		
		// The list returned by getPlanEntries is shuffled in place, so which question entries get
		// taken varies from call to call.
		Collections.shuffle(remote.getPlanEntries());
		
		String countstring = entry.get("count");
		int questionCount = 0;
		
		// Without a count, the limit is the whole entry list size, so every question entry is
		// taken.
		if(countstring != null)
			questionCount = Integer.parseInt(countstring);
		else
			questionCount = remote.getPlanEntries().size();

		//Create a list of questions that we will use to populate
		int count = 0;
		for (Iterator iter2 = remote.getPlanEntries().iterator(); iter2.hasNext();)
		{
			PlanEntry remoteentry = (PlanEntry) iter2.next();
			// Only entries typed question are used; unlike in createTest, an entry with no type is
			// skipped here.
			if( "question".equals(remoteentry.get("type")))
			{
			
				addQuestion(remoteentry, testBench, test);
				// count tracks addQuestion calls, not added nodes, so an entry whose question is
				// missing still uses up the limit. With a count of 3, the first three question
				// entries after the shuffle are tried. A count of 0 never equals count after its
				// first increment, so every question entry is tried.
				count++;
				if( count == questionCount)
					break;
			}
		}
		
	}

}
