/*
 * Supplies permission checks for testbench pages and writes the permissions that call them. Each
 * check reads its settings from request values such as testplan, minscore, maxattempts, rule and
 * tincanverb, and answers from the test searcher or the lrsactivities searcher. resetPermissions
 * walks a learning group's courses in order. For each course and test plan it saves a permission
 * whose ActionFilter calls checkMinimumScore with the group's percentage, chaining each plan and
 * course to the one before it. loadOrCreatePermission and savePermission reuse and persist those
 * permissions.
 */
package org.taldevex.testbench.strainer;

import java.util.Iterator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.cytazo.testbench.Course;
import org.cytazo.testbench.Test;
import org.cytazo.testbench.TestBench;
import org.cytazo.testbench.TestPlan;
import org.cytazo.testbench.TestSearcher;
import org.cytazo.testbench.learninggroup.CourseEntry;
import org.cytazo.testbench.learninggroup.LearningGroup;
import org.cytazo.testbench.modules.BaseTestingModule;
import org.openedit.Data;
import org.openedit.OpenEditException;
import org.openedit.WebPageRequest;
import org.openedit.data.Searcher;
import org.openedit.hittracker.HitTracker;
import org.openedit.page.Page;
import org.openedit.page.PageSettings;
import org.openedit.page.Permission;
import org.openedit.page.manage.PageManager;
import org.openedit.users.User;
import org.openedit.util.strainer.ActionFilter;
import org.openedit.util.strainer.FilterReader;

public class TestbenchPermissionModule extends BaseTestingModule {
	private static final Log log = LogFactory
	.getLog(TestbenchPermissionModule.class);

	/**
	 * A profile with ignorerules always passes. Otherwise the check fails only when rule is "ever"
	 * and the user's tests on this plan outnumber maxattempts: with maxattempts 3, three recorded
	 * tests pass and a fourth fails. Any other rule, or none, passes.
	 */
	public boolean checkExceededMaximumAttempts(WebPageRequest inReq)
	{
		if( inReq.getUserProfile().hasPermission("ignorerules"))
		{
			return true;
		}
		TestBench tb = getTestBench(inReq);
		TestSearcher searcher = tb.getTestSearcher();
		String testid = inReq.findValue("testplan");
		String maxattemps = inReq.findValue("maxattempts");
		String rule = inReq.findValue("rule"); 
		if( "daily".equals(rule))
		{
			
		}
		if( "ever".equals(rule))
		{
			// With rule "ever", maxattempts must be an integer string, or parseInt throws
			// NumberFormatException.
			int max = Integer.parseInt(maxattemps);
			User user = inReq.getUser();
			// Every test record for this plan and user counts, whatever its score.
			HitTracker hits = searcher.query().match("plan", testid).match("user", user.getId()).search();
			
			if( hits.size() > max)
			{
				// On failure the configured description becomes the page message for the caller to
				// show.
				inReq.putPageValue("message", inReq.findValue("description"));
				return false;
			}
			return true;
		}
		
		return true;
	}

