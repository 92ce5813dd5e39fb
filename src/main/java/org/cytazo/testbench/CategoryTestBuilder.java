/*
 * Builds a Test from a TestPlan by walking its category ids and skipping ids that have no
 * Category. Each category is filled from a randomly sorted question search until the plan's count
 * for that category is reached.
 */
package org.cytazo.testbench;

import java.util.Iterator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.openedit.Data;
import org.openedit.hittracker.HitTracker;
import org.openedit.hittracker.SearchQuery;

public class CategoryTestBuilder implements TestBuilder {

	private static final Log log = LogFactory.getLog(CategoryTestBuilder.class);

	@Override
	public Test createTest(TestBench testBench, TestPlan inStructions)	throws Exception 
	{

		inStructions.isAllowDuplicates();
		QuestionSearcher searcher = testBench.getQuestionSearcher();
		Test test = new Test();
		test.setTime(inStructions.getTime());
		test.setTimed(inStructions.isTimed());

		for (Iterator iterator = inStructions.getCategoryList().iterator(); iterator.hasNext();) {
			String categoryid = (String) iterator.next();
			Category category = testBench.getCategory(categoryid);
			if (category == null)
			{
				continue;
			}
			test.addCategory(category);
			
			
			SearchQuery query = searcher.createSearchQuery();
			query.addMatches("category", categoryid);
			query.addSortBy("random");
			HitTracker hits = searcher.search(query);

			// The count is checked after each hit is handled, so a count of zero still admits the
			// first question, and running out of hits ends the loop with fewer questions.
			int questionCount = inStructions.getQuestionCount(categoryid);

			for (Iterator iter2 = hits.iterator(); iter2.hasNext();) {
				Data doc = (Data) iter2.next();
				// The search hit carries only the id; the full Question is loaded from the
				// question archive, and hits with no stored question are skipped.
				String id = doc.get("id");//this is just creating a raw doc
				Question question = searcher.getQuestionArchive().getQuestion(id);
				if (question != null)
				{
					TestNode testNode = new TestNode();
					testNode.setQuestion(question);
					test.addNode(testNode);
				}
					// A question with a linkedquestion value pulls in one randomly chosen question
					// from the category that value names, placed right after the question itself.
					String linkedquestion = question != null ? question.get("linkedquestion") : null;
					if( linkedquestion != null)
					{
						log.info("adding linked question");
						SearchQuery linked = searcher.createSearchQuery();
						linked.addMatches("category", linkedquestion);
						linked.addSortBy("random");
						HitTracker links = searcher.search(linked);
						if( links.size() > 0)
						{
							Data d = (Data)links.get(0);
							String linkedid = d.get("id");//this is just creating a raw doc
							Question q = searcher.getQuestionArchive().getQuestion(linkedid);
							if (q != null)
							{
								TestNode testNode = new TestNode();
								testNode.setQuestion(q);
								test.addNode(testNode);
							}
						}
					}
					int size = test.getNodesForCategory(categoryid).size();
					if (size >= questionCount)
					{
						break;
					}
			}
		}
		return test;
	}
	
	
}
