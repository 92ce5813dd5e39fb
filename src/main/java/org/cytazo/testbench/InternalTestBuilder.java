/*
 * Builds a Test from the questions whose quizid field holds the plan's own id. Order is random
 * when the plan's random flag is set and follows the ordering field otherwise. The plan's time
 * settings are copied, and the loop stops once questioncount nodes have been added.
 */
package org.cytazo.testbench;

import java.util.Iterator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.openedit.Data;
import org.openedit.hittracker.HitTracker;
import org.openedit.hittracker.SearchQuery;

public class InternalTestBuilder implements TestBuilder
{
	
	 private static final Log log = LogFactory.getLog(InternalTestBuilder.class);
	 
 	@Override
 	public Test createTest(TestBench testBench, TestPlan inStructions) throws Exception
 	{
 		boolean duplicates = inStructions.isAllowDuplicates();
 		QuestionSearcher searcher = testBench.getQuestionSearcher();
 		testBench.getSearcherManager().getSearcher(testBench.getCatalogId(),"testnode");
 		Test test = new Test();
 		test.setTime( inStructions.getTime() );
 		test.setTimed( inStructions.isTimed() );
 		SearchQuery query = searcher.createSearchQuery();
			query.addMatches("quizid", inStructions.getId());
			if(inStructions.getBoolean("random")){
				query.addSortBy("random");
			}
			else{
				query.addSortBy("ordering"); 
			}
 			
			//Create a list of questions that we will use to populate
			HitTracker results  = searcher.search(query);
			int questioncount = 0;
			  
 			// questioncount must hold an integer; Integer.parseInt throws NumberFormatException
 			// when it is missing or not numeric.
 			int size = Integer.parseInt(inStructions.get("questioncount"));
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
					questioncount++;
				}
				// Only loaded questions raise the count, but the check runs after every hit, so a
				// questioncount of 0 still lets through at most one node.
				if ( questioncount >= size)
				{
					break;
				}
			}
			
			
 		
		return test;
 	}

}