	/**
	 * Checks run in order: ignorerules passes, no user fails, and a missing testplan or minscore
	 * passes, so a filter without them never blocks. Presentation plans are judged by LRS
	 * statements and then progress; all other plans are judged by the user's recorded test score.
	 */
	public boolean checkMinimumScore(WebPageRequest inReq) {
		
		if( inReq.getUserProfile().hasPermission("ignorerules"))
		{
			log.info("Skipping checks");
			return true;
		}
		TestBench tb = getTestBench(inReq);
		TestSearcher searcher = tb.getTestSearcher();
		String testid = inReq.findValue("testplan");
		String minscore = inReq.findValue("minscore");
		User user = inReq.getUser();
		if (user == null) {
			return false;
		}
		if (testid == null )
		{
			return true;
		}
		if (minscore == null )
		{
			return true;
		}
		// Double.valueOf throws on a non-numeric minscore. The value is compared against
		// percentages, so 80 means 80 percent.
		double minimum = Double.valueOf( minscore);
		
		// am I dealing with a presentation
		TestPlan plan = tb.getTestPlan(testid);
		String testmode = plan.get("testmode");
		log.info("Test mode was: " + testmode);
		// Any passed or completed statement counts before the percentage is looked at. Both the
		// full verb URI and the bare word are tried, in the LRS activities by activity URI and
		// then by testplan. Every hit returns true, so the order only changes how
		// many queries run.
		if( "presentation".equals(testmode))
		{
			
			String classid = inReq.findValue("classid");
			Searcher activities = tb.getSearcher("lrsactivities");
			
			String courseid = inReq.findValue("courseid");
			// The activity URI is built from the class, course and plan ids. The testplan-field
			// queries below also catch statements that were stored without this URI.
			String uri = tb.getTinCan().getActivityUri(classid, courseid, testid);
			String tincanverb = "http://adlnet.gov/expapi/verbs/passed";
	
			Data statement = activities.query()
					.exact("verbid", tincanverb).exact("activity", uri)
							.exact("userid", user.getId()).searchOne();
			if (statement != null) {
				return true;
			}
			statement = activities.query()
					.exact("verbid", tincanverb).exact("testplan", testid)
							.exact("userid", user.getId()).searchOne();
			if (statement != null) {
				return true;
			}
			
			tincanverb = "http://adlnet.gov/expapi/verbs/completed";
			statement = activities.query()
					.exact("verbid", tincanverb).exact("activity", uri)
							.exact("userid", user.getId()).searchOne();
			if (statement != null) {
				return true;
			}
			statement = activities.query()
					.exact("verbid", tincanverb).exact("testplan", testid)
							.exact("userid", user.getId()).searchOne();
			if (statement != null) {
				return true;
			}
			tincanverb = "passed";
			statement = activities.query()
					.exact("verbid", tincanverb).exact("activity", uri)
							.exact("userid", user.getId()).searchOne();
			if (statement != null) {
				return true;
			}
			statement = activities.query()
					.exact("verbid", tincanverb).exact("testplan", testid)
							.exact("userid", user.getId()).searchOne();
			if (statement != null) {
				return true;
			}
			tincanverb = "completed";
			statement = activities.query()
					.exact("verbid", tincanverb).exact("activity", uri)
							.exact("userid", user.getId()).searchOne();
			if (statement != null) {
				return true;
			}
			statement = activities.query()
					.exact("verbid", tincanverb).exact("testplan", testid)
							.exact("userid", user.getId()).searchOne();
			if (statement != null) {
				return true;
			}
			log.info("Checking presentation completion");
			// Progress is the last resort: with minscore 80, progress "85" passes, "79.5" fails,
			// and no progress string at all fails.
			String percent = tb.getTinCan().getProgress(user.getId(), null, null, testid);
			if( percent != null)
			{
				double currentpercent = Double.parseDouble(percent);
				if (currentpercent >= minimum) {
					return true;
				}
				else {
					return false;
				}
			}
			log.info("Couldn't find percentage, returning fALSE");
			return false;
		}		
			// Only the single hit returned after sorting on percentageDown is scored. A user with
			// no test on this plan fails.
			Data test = searcher.query()
					.match("user", user.getId()).match("plan", testid)
							.sort("percentageDown").searchOne();
			if( test == null)
			{
				return false;
			}
			
	
			// Best score must be above or equal to the minimum
			Test readtest = (Test) searcher.searchById(test.getId());
			if (readtest != null) {
				double bestscore = readtest.getPercentageScore();
				if (bestscore < minimum) {
					inReq.putPageValue("message", inReq.findValue("description"));
					return false;
				} else {
					return true;
				}
			}
			return false;
		
	}

	
	/**
	 * Passes only when targetbenchmode is given and equals the bench's current mode exactly, case
	 * included.
	 */
	public boolean checkBenchMode(WebPageRequest inReq) {
		TestBench tb = getTestBench(inReq);
		String benchmode = inReq.findValue("targetbenchmode");
		if( benchmode != null)
		{
			return benchmode.equals(tb.getMode());
		}
			return false;
	}
	
