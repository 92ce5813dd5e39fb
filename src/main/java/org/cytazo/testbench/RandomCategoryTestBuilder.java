/*
 * Builds a timed or untimed test from one category picked at random from the plan. It picks a
 * category id from the plan's category keys, searches the question index for that category in
 * random order, and looks up each hit's id in the question archive. Each question the archive
 * resolves becomes a node, until the category's node count reaches the plan's question count for
 * it.
 */
package org.cytazo.testbench;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import org.openedit.Data;
import org.openedit.hittracker.HitTracker;
import org.openedit.hittracker.SearchQuery;

public class RandomCategoryTestBuilder implements TestBuilder
{

	@Override
	public Test createTest(TestBench inTestBench, TestPlan inStructions) throws Exception
	{
		boolean allowdupes = inStructions.isAllowDuplicates();
		QuestionSearcher searcher = inTestBench.getQuestionSearcher();

		Test test = new Test();
		test.setTime( inStructions.getTime() );
		test.setTimed( inStructions.isTimed() );

		int categorycount = inStructions.getCategories().size();
		Random random = new Random();
		random.setSeed(System.currentTimeMillis());
		// With no categories in the plan, nextInt throws IllegalArgumentException; with three,
		// selected is 0, 1 or 2 and indexes the key list in the map's iteration order.
		int selected = random.nextInt(categorycount);
		List categories = new ArrayList();
		categories.addAll(inStructions.getCategories().keySet());
		String categoryid = (String) categories.get(selected);
		Category category = inTestBench.getCategory(categoryid);
		test.addCategory(category);

		SearchQuery query = searcher.createSearchQuery();
		query.addMatches("category",categoryid);
		query.addSortBy("random");
		HitTracker hits = searcher.search(query);
		

		int questionCount = inStructions.getQuestionCount(categoryid);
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
			// The count is checked after every hit, even one the archive could not resolve, so a
			// question count of zero or less stops the loop after the first hit. Running out of
			// hits first leaves the test short.
			int size = test.getNodesForCategory(categoryid).size();
			if (size >= questionCount) 
			{
				break;
			}
			
		}

		return test;
	}
}
