/*
 * Request actions for courses, built around loadModule, which looks up the course named by the
 * "courseid" value and publishes it as page values. Several other actions call it, either directly
 * or through loadCourse. The check methods return booleans for access, for the date window and for
 * availability. The remaining actions create a missing course folder, list course resources and
 * all courses, and log an access event. They also unpack an uploaded presentation zip and turn a
 * text list into new test plans.
 */
package org.cytazo.testbench.modules;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.entermediadb.asset.upload.FileUpload;
import org.entermediadb.asset.upload.UploadRequest;
import org.cytazo.testbench.Course;
import org.cytazo.testbench.TestBench;
import org.cytazo.testbench.TestPlan;
import org.cytazo.testbench.course.CourseSearcher;
import org.openedit.Data;
import org.openedit.WebPageRequest;
import org.openedit.data.Searcher;
import org.openedit.data.SearcherManager;
import org.openedit.hittracker.HitTracker;
import org.openedit.hittracker.SearchQuery;
import org.openedit.page.Page;
import org.openedit.profile.UserProfile;
import org.openedit.users.Group;
import org.openedit.users.User;
import org.openedit.util.ZipUtil;

public class CourseModule extends BaseTestingModule
{
	/**
	 * Injected manager used by loadModule, loadAvailableCourses and checkCourseAccess; other
	 * methods reach searchers through the bench instead.
	 */
	protected SearcherManager fieldSearcherManager;

	@Override
	public SearcherManager getSearcherManager()
	{
		return fieldSearcherManager;
	}

	public void setSearcherManager(SearcherManager inSearcherManager)
	{
		fieldSearcherManager = inSearcherManager;
	}

	public void checkCourseFolder(WebPageRequest inReq)
	{
		TestBench bench = getTestBench(inReq);
		String courseid = inReq.getRequestParameter("courseid");
		if (courseid == null)
		{
			// Without a courseid parameter the id is cut from the page path, e.g. app "lms" and
			// path "/lms/courses/c12/index.html": the root "/lms/courses/" is removed to give
			// "c12/index.html", then everything from the last slash goes, leaving "c12".
			String path = inReq.getPath();
			String root = "/" + bench.getApplicationId() + "/courses/";
			path = path.substring(root.length(), path.length());
			path = path.substring(0, path.lastIndexOf("/"));
			courseid = path;
		}
		Page coursefolder = getPageManager().getPage("/" + bench.getApplicationId() + "/courses/" + courseid + "/");
		inReq.findValue("redirect");
		// When the folder is missing it is created and the same path is requested again, so the
		// page is served against the new folder.
		if (!coursefolder.exists())
		{
			bench.getCourseSearcher().addCourseFolder(bench, courseid, false);
			inReq.redirect(inReq.getPath());
		}
	}

	/**
	 * Publishes as "resources" the moduleassets records whose course field equals the loaded
	 * course's id.
	 */
	public HitTracker loadCourseAssets(WebPageRequest inReq)
	{
		TestBench bench = getTestBench(inReq);
		Course course = loadCourse(inReq);
		Searcher searcher = bench.getSearcherManager().getSearcher(bench.getCatalogId(), "moduleassets");
		SearchQuery q = searcher.createSearchQuery();
		q.addMatches("course", course.getId());
		HitTracker hits = searcher.search(q);
		inReq.putPageValue("resources", hits);
		return hits;
	}

	/**
	 * @deprecated use loadModule() instead
	 */
	@Deprecated
	public Course loadCourse(WebPageRequest inReq)
	{
		return loadModule(inReq);
	}

	@Override
	public Course loadModule(WebPageRequest inReq)
	{
		TestBench bench = getTestBench(inReq);

		// findValue lets the id come from a request parameter or a page setting.
		String courseid = inReq.findValue("courseid");

		CourseSearcher searcher = (CourseSearcher) getSearcherManager().getSearcher(bench.getCatalogId(), "course");
		Course course = searcher.loadCourse(courseid);
		
		inReq.putPageValue("course", course);

		// A configured coursehome wins; otherwise it defaults to "/courses/" plus the id, e.g.
		// "/courses/c12".
		String coursehome = inReq.findValue("coursehome");
		if (coursehome != null)
		{
			inReq.putPageValue("coursehome", coursehome);
		}
		else
		{
			inReq.putPageValue("coursehome", "/courses/" + courseid);
		}
		inReq.putPageValue("data", course);
		return course;
	}