	/**
	 * Makes the same mode comparison as checkBenchMode and writes no permissions.
	 */
	public boolean setDefaultPermissions(WebPageRequest inReq) {
		TestBench tb = getTestBench(inReq);
		String benchmode = inReq.findValue("targetbenchmode");
		if (benchmode != null) {
			return benchmode.equals(tb.getMode());
		}
		return false;
	}
	
	/**
	 * Without a percentage nothing is written. When makedefault is true, permissions go on the
	 * shared course folder; otherwise they go on the copy of that folder under this class. The
	 * group's course order decides which course counts as the previous one.
	 */
	public void resetPermissions(WebPageRequest inReq) {
	TestBench tb = getTestBench(inReq);
	String groupid = inReq.findValue("groupid");
	String percentage = inReq.findValue("percentage");
	boolean makedefault = Boolean.parseBoolean( inReq.findValue("makedefault"));

	if( percentage == null)
	{
		return;
	}
	PageManager pm = tb.getPageManager();
	LearningGroup targetgroup = tb.getLearningGroup(groupid);
	pm.getPage("/"+tb.getApplicationId()+"/classes/" + groupid+"/");

	// Both values carry over between iterations, and mostrecent is not reset per course. The first
	// plan of a course is therefore chained to the last plan of the course before it.
	Course previous = null;
	TestPlan mostrecent = null;
	for (Iterator iterator = targetgroup.getCourses().iterator(); iterator.hasNext();) { 
		CourseEntry entry = (CourseEntry) iterator.next();
		Course course = entry.getCourse();

		Page coursepermission = null;
		if( makedefault)
		{
			coursepermission = pm.getPage("/" +tb.getApplicationId()+"/courses/"+ course.getId()+"/");
		}
		else {
			coursepermission = pm.getPage("/" +tb.getApplicationId()+"/classes/" + groupid + "/courses/" + course.getId()+"/");
		}
		// course itself		
		if (course.getTestPlans().size() > 0) {
		// "pass" requires the minimum score on the course's last test plan; with plans A, B and C,
		// the filter checks C.
		Permission pass = loadOrCreatePermission(
				coursepermission.getPageSettings(), coursepermission.getPath(),"pass");
		ActionFilter filter = new ActionFilter(
				"TestbenchPermissionModule.checkMinimumScore", tb.getModuleManager());
		filter.setProperty("conditiontype", "score");
		filter.setProperty("minscore", percentage);
		TestPlan lastitem = (TestPlan) course.getTestPlans().get(course.getTestPlans().size()-1);
		filter.setProperty("testplan", lastitem.getId());		
		pass.setRootFilter(filter);
		savePermission(pass);
		}
		// previous course
		if (previous != null && previous.getTestPlans().size() > 0) {
		// "start" requires passing the last plan of the preceding course. The first course gets
		// none, and so does a course that follows a course without plans.
		Permission start = loadOrCreatePermission(
				coursepermission.getPageSettings(), coursepermission.getPath(),"start");
		ActionFilter startfilter = new ActionFilter(
				"TestbenchPermissionModule.checkMinimumScore", tb.getModuleManager());
		startfilter.setProperty("conditiontype", "score");
		startfilter.setProperty("minscore", percentage);
		TestPlan previouslast = (TestPlan) previous.getTestPlans().get(previous.getTestPlans().size()-1);
		startfilter.setProperty("testplan", previouslast.getId());		
		start.setRootFilter(startfilter);
		savePermission(start); }

		// course contents
		for (Iterator iterator2 = course.getTestPlans().iterator(); iterator2
				.hasNext();) {
			TestPlan plan = (TestPlan) iterator2.next();
			// Each plan gets pass-<plan id>, tied to its own score. From the second plan overall
			// onward, it also gets viewplan-<plan id>, tied to the score on the plan just before
			// it.
			Permission passexam = loadOrCreatePermission(
					coursepermission.getPageSettings(), coursepermission.getPath(),"pass-"+plan.getId());
			ActionFilter passfilter = new ActionFilter(
					"TestbenchPermissionModule.checkMinimumScore", tb.getModuleManager());
			passfilter.setProperty("conditiontype", "score");
			passfilter.setProperty("minscore", percentage);
			passfilter.setProperty("testplan", plan.getId());
			passexam.setRootFilter(passfilter);
			savePermission(passexam);
			if (mostrecent != null) {
				Permission start = loadOrCreatePermission(
						coursepermission.getPageSettings(), coursepermission.getPath(),"viewplan-"+plan.getId());
				ActionFilter startfilter = new ActionFilter(
						"TestbenchPermissionModule.checkMinimumScore", tb.getModuleManager());
				startfilter.setProperty("conditiontype", "score");
				startfilter.setProperty("minscore", percentage);
				startfilter.setProperty("testplan", mostrecent.getId());
				start.setRootFilter(startfilter);
				savePermission(start);
			}

			mostrecent = plan;
		}
		previous = course;
	}

}

/**
 * The found permission is reused only when it already belongs to this path. Otherwise a new
 * permission with this name and path is built, copying any root filter through the filterReader
 * bean under the new name. Every caller in resetPermissions then replaces that filter.
 */
private Permission loadOrCreatePermission(PageSettings inSettings,
		String path, String inName) {
	Permission permission = inSettings.getPermission(inName, true);
	if (permission == null || !permission.getPath().equals(path)) {
		Permission per = new Permission();
		per.setName(inName);
		
		if (permission != null
				&& permission.getRootFilter() != null) {
			FilterReader reader = (FilterReader) getModuleManager()
					.getBean("filterReader");
			per
					.setRootFilter(permission.getRootFilter()
							.copy(reader, inName));
		}
		per.setPath(path);
		permission = per;
	}
	return permission;
}
	
