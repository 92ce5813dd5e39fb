/*
 * Builds a test from the whole question index in random order, copying the plan's timing. Each hit
 * id the question archive resolves becomes a node, until the node count reaches the plan's total.
 */
package org.cytazo.testbench;

import java.util.Iterator;

import org.openedit.Data;
import org.openedit.hittracker.HitTracker;
import org.openedit.hittracker.SearchQuery;

public class RandomTestBuilder implements TestBuilder
{
	@Override
	public Test createTest(TestBench inTestBench, TestPlan inStructions) throws Exception
	{
		int totalquestions = inStructions.getTotalQuestions();
		boolean allowdupes = inStructions.isAllowDuplicates();
		QuestionSearcher searcher = inTestBench.getQuestionSearcher();
		
		SearchQuery query = searcher.createSearchQuery();
		query.addMatches("*");
		query.addSortBy("random");
		
		HitTracker hits = searcher.search(query);

		Test test = new Test();
		test.setTime( inStructions.getTime() );
		test.setTimed( inStructions.isTimed() );
		for (Iterator iterator = hits.iterator(); iterator.hasNext();)
		{
			Data doc = (Data) iterator.next();
			String id = doc.get("id");
			Question question = searcher.getQuestionArchive().getQuestion(id);
			if( question != null)
			{
				TestNode testNode = new TestNode();
				testNode.setQuestion(question);
				test.addNode(testNode);
			}
			// Checked after every hit, so a total of zero still stops only after the first hit,
			// which may already have added a node. Fewer resolvable questions than the total gives
			// a shorter test.
			if (test.getNodes().size() >= totalquestions) 
			{
				break;
			}
			
		}

		return test;
	}
}