	/**
	 * Fires an "accessed" learning event for the course, passing the course id and the classid
	 * value (which may be null) as learningGroup.
	 */
	public void trackOpenModule(WebPageRequest inReq)
	{
		TestBench bench = getTestBench(inReq);
		Course course = loadModule(inReq);
		String courseid = course.getId();
		String classid = inReq.findValue("classid");
		HashMap map = new HashMap();
		map.put("course", courseid);
		map.put("learningGroup", classid);
		bench.fireLearningEvent(inReq, inReq.getUser(), "accessed", course, "course", map);
	}

	
		/**
		 * Checks run in order: the profile's managelms flag, then a Boolean canmanagelms page
		 * value, then a logged-in user and an existing course. Only after those does it test group
		 * membership or the testing.admin permission.
		 */
		public boolean checkCourseAccess(WebPageRequest inReq)
	{
		TestBench bench = getTestBench(inReq);
		UserProfile profile = inReq.getUserProfile();
		if(profile.getBoolean("managelms")){
			return true;
		}
		if(inReq.getPageValue("canmanagelms") instanceof Boolean){
			if((Boolean)inReq.getPageValue("canmanagelms")){
					return true;
			}	
		}
		String courseid = inReq.findValue("courseid");
		User user = inReq.getUser();
		if (user == null)
		{
			return false;
		}

		Group courseGroup = bench.getUserManager().getGroup(courseid);
		Course course = loadCourse(inReq);
		if (course == null)
		{
			return false;
		}
		// A course without a user group of the same id gets one, named after the course, and it is
		// saved through the group searcher before the membership test.
		if (courseGroup == null)
		{
			courseGroup = bench.getUserManager().createGroup(courseid, course.getName());
			getSearcherManager().getSearcher(bench.getCatalogId(), "group").saveData(courseGroup, null);
		}
		boolean allowedgroup = false;
		
		List<Group> groups = course.getGroups();
		// Membership in any group listed on the course is enough; the loop does not stop at the
		// first match.
		for(Group group : groups)
		{
			if(user.isInGroup(group)){
				//user is in listed group, allowed
				allowedgroup =true;
			}
		}
		
		return user.isInGroup(courseGroup) || allowedgroup ||user.hasPermission("testing.admin");
	}

	/**
	 * Rejects only when now is after a set end date or before a set start date; null dates leave
	 * that side open.
	 */
	public boolean checkCourseDates(WebPageRequest inReq)
	{
		Date now = new Date();

		inReq.findValue("courseid");
		Course course = loadCourse(inReq);
		if (course == null)
		{
			// A missing course passes this check, as it does in checkAvailability.
			return true;
		}
		Date end = course.getEndDate();
		if (end != null)
		{
			if (now.after(end))
			{
				return false;
			}
		}
		Date start = course.getStartDate();
		if (start != null)
		{
			if (now.before(start))
			{
				return false;
			}
		}
		return true;
	}

	public boolean checkAvailability(WebPageRequest inReq)
	{
		Course course = loadCourse(inReq);
		if (course == null)
		{
			return true;
		}
		return course.isAvailable();
	}

	public HitTracker loadAvailableCourses(WebPageRequest inReq)
	{
		TestBench bench = getTestBench(inReq);
		CourseSearcher searcher = (CourseSearcher) getSearcherManager().getSearcher(bench.getCatalogId(), "course");
		HitTracker hits = searcher.getAllHits();
		inReq.putPageValue("courses", hits);
		return hits;
	}

	
	public Data createNewData()
	{
		return new Course();
	}

	/**
	 * Saves the uploaded file as content.zip in the course's presentation folder and unzips it
	 * into that same folder.
	 */
	public void attachHtml(WebPageRequest inReq) throws Exception
	{
		TestBench bench = getTestBench(inReq);
		FileUpload command = (FileUpload) bench.getSearcherManager().getModuleManager().getBean("fileUpload");

		UploadRequest properties = command.parseArguments(inReq);
		String courseid = inReq.getRequestParameter("courseid");
		String pathroot = "/" + bench.getApplicationId() + "/courses/" + courseid + "/presentation/content.zip";
		Page page = getPageManager().getPage(pathroot);
		String path = page.getContentItem().getAbsolutePath();
		String unziproot = getPageManager().getPage(page.getParentPath()).getContentItem().getAbsolutePath();
		String coursesroot = getPageManager().getPage("/" + bench.getApplicationId() + "/courses/").getContentItem().getAbsolutePath();
		// Both the zip path and the unzip folder must resolve inside the courses root; otherwise
		// nothing is saved and the method returns quietly.
		if (!isInsideFolder(coursesroot, path) || !isInsideFolder(coursesroot, unziproot))
		{
			return;
		}
		properties.saveFileAs(properties.getFirstItem(), pathroot, inReq.getUser());
		ZipUtil util = new ZipUtil();
		String zippath = properties.getFirstItem().getSavedPage().getContentItem().getAbsolutePath();
		util.unzip(zippath, unziproot);

	}

	/**
	 * Compares canonical paths, so ".." segments and links are resolved first. Appending the
	 * separator keeps "/data/courses2/x" from matching base "/data/courses".
	 */
	private boolean isInsideFolder(String inBase, String inPath) throws Exception
	{
		String base = new File(inBase).getCanonicalPath();
		String target = new File(inPath).getCanonicalPath();
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		return target.startsWith(prefix);
	}

	public void createActivities(WebPageRequest inReq)
	{
		TestBench bench = getTestBench(inReq);

		String modulelist = inReq.getRequestParameter("activitylist");
		// Lines split on LF or CRLF, so "Quiz\r\nLab" gives two plans. Blank lines in the middle
		// become plans with an empty name, while trailing blank lines are dropped by split.
		String[] lines = modulelist.split("\\r?\\n");
		loadLearningGroup(inReq);
		// Each plan is created, saved and then attached to this course, with caches cleared after
		// every one so the next step sees the change.
		Course course = loadModule( inReq);
		for (String name : lines)
		{
			//create test-plan, add to course
			//set up as course plan

			TestPlan plan = (TestPlan) bench.getSearcher("testplan").createNewData();
			plan.setName(name);
			bench.getSearcher("testplan").saveData(plan);
			//create new plan
			//add to course
			bench.addPlanToCourse(course, plan);
			bench.clearCaches();
		}

	}
	
	
}