	/**
	 * Loads the page at the permission's own path, adds the permission to that page's settings and
	 * saves them. It then clears the page manager cache so that later lookups see the new
	 * settings.
	 */
	protected void savePermission(Permission permission) 
	throws OpenEditException
	{
	String path = permission.getPath();
	Page page = getPageManager().getPage(path, true);
	page.getPageSettings().addPermission(permission);
	getPageManager().saveSettings(page);
	getPageManager().clearCache();
	}
		
	
	/**
	 * A missing verb or user fails. A statement counts if it matches the activity URI or, failing that,
	 * the testplan field.
	 */
	public boolean checkStatement(WebPageRequest inReq) {
		// Makes the same two lookups that checkMinimumScore makes for each presentation verb, but
		// for one verb given by the caller and with no progress fallback.
		TestBench tb = getTestBench(inReq);
		Searcher searcher = tb.getSearcher("lrsactivities");
		String testid = inReq.findValue("testplan");
		String tincanverb = inReq.findValue("tincanverb");
		String classid = inReq.findValue("classid");
		String courseid = inReq.findValue("courseid");
		String uri = tb.getTinCan().getActivityUri(classid, courseid, testid);
		User user = inReq.getUser();
		if (tincanverb == null || user == null) {
			return false;
		}
		
		Data statement = searcher
				.query().exact("verbid", tincanverb).exact("activity", uri)
						.exact("userid", user.getId()).searchOne();
		if (statement != null) {
			return true;
		}
		statement = searcher
				.query().exact("verbid", tincanverb).exact("testplan", testid)
						.exact("userid", user.getId()).searchOne();
		if (statement != null) {
			return true;
		}
		return false;

	}

}
