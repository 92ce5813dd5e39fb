/*
 * Request actions for instructors. They list the user's groups, run class-filtered test searches,
 * build permission filters for queries, redirect to a class's test review page and record
 * per-question review feedback with an optional email to the student. The test bench is fetched
 * from each request; the class itself keeps only a logger.
 */
package org.cytazo.testbench.modules;

import java.util.Collection;
import java.util.Iterator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.cytazo.testbench.Question;
import org.cytazo.testbench.Test;
import org.cytazo.testbench.TestBench;
import org.cytazo.testbench.TestNode;
import org.cytazo.testbench.TestSearcher;
import org.cytazo.testbench.learninggroup.LearningGroup;
import org.openedit.Data;
import org.openedit.WebPageRequest;
import org.openedit.hittracker.HitTracker;
import org.openedit.hittracker.SearchQuery;
import org.openedit.users.User;

public class InstructorModule extends BaseTestingModule
{
	private static final Log log = LogFactory.getLog(InstructorModule.class);

	public void loadInstructorGroups(WebPageRequest inReq)
	{
		TestBench bench = getTestBench(inReq);
		
		User user = inReq.getUser();
		Collection groups = user.getGroups();
		inReq.putPageValue("groups", groups);
	}

	/**
	 * When classid is given, results are limited to tests whose class field matches it exactly.
	 * The query runs through the searcher's request-cached search.
	 */
	public HitTracker searchTests(WebPageRequest inReq)
	{
		log.info("starting search");
		TestBench bench = getTestBench(inReq);
		TestSearcher searcher = bench.getTestSearcher();
		SearchQuery query = searcher.createSearchQuery();
		String classid= inReq.findValue("classid");
		if(classid!= null){
			query.addExact("class",classid);
		}
		
		return searcher.cachedSearch(inReq, query);
	}

	/**
	 * Users with testing.admin get no filter; others are limited to records whose permissions
	 * field matches any term from getPermissionFilter.
	 */
	protected void addPermissions(SearchQuery inQuery, User inUser, String inClassId, TestBench inTestBench)
	{
		if (!inUser.hasPermission("testing.admin"))
		{
			inQuery.addOrsGroup("permissions", getPermissionFilter(inUser, inClassId, inTestBench));
		}
	}

	protected String getPermissionFilter(User inUser, String inClassId,  TestBench inTestBench)
	{
		StringBuffer permissions = new StringBuffer();
		// The filter always holds "user" plus the user name, and adds the class id only when the
		// user instructs that class, e.g. "useru1 c7".
		permissions.append("user" + inUser.getUserName());
		if (inClassId != null && inTestBench.checkInstructor(inUser, inClassId))
		{
			permissions.append(" ");
			permissions.append(inClassId);
		}
		return permissions.toString();
	}

	

	public void jumpToReview(WebPageRequest inReq)
	{
		TestBench bench = getTestBench(inReq);
	   LearningGroup group =loadLearningGroup(inReq);
	   String id = inReq.getRequestParameter("id"); //the test id
	   // The target URL joins the loaded learning group's id with the test id from the "id"
	   // parameter.
	   String url = "/" +  bench.getApplicationId() + "/classes/" + group.getId() + "/instructor/instructorreview/viewtest.html?id=" + id ;
	 
		
	   inReq.redirect(url);
	}

	
	/**
	 * Marks the test reviewed and copies each question's "feedback-<questionid>" parameter onto
	 * its node, plus the overall testfeedback. It then saves the test and emails the student only
	 * when sendemail is "true".
	 */
	public void sendStudentFeedback(WebPageRequest inReq)
	{
		TestBench tb = getTestBench(inReq);
		getMediaArchive(inReq);
		String testid = inReq.getRequestParameter("testid");
		Test test = (Test) tb.getData("test", testid);
		test.setValue("reviewcompleted", true);
		User user = test.getUser();
		String type = test.get("testmode");
		Data mode = tb.getData("testmode", type);
		String modestring = "work";
		// The subject names the test mode's display name, falling back to "work" when the mode
		// record is not found.
		if(mode!= null){
			modestring = mode.getName();
		}
		String subjectline = user +", your " + modestring+ " " + test.getTestPlan() + " has been marked.";

		for(Iterator iterator = test.getNodes().iterator(); iterator.hasNext();){
			TestNode node = (TestNode) iterator.next();
			Question question = node.getQuestion();
			String feedback = inReq.getRequestParameter("feedback-" + question.getId());

			node.setProperty("feedback", feedback);
		}
		//test feedback
		String testfeedback = inReq.getRequestParameter("testfeedback");
		test.setProperty("testfeedback", testfeedback);

		tb.saveTest(test);
		inReq.putPageValue("test", test);
		String sendemail = inReq.getRequestParameter("sendemail");
		if("true".equals(sendemail))
				{
			tb.sendEmail(user, inReq, subjectline);
			inReq.putPageValue("emailsent",true);
				}
		
	}
	

}
