/*
 * Builds a Test from a TestPlan by drawing random questions for each listed category. createTest
 * copies the plan's time settings, then for each category id that the TestBench resolves, it
 * registers the category, runs a random-sorted search on the category field and turns each hit
 * into a TestNode through the question archive. A loaded question with a linkedquestion value
 * pulls in one extra node from a second random search. Filling a category stops once the test
 * reports questionCount nodes for it.
 */
package org.cytazo.testbench;

import java.util.Iterator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.openedit.Data;
import org.openedit.hittracker.HitTracker;
import org.openedit.hittracker.SearchQuery;

public class DefaultTestBuilder implements TestBuilder
{
	
	 private static final Log log = LogFactory.getLog(DefaultTestBuilder.class);
	 
 	@Override
 	public Test createTest(TestBench testBench, TestPlan inStructions) throws Exception
 	{
 		boolean duplicates = inStructions.isAllowDuplicates();
 		QuestionSearcher searcher = testBench.getQuestionSearcher();
 		Test test = new Test();
 		test.setTime( inStructions.getTime() );
 		test.setTimed( inStructions.isTimed() );
 		// Category ids are cast to String; an id with no Category is skipped and adds nothing to
 		// the test.
 		for (Iterator iterator = inStructions.getCategoryList().iterator(); iterator.hasNext();)
 		{
 			String categoryid = (String) iterator.next();
 			Category category = testBench.getCategory(categoryid);
 			if( category == null)
 			{
 				continue;  //skip missing categories
 			}
 			test.addCategory(category);
 			SearchQuery query = searcher.createSearchQuery();
 			query.addMatches("category", categoryid); 
 			query.addSortBy("random");
 			//Create a list of questions that we will use to populate
 			HitTracker results  = searcher.search(query);
 			int questionCount = inStructions.getQuestionCount(categoryid);


			// The size check runs after every hit, even one whose question the archive cannot
			// load, so a questionCount of 0 or less ends the loop after the first hit.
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
				// The linkedquestion value is matched against the category field, not used as a
				// question id; only the first hit is taken, and a missing question adds no node.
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
				if ( size >= questionCount)
				{
					break;
				}
			}
 		}
		return test;
 	}

}
