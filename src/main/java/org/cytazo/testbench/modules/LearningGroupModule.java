/*
 * Serves web requests about learning groups (classes): loading a group from request parameters,
 * deciding access, listing a user's groups, students and test plans, changing membership,
 * recording attendance sessions, staging bulk class creation, emailing students and routing a
 * launch to the group's page. Most handlers first get the TestBench for the request and resolve
 * the group through loadCourse, which also publishes it as page value "lg". Results go back to the
 * page through putPageValue. State shared between requests lives in the media archive cache:
 * addBulkClasses stages drafts that loadBulkSave reads and finalizeBulkSave saves or discards, and
 * loadStudentList caches a sorted profile list for each group.
 */
package org.cytazo.testbench.modules;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.entermediadb.asset.Asset;
import org.entermediadb.asset.Category;
import org.entermediadb.asset.MediaArchive;
import org.entermediadb.asset.upload.FileUpload;
import org.entermediadb.asset.upload.FileUploadItem;
import org.entermediadb.asset.upload.UploadRequest;
import org.cytazo.testbench.Course;
import org.cytazo.testbench.TestBench;
import org.cytazo.testbench.TestPlan;
import org.cytazo.testbench.learninggroup.CourseEntry;
import org.cytazo.testbench.learninggroup.LearningGroup;
import org.cytazo.testbench.learninggroup.LearningGroupSearcher;
import org.cytazo.testbench.util.DataComparitor;
import org.taldevex.twilio.TwilioManager;
import org.openedit.Data;
import org.openedit.WebPageRequest;
import org.openedit.data.Searcher;
import org.openedit.hittracker.HitTracker;
import org.openedit.page.Page;
import org.openedit.profile.UserProfile;
import org.openedit.repository.ContentItem;
import org.openedit.store.Product;
import org.openedit.store.Store;
import org.openedit.users.User;
import org.openedit.util.DateStorageUtil;
import org.openedit.util.Replacer;

/**
 * Each public method takes the current WebPageRequest and reads its inputs from request
 * parameters, page values or the session, so callers control behaviour through the names used
 * below.
 */
public class LearningGroupModule extends BaseTestingModule
{
	private static final Log log = LogFactory.getLog(LearningGroupModule.class);

	/**
	 * Looks for the group id under "classid", then "lg", then "lgid", and the first non-null value
	 * wins. The result is stored as page value "lg" even when no group was found, and most
	 * handlers here depend on this lookup.
	 */
	@Deprecated
	public LearningGroup loadCourse(WebPageRequest inReq)
	{
		TestBench bench = getTestBench(inReq);
		
		String courseid = inReq.findValue("classid");
		if( courseid == null)
		{
			courseid = inReq.findValue("lg");
		}

		if( courseid == null)
		{
			courseid = inReq.findValue("lgid");
		}
		
		LearningGroupSearcher searcher = (LearningGroupSearcher)getSearcherManager().getSearcher(bench.getCatalogId(), "learningGroup");
		
		LearningGroup course = searcher.loadLearningGroup(courseid);
		inReq.putPageValue("lg", course);
		return course;
	}

	/**
	 * Needs a resolvable group, because its id is read without a null check. It fires a "launched"
	 * learning event for the current user, passing the group id in the event map under
	 * "learningGroup".
	 */
	public void trackAccessClass( WebPageRequest inReq )
	{
		TestBench bench = getTestBench(inReq);
		LearningGroup course = loadCourse(inReq);
		HashMap map = new HashMap();
		map.put("learningGroup", course.getId() );
		bench.fireLearningEvent(inReq, inReq.getUser(), "launched", course, "learningGroup", map );

	}

	/**
	 * Anonymous requests return before anything else, with no redirect. A signed-in user is
	 * enrolled as "student" only when the product named by productid exists, costs zero, and lists
	 * this group's id in its "classlist" values. For example, a free product with classlist [g1,
	 * g2] enrols the user in g1. The launch redirect happens whether or not enrolment took place.
	 */
	public void handleFreeRegistration( WebPageRequest inReq) throws Exception
	{
		if(inReq.getUser() == null )
		{
			return;
		}
		TestBench bench = getTestBench(inReq);
		Store store = getStore(inReq);
		//See if the product is free
		LearningGroup course = loadCourse(inReq);
		
		if( course == null )
		{
			log.info("no course for product, nothing to do");
			return;
		}
		
		String productid = inReq.findValue("productid");
		Product product = store.getProduct(productid);
		if( product != null && product.getYourPrice().isZero() )
		{
			log.info("Free product, allowing sign up");
			
			Collection<String> values = product.getValues("classlist");
			if( values.contains(course.getId()) )
			{
				bench.addUserToClass(inReq.getUserName(), course.getId(), "student");
			}
			else
			{
				log.info("Class list not set");
			}
		}
		// Copies the resolved id into "classid" so that launchGroup sees the same group, even when
		// it was first found through "lg" or "lgid".
		inReq.setRequestParameter("classid", course.getId());
		launchGroup(inReq);
	}

	/**
	 * Checks run from cheapest to most costly: a "tradebooth" delivery type or public registration
	 * admits anyone, a missing user is refused, and then a managelms profile flag, a true
	 * "canmanagelms" page value, or enrolment in the group each grant access.
	 */
	public boolean checkAccess(WebPageRequest inReq)
	{
		LearningGroup courseGroup = loadCourse(inReq);
		if( courseGroup == null )
		{
			return false;
		}
		if( "tradebooth".equals( courseGroup.get("deliverytype") ) )
		{
			return true;
		}
		if( courseGroup.getBoolean("allowpublicregistration") ) 
		{
			return true; //Dont need to be registered
		}
		User user = inReq.getUser();
		if( user == null )
		{
			return false;
		}
		UserProfile profile = inReq.getUserProfile();
		if( profile.getBoolean("managelms")) 
		{
			return true;
		}
		//check the page
		Object pageValue = inReq.getPageValue("canmanagelms");
		// The instanceof test means only a real Boolean true grants access. A string such as
		// "true" placed in the page is ignored.
		if( pageValue != null && pageValue instanceof Boolean )
		{
			if( (Boolean)pageValue )
			{
				return true;
			}
		}
		//If the student is in this grouping then they are allowed
		List courses = loadCoursesForCurrentUser(inReq);
		// Membership is decided by comparing group ids. This call also overwrites the "classes"
		// page value with the user's groups sorted by name.
		for( Iterator iterator = courses.iterator(); iterator.hasNext(); ) 
		{
			Data group = (Data) iterator.next();
			String name = group.getId();
			if( name.equals( courseGroup.getId() ) )
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Grants access to a single course instead of a whole group. After the manager checks, the
	 * user needs at least one enrolled group whose course list contains the course named by
	 * "courseid".
	 */
	public boolean checkCourseAccess( WebPageRequest inReq)
	{
		TestBench bench = getTestBench(inReq);		
		if( inReq.getUser() == null)
		{
			return false;
		}
		UserProfile profile = inReq.getUserProfile();
		if( profile != null)
		{
			if( profile.getBoolean("managelms"))
			{
				return true;
			}
		}
		
		//check the page
		Object pageValue = inReq.getPageValue("canmanagelms");
		if( pageValue != null && pageValue instanceof Boolean )
		{
			if( (Boolean)pageValue )
			{
				return true;
			}
		}
		
		String courseid = inReq.findValue("courseid");
		inReq.findValue("coursehome");

		Course course = bench.getCourse(courseid);

		List hits = loadCoursesForCurrentUser(inReq);
		for (Iterator iterator = hits.iterator(); iterator.hasNext();)
		{
			// The cast holds because loadCoursesForCurrentUser only ever adds LearningGroup
			// objects to its list.
			LearningGroup lg = (LearningGroup) iterator.next();
			if( lg.containsCourse(course) )
			{
				return true;
			}
		}
		return false;
	}


	/**
	 * Returns false when no group resolves. Otherwise it leaves the decision to the bench, passing
	 * the current user and the group id.
	 */
	public boolean checkInstructor(WebPageRequest inReq)
	{
		TestBench bench = getTestBench(inReq);
		LearningGroup courseGroup = loadCourse(inReq);
		if( courseGroup == null )
		{
			return false;
		}
		User user = inReq.getUser();
		return bench.checkInstructor(user, courseGroup.getId());
	}

	
	/**
	 * The user comes from the "id" parameter, falling back to the signed-in user, and the method
	 * returns null when neither exists. Enrolment rows are mapped to groups, duplicates are
	 * dropped, and pinned groups are inserted at the front. The list is then sorted on "ordering".
	 * Collections.sort is stable, so groups that compare equal keep that pinned-first order.
	 */
	public List loadCoursesForUser( WebPageRequest inReq)
	{

		TestBench bench = getTestBench(inReq);
		Searcher classlist = bench.getSearcherManager().getSearcher(bench.getCatalogId(), "studentclasses");
		String userName = inReq.getRequestParameter("id");
		if( userName == null)
		{
			userName = inReq.getUserName();
		}
		if( userName == null )
		{
			return null;
		}
		
		HitTracker hits = classlist.query().match("userprofile", userName).sort("learningGroup").sort("pinned").sort("startdateDown").search(inReq);
		ArrayList finallist = new ArrayList();
		for (Iterator iterator = hits.iterator(); iterator.hasNext();)
		{
			Data data = (Data) iterator.next();
			String id = data.get( "learninggroup" );
			LearningGroup grp = bench.getLearningGroup(id);
			if( grp != null )
			{
				// A user can hold several enrolment rows for the same group. The contains check
				// keeps one entry per group, using LearningGroup equality.
				if( !finallist.contains(grp))
				{
					if( grp.getBoolean("pinned"))
					{
						finallist.add(0,grp);
					}
					else
					{
						finallist.add(grp);
					}
					
				}
			}
		}
		DataComparitor comp = new DataComparitor();
		comp.setToSort("ordering");
		Collections.sort(finallist,comp);
		
		inReq.putPageValue("classes",finallist);
		return finallist;

	}

	/**
	 * Always uses the signed-in user. The list is sorted by "name" and published under the same
	 * "classes" key as loadCoursesForUser, so whichever runs last decides what the page sees.
	 */
	public List loadCoursesForCurrentUser( WebPageRequest inReq)
	{
		TestBench bench = getTestBench(inReq);
		Searcher classlist = bench.getSearcherManager().getSearcher(bench.getCatalogId(), "studentclasses");
		String userName = null;
		if( userName == null)
		{
			userName = inReq.getUserName();
		}
		
		HitTracker hits = classlist.query().match("userprofile", userName).sort("learningGroup").search(inReq);
		ArrayList finallist = new ArrayList();
		for (Iterator iterator = hits.iterator(); iterator.hasNext();)
		{
			Data data = (Data) iterator.next();
			String id = data.get( "learninggroup" );
			LearningGroup grp = bench.getLearningGroup(id);
			if( grp != null )
			{
				if( !finallist.contains(grp))
				{
					finallist.add(grp);
				}
			}
		}
		DataComparitor comp = new DataComparitor();
		comp.setToSort("name");
		Collections.sort(finallist,comp);
		inReq.putPageValue("classes",finallist);
		return finallist;
	}

	/**
	 * Walks every enrolment row of the signed-in user, then each course entry of that group, then
	 * each test plan of that course. A plan reached more than once is listed once, and its entry
	 * keeps the first group and course met. For example, if plan P sits in course A of groups G1
	 * and G2 and G1's row comes first, the single entry points to G1. The raw enrolment hits are
	 * returned, not the plans.
	 */
	public HitTracker loadTests( WebPageRequest inReq)
	{

		TestBench bench = getTestBench(inReq);
		Searcher classlist = bench.getSearcherManager().getSearcher(bench.getCatalogId(), "studentclasses");
		
		HitTracker hits = classlist.query().match("userprofile", inReq.getUserName()).search(inReq);
		ArrayList tests = new ArrayList();
		ArrayList entries = new ArrayList();
		
		for (Iterator iterator = hits.iterator(); iterator.hasNext();)
		{
			Data row = (Data) iterator.next();
			String lgid = row.get( "learninggroup" );
			LearningGroup g = bench.getLearningGroup(lgid);
			if( g != null )
			{
				for( Iterator iterator2 = g.getCourses().iterator(); iterator2.hasNext(); )
				{
					CourseEntry c = (CourseEntry) iterator2.next();
					for (Iterator iterator3 = c.getCourse().getTestPlans().iterator(); iterator3.hasNext();)
					{
						HashMap<String,Object> testentry = new HashMap();
						TestPlan p = (TestPlan) iterator3.next();
						if( !tests.contains(p))
						{
							tests.add(p);
							testentry.put("testplan", p);
							testentry.put("lg", g);
							testentry.put("course", c);
							entries.add(testentry);
						}
					}
				}
			}
		}
		inReq.putPageValue("plans", tests);
		inReq.putPageValue("entries", entries);
		return hits;
	}

	
	/**
	 * Without a "classid" parameter, the id is cut from the request path. With application "lms"
	 * and path "/lms/classes/abc/index.html", the root "/lms/classes/" is 13 characters long,
	 * which leaves "abc/index.html", and cutting at the last slash gives "abc". The path must
	 * start with that root and contain a further slash, or substring throws.
	 */
	public void checkClassFolder( WebPageRequest inReq)
	{
		TestBench bench = getTestBench(inReq);
		String courseid = inReq.getRequestParameter("classid");
		if(courseid == null)
		{
			String path = inReq.getPath();
			String root = "/" + bench.getApplicationId() + "/classes/"; 
			path = path.substring( root.length(), path.length() );
			path = path.substring( 0,  path.lastIndexOf("/"));
			courseid = path;
		}
		
		Page coursefolder = getPageManager().getPage("/" + bench.getApplicationId() + "/classes/" + courseid + "/");
		inReq.findValue("redirect");
		// When the class folder is missing, the stored group is passed to addLearningGroup with
		// false. The request then redirects to its own path so the page is fetched again.
		if( !coursefolder.exists() )
		{
			LearningGroup group = (LearningGroup)bench.getLearningGroupSearcher().searchById(courseid);
			if( group != null)
			{
				bench.getLearningGroupSearcher().addLearningGroup(group, false);
			}
			inReq.redirect(inReq.getPath());
		}
	}
	

	/**
	 * Returns every enrolment row of the group, whatever the role, so it includes instructors. It
	 * needs a resolvable group.
	 */
	public HitTracker loadClassList( WebPageRequest inReq)
	{
		LearningGroup grp = loadCourse( inReq );

		TestBench bench = getTestBench(inReq);
		return bench.getSearcher("studentclasses").query().match("learninggroup", grp.getId() ).search(inReq);
	}
	/**
	 * The selection comes from a HitTracker kept in the session under the key given by
	 * "hitssessionid". Each selected hit's id is treated as a user id and enrolled as "student".
	 */
	public void addUsersToClass( WebPageRequest inReq)
	{
		LearningGroup grp = loadCourse( inReq );
		TestBench bench = getTestBench(inReq);
		String hitssessionid = inReq.getRequestParameter("hitssessionid");
		HitTracker hits = (HitTracker)inReq.getSessionValue(hitssessionid);
		bench.getSearcherManager().getSearcher(bench.getCatalogId(), "studentclasses");
		for (Iterator iterator = hits.getSelectedHitracker().iterator(); iterator.hasNext();)
		{
			Data hit = (Data) iterator.next();
			String userid = hit.getId();
			bench.addUserToClass(userid,grp.getId(), "student");
		}

	}
	
	/**
	 * Does nothing when no group resolves. Otherwise it enrols "userid" as a student.
	 */
	public void addUserToClass( WebPageRequest inReq)
	{
		LearningGroup grp = loadCourse( inReq );
		TestBench bench = getTestBench(inReq);
		String userid = inReq.getRequestParameter("userid");
		if( grp == null)
		{
			return;
		}
		bench.addUserToClass(userid,grp.getId(), "student");
	}
	
	/**
	 * Needs a resolvable group, since its id is read without a check.
	 */
	public void removeUserFromClass( WebPageRequest inReq)
	{
		LearningGroup grp = loadCourse(inReq);
		TestBench bench = getTestBench(inReq);
		String userid = inReq.getRequestParameter("userid");
		bench.removeUserFromClass(userid,grp.getId());
	}

	
	
	/**
	 * The enrolment query leaves out the instructor and archived roles, facets on onlinestatus,
	 * and runs on every call. The profile list is built only on a cache miss, under region
	 * catalogId+"studentlist" and key "studentlist"+groupId. So "students" may come from the cache
	 * while "studentlist" is always fresh. The rows, not the profiles, are returned, and
	 * sendEmailToStudents relies on that.
	 */
	public HitTracker loadStudentList( WebPageRequest inReq )
	{
		
		LearningGroup grp = loadCourse(inReq);
		if( grp == null)
		{
			return null;
		}
		TestBench bench = getTestBench(inReq);

		MediaArchive archive = getMediaArchive(inReq);
		ArrayList finallist = (ArrayList)archive.getCacheManager().get(bench.getCatalogId() + "studentlist", "studentlist" + grp.getId());
		
		Searcher classlist = bench.getSearcherManager().getSearcher(bench.getCatalogId(), "studentclasses");
		HitTracker studentlist = classlist.query().match("learninggroup", grp.getId() ).not("grouprole", "instructor").not("grouprole", "archived").facet("onlinestatus").search();
		if(finallist == null)
		{
			finallist = new ArrayList();
			Searcher up = bench.getSearcherManager().getSearcher(bench.getCatalogId(), "userprofile");
			for (Iterator iterator = studentlist.iterator(); iterator.hasNext();)
			{
				Data hit = (Data) iterator.next();
				UserProfile profile = (UserProfile)up.searchById( hit.get( "userprofile" ) );
				if( profile != null)
				{
					//Lookup the user
					User user = profile.getUser();
					profile.setUser(user);
					if( !finallist.contains( profile ))
					{
						finallist.add(profile);
					}
				}
			}
			// Profiles are sorted by firstName before caching, so a cache hit returns the same
			// order.
			DataComparitor comp = new DataComparitor();
			comp.setToSort("firstName");
			Collections.sort(finallist,comp);
			archive.getCacheManager().put(bench.getCatalogId() + "studentlist", "studentlist" + grp.getId(), finallist);
		}
		
		inReq.putPageValue("students",finallist);
		inReq.putPageValue("studentlist",studentlist);
		
		return studentlist;
	}
	

	
	/**
	 * Despite the name, this finds the signed-in user's own enrolment row in the group by an exact
	 * userprofile match. It is null when the user is not enrolled or no group resolves.
	 */
	public Data loadStudentProfile( WebPageRequest inReq )
	{
		
		LearningGroup grp = loadCourse(inReq);
		if( grp == null)
		{
			return null;
		}
		TestBench bench = getTestBench(inReq);
		Searcher classlist = bench.getSearcherManager().getSearcher(bench.getCatalogId(), "studentclasses");
		Data profile = classlist.query().match("learninggroup", grp.getId()).exact("userprofile",inReq.getUserName()).searchOne();
		inReq.putPageValue("studentprofile",profile);
		return profile;
	}

	/**
	 * Builds a dom4j "map" element holding one "document" record for the signed-in user and
	 * publishes it as "xmlmap" for certificate rendering.
	 */
	public void generateCertificateXml( WebPageRequest inReq) 
	{
		LearningGroup course = loadCourse(inReq);
		TestBench bench = getTestBench(inReq);
		
		Element root = DocumentHelper.createElement("map");
		String userid = inReq.getUserName();
		addStudentRecord(bench,course,root, userid);
		inReq.putPageValue("xmlmap", root);
	}
	
	/**
	 * Each value becomes a "property" element whose "name" attribute labels it: name, coursename
	 * and date. The name property is left out when the user id does not resolve. The date is today
	 * in the pattern dd-MMM-yyyy, whose month abbreviation follows the default locale of
	 * SimpleDateFormat.
	 */
	protected void addStudentRecord( TestBench bench, LearningGroup inCourse, Element inRoot, String inUserid )
	{
		Element document = inRoot.addElement( "document" );
		User user = bench.getUserManager().getUser(inUserid);
		if(user != null)
		{
			Element property = document.addElement( "property" );
			property.setText( user.getName() );
			property.addAttribute("name", "name");
		}
		Element coursename = document.addElement( "property" );
		coursename.setText( inCourse.getName() );
		coursename.addAttribute("name", "coursename");
		Element date = document.addElement( "property" );

		Date now = new Date();
		SimpleDateFormat sf = new SimpleDateFormat("dd-MMM-yyyy");
		date.setText( sf.format(now) );
		date.addAttribute("name", "date");
	}
	
	/**
	 * Opens an attendance record for the user given in "user.value", but only when that user
	 * exists. A user keeps at most one "active" record through this path: if one already exists,
	 * nothing changes. The posted fields are applied first, so date, timein and status set
	 * afterwards override them.
	 */
	public void startSession( WebPageRequest inReq )
	{
		loadCourse(inReq);
		
		TestBench bench = getTestBench(inReq);
		String userid = inReq.findValue("user.value");
		if( userid != null)
		{
			Data user = (Data) bench.getSearcher("user").searchById(userid);
			if( user != null)
			{
				Searcher sessions = bench.getSearcher("attendance");
				Data session = sessions.query().exact("user",userid).exact("sessionstatus", "active").searchOne();
				if( session == null)
				{
					session = sessions.createNewData();
					String[] fields = inReq.getRequestParameters("field");
					sessions.updateData(inReq, fields, session);
					session.setValue("date", new Date());
					session.setValue("timein", new Date());
					session.setValue("sessionstatus", "active");
					sessions.saveData(session);
				}
			}
		}
	}

	/**
	 * Closes the attendance record whose id is "sessionid". Posted fields are applied first, and
	 * then timeout is set to now and the status to "complete", so those two values always win.
	 */
	public void endSession( WebPageRequest inReq )
	{
		loadCourse(inReq);
		
		TestBench bench = getTestBench(inReq);
		String sessionid = inReq.findValue("sessionid");
		if( sessionid != null)
		{
				Searcher sessions = bench.getSearcher("attendance");
				Data session = sessions.query().exact("id",sessionid).searchOne();
				if( session != null)
				{
					String[] fields = inReq.getRequestParameters("field");
					sessions.updateData(inReq, fields, session);
					session.setValue("timeout", new Date());
					session.setValue("sessionstatus", "complete");
					sessions.saveData(session);
				}
		}
	}
	
	/**
	 * Reads up to 20 draft rows, indexed 0 to 19. Only rows with both "startdate"+i and
	 * "enddate"+i become drafts. Every row shares the posted fields and the single
	 * "registrationdeadline" day count.
	 */
	public void addBulkClasses(WebPageRequest inReq)
	{
		TestBench bench = getTestBench(inReq);
				
		LearningGroupSearcher searcher = (LearningGroupSearcher)bench.getSearcher("learningGroup");
		int count = 20;
		String[] fields = inReq.getRequestParameters("field");
		ArrayList newcourses = new ArrayList();
		for(int i=0;i<count;i++)
		{
			String startdate = inReq.getRequestParameter("startdate" + i);
			String enddate = inReq.getRequestParameter("enddate" + i);
			if( startdate != null && enddate != null)
			{
				Date start = DateStorageUtil.getStorageUtil().parseFromStorage(startdate);
				Date end = DateStorageUtil.getStorageUtil().parseFromStorage(enddate);
				String registrationdeadline = inReq.getRequestParameter("registrationdeadline");
				// The day offset is kept zero or negative so the deadline falls on or before the
				// start. "7" becomes -7, giving seven days before start. A missing value gives -1,
				// one day before. "0" makes the deadline the start date itself, and "-3" stays -3.
				int daysback = -1;
				if( registrationdeadline != null)
				{
					daysback = Integer.valueOf(registrationdeadline);
				}
				if( daysback > 0)
				{
					daysback = daysback * -1;
				}
				Data newcourse = searcher.createNewData();
				searcher.updateData(inReq, fields, newcourse);
				newcourse.setValue("startdate", start);
				newcourse.setValue("enddate", end);
				
			    Calendar cal = new GregorianCalendar();
			    cal.setTime(start);
			    cal.add(Calendar.DAY_OF_YEAR, daysback );
			    newcourse.setValue("registrationdeadline", cal.getTime());

				String id = inReq.getRequestParameter("id" + i);
				String name = inReq.getRequestParameter("name" + i);
				// The class template id comes from the posted fields applied above, and it must
				// resolve because its id is used when no explicit id is given.
				Data classtemplate = bench.getData("classtemplate",newcourse.get("classtemplate"));
				newcourse.setName(classtemplate + " " + name);
				if( id != null)
				{
					newcourse.setId(id);
				}
				else
				{
					// With no "id"+i, the id joins the template id and the row name. For example,
					// template "cpr" and name "Spring" give "cpr-Spring".
					newcourse.setId(classtemplate.getId() + "-" + name );
				}
				newcourses.add(newcourse);
			}
		}
		//store these for later
		bench.getMediaArchive().getCacheManager().put("learninggroups", "bulkcourses", newcourses);
		// Nothing is saved yet. The drafts wait under the fixed key "bulkcourses" in region
		// "learninggroups", so each call replaces any batch staged before it. The expected order
		// is addBulkClasses, then optionally loadBulkSave, then finalizeBulkSave.
		inReq.putPageValue("newcourses", newcourses);
	}
	
	/**
	 * Any "cancel" parameter discards the staged batch. Otherwise the batch is saved as the
	 * current user and published. Both branches clear the whole "learninggroups" region
	 * afterwards, so a batch can be finalized only once.
	 */
	public void finalizeBulkSave(WebPageRequest inReq)
	{
		TestBench bench = getTestBench(inReq);
		LearningGroupSearcher searcher = (LearningGroupSearcher)bench.getSearcher("learningGroup");
		String cancel = inReq .getRequestParameter("cancel" );
		if( cancel != null)
		{
			bench.getMediaArchive().getCacheManager().clear("learninggroups");
		}
		else
		{
			ArrayList courses = (ArrayList)bench.getMediaArchive().getCacheManager().get("learninggroups", "bulkcourses");
			searcher.saveAllData(courses, inReq.getUser());
			inReq.putPageValue("newcourses", courses);
			bench.getMediaArchive().getCacheManager().clear("learninggroups");
		}
		
	}
	
	/**
	 * Republishes the staged drafts for review. The value is null after a finalize or cancel, or
	 * before any batch was staged.
	 */
	public void loadBulkSave(WebPageRequest inReq)
	{
		TestBench bench = getTestBench(inReq);
		ArrayList courses = (ArrayList)bench.getMediaArchive().getCacheManager().get("learninggroups", "bulkcourses");
		inReq.putPageValue("newcourses", courses);
	}
	
	/**
	 * Copies the old "registration_deadline" value into "registrationdeadline" for groups that
	 * have the first and lack the second. Each such group is reloaded by id and saved. Groups
	 * already holding the new field are skipped, so a rerun only touches ones still missing it.
	 */
	public void fixRegistrationDeadline(WebPageRequest inReq)
	{
		TestBench bench = getTestBench(inReq);
		Searcher groups = bench.getSearcher("learningGroup");
		HitTracker hits = groups.getAllHits();
		for (Iterator iterator = hits.iterator(); iterator.hasNext();)
		{
			Data hit = (Data) iterator.next();
			if( hit.get("registration_deadline") != null && hit.get("registrationdeadline") == null)
			{
				hit = (Data)groups.searchById(hit.getId());
				hit.setValue("registrationdeadline", hit.getValue("registration_deadline"));
				groups.saveData(hit);
			}
		}
	}
	
	/**
	 * The multipart request is parsed first, because both the attachments and the "subject" and
	 * "message" parameters are read after it. Recipients are the rows from loadStudentList, so
	 * instructors and archived members get nothing. The learning event is fired once after the
	 * loop, whatever happened to each individual send.
	 */
	public void sendEmailToStudents(WebPageRequest inReq) throws Exception
	{
		TestBench tb = getTestBench(inReq);
		getMediaArchive(inReq);
		FileUpload command = (FileUpload)tb.getModuleManager().getBean("fileUpload");
		// The upload bean gets this module's page manager before parsing, since saveFileAs later
		// writes through it.
		command.setPageManager( getPageManager());
		UploadRequest properties = command.parseArguments(inReq);

		HitTracker studentlist = loadStudentList(inReq);
		String subject = inReq.getRequestParameter("subject");
		String message = inReq.getRequestParameter("message");
		 
		Replacer replacer = new Replacer();


		List<FileUploadItem> uploadFiles = properties.getUploadItems();  

		ArrayList attachments = new ArrayList();
		if( uploadFiles != null )
		{
			Iterator<FileUploadItem> iter = uploadFiles.iterator();
			while (iter.hasNext())
			{				
				FileUploadItem fileItem = iter.next();
				// fileNameOf strips any client-sent directory part, so only a bare name is joined
				// to /WEB-INF/temp/emails/. Names that come back null or empty, including "." and
				// "..", are skipped.
				String inputName = fileNameOf(fileItem.getName());
				if( inputName != null && inputName.length() > 0)
				{
					ContentItem filesave = properties.saveFileAs(fileItem, "/WEB-INF/temp/emails/" + inputName, inReq.getUser());
					attachments.add(filesave.getAbsolutePath());
				}
				
			}
		}

		LearningGroup lg = loadCourse(inReq);
		String planid = inReq.findValue("planid");
		TestPlan testplan = tb.getTestPlan(planid);
		
		
		for (Iterator iterator = studentlist.iterator(); iterator.hasNext();)
		{
			Data studenthit = (Data) iterator.next();

			// Rows whose userprofile value does not resolve to a user are skipped and get no
			// email.
			User user = tb.getUserManager().getUser( studenthit.get( "userprofile") );
			
			if( user == null)
			{
				continue;
			}

			// These variables fill the placeholders in the message text for this one student. The
			// entermediakey is worked out separately for each user.
			HashMap variables = new HashMap();
			String emkey = tb.getEnterMediaKey(user);
			variables.put("entermediakey", emkey);
			variables.put("userid", user.getId());
			variables.put("entermediakey", emkey);
			LearningGroup group = loadLearningGroup(inReq);
			variables.put("group", group);
			variables.put("date", new Date());
			variables.put("groupid", group.getId());
			variables.put("lg", group);
			
			// Each student's message is rendered separately, and the page values are set before
			// sendEmail so the email template sees this student's message and key.
			String finalmessage = replacer.replace(message, variables);
			inReq.putPageValue("message", finalmessage);
			inReq.putPageValue("lg", lg);
			inReq.putPageValue("entermediakey",emkey);
			inReq.putPageValue("testbench",tb);
			if( testplan != null)
			{
				inReq.putPageValue("testplan",testplan);
			}
			// A failed send is logged and the loop moves on, so one bad address does not stop the
			// other students' emails.
			try
			{
				if( user != null )
				{
					tb.sendEmail( user, inReq, subject, attachments);
				}	
	        }
	        catch (Exception ex)
	        {
	        	log.info("Couldn't email: " + user);
	        	log.info(ex.getMessage());
	        	ex.printStackTrace();
	        	log.info(ex.getStackTrace());
	        }
		}

		tb.fireLearningEvent(inReq, inReq.getUser(), "emailed", lg, "learningGroup");

	}
	
	/**
	 * Works on the groups selected in the session HitTracker named by "hitssessionid". Groups that
	 * already have a classtemplate are skipped. For any other group, a template and a product both
	 * named after the group are found or created and linked to each other, and the group points at
	 * the template. For example, a group named "First Aid" ends up with template and product
	 * "First Aid" referring to each other.
	 */
	public void configureProducts( WebPageRequest inReq )
	{
		String sessionid = inReq.getRequestParameter("hitssessionid");
		HitTracker selections = (HitTracker)inReq.getSessionValue(sessionid);
		TestBench bench = getTestBench(inReq);
		LearningGroupSearcher searcher = bench.getLearningGroupSearcher();
		Searcher templates = bench.getSearcher("classtemplate");
		Searcher products =  bench.getSearcher("product");
		ArrayList tosave = new ArrayList();
		for (Iterator iterator = selections.getSelectedHitracker().iterator(); iterator.hasNext();)
		{
			Data hit = (Data) iterator.next();
			// The full group record is fetched so the saved object is the real group rather than
			// the search hit.
			Data real = bench.getLearningGroup(hit.getId());

			if( hit.get("classtemplate") != null)
			{
				continue;
			}
			String name = hit.getName();
			Data currenttemplate = (Data)templates.searchByField("name", name);
			if( currenttemplate == null)
			{
				currenttemplate = templates.createNewData();
				currenttemplate.setName(name);
				templates.saveData(currenttemplate);
			}
			Data product = (Data)bench.getSearcher("product").searchByField("name", name);
			if( product == null)
			{
				product = new Product();
				product.setName(name);
				product.setValue("classtemplate", currenttemplate.getId());
				products.saveData(product);
			}
			// Links are filled only when missing, so a template or product already tied elsewhere
			// keeps its existing link.
			if( currenttemplate.get("product") == null )
			{
				currenttemplate.setValue("product", product.getId());
				templates.saveData(currenttemplate);
			}
			if( product.get("classtemplate") == null )
			{
				product.setValue("classtemplate", currenttemplate.getId());
				products.saveData(product);
			}
			real.setProperty("classtemplate",currenttemplate.getId());
			tosave.add(real);
		}
		searcher.saveAllData(tosave, null);

		
	}
	
	/**
	 * Not really a load method. Mark the users as online
	 * @param inReq
	 */
	public void loadClassStatus( WebPageRequest inReq)
	{
		TestBench bench = getTestBench(inReq);
		String classid = inReq.findValue("classid");
		String planid = inReq.findValue("testplan");
		if( planid == null)
		{
			planid = inReq.findValue("planid");
		}
		// Defaults to 20 seconds when "expirytime" is absent. Any value given must parse as an
		// integer, or parseInt throws. The plan comes from "testplan", falling back to "planid".
		int seconds = 20;
		String secs = inReq.findValue("expirytime");
		if( secs != null)
		{
			seconds = Integer.parseInt(secs);
		}
		
		HitTracker participants = bench.updateOnlineStatus(seconds,classid,planid);
		inReq.putPageValue("classstatus",participants);
		
	}
	
	
	
	public void launchGroup(WebPageRequest inReq) throws Exception
	{
		TestBench bench = getTestBench(inReq);
		String finalpath = null;
		String lg = inReq.findValue("classid");
		LearningGroup group = loadLearningGroup(inReq);
		if( group != null)
		{
			String grouptype = group.get("deliverytype");
			if( grouptype != null)
			{
				if("linkonly".equals( group.get("boothtype") ) )
				{
					String url = group.get("website");
					if(url == null)
					{
						url = group.get("url");
					}
					if(url == null)
					{
						url = "#";
					}
					if(!url.startsWith("http"))
					{
						url = "http://" + url;
					}
					if(url != null)
					{
						inReq.redirect(url);
					}
					return;
				}
				if(bench.getPageManager().getPage("/" + bench.getApplicationId() + "/grouptypes/" + grouptype + "/index.html").exists())
				{
					finalpath = "/" + bench.getApplicationId() + "/" + grouptype + "s/" + group.getId() + "/index.html";
				}
			}
			else
			{
				finalpath = "/" + bench.getApplicationId() + "/classes/" + group.getId( ) + "/index.html";			
			}
			if( finalpath != null)
			{
				inReq.redirect(finalpath);
				return;
			}

		}
		// Reached when no group resolved or its type page was missing. It falls back to the raw
		// "classid" value, and with no value there no redirect happens.
		if( lg != null)
		{
			inReq.redirect("/" + bench.getApplicationId() + "/classes/" + lg + "/index.html"); 
		}
	}
	/**
	 * Closes the room named by "roomid", then marks the plan named by "planid" with roomislocked
	 * set to true. It also records "roomtype" when one is given and saves the plan. The plan must
	 * resolve, since it is used without a null check.
	 */
	public void closeTwilioRoom(WebPageRequest inReq) throws Exception
	{

		TestBench bench = getTestBench(inReq);
		TwilioManager manager = bench.getTwilioManager();
		MediaArchive archive = bench.getMediaArchive();
		String roomid = inReq.findValue("roomid");
		manager.closeRoom(roomid);
		
		String testplan = inReq.findValue("planid");
		TestPlan plan = bench.getTestPlan(testplan);
		plan.setValue("roomislocked", true);
		String twilioroomtype = inReq.findValue("roomtype");
		if( twilioroomtype != null)
		{
			plan.setValue("twilioroomtype", twilioroomtype);
		}
		archive.saveData("testplan", plan);
		inReq.putPageValue("testplan", plan);

	}
	
	
	/**
	 * Each line of "modulelist", split on LF or CRLF, becomes a new course added to the group,
	 * with bench caches cleared after each one. String.split drops trailing empty strings, so a
	 * final newline adds no extra course.
	 */
	public void createModules(WebPageRequest inReq)
	{
		TestBench bench = getTestBench(inReq);
		String modulelist = inReq.getRequestParameter("modulelist");
		String[] lines = modulelist.split("\\r?\\n");
		LearningGroup group = loadLearningGroup(inReq);
		for (String name : lines)
		{
			Course course = (Course)bench.getCourseSearcher().createNewData();
			course.setName(name);
			bench.getCourseSearcher().saveData(course);
			bench.addCourseToGroup(course, group);
			bench.clearCaches();
		}
	}

	/**
	 * Only the first uploaded file is used. An existing asset at the computed source path is
	 * reused instead of duplicated. The asset joins the category "<groupId>podassets" under
	 * "Pods", which is created once and named after the group.
	 */
	public void handleAssetUpload(WebPageRequest inReq) 
	{
		TestBench bench = getTestBench(inReq);
		FileUpload command = (FileUpload)bench.getSearcherManager().getModuleManager().getBean("fileUpload");
		UploadRequest properties = command.parseArguments(inReq);
		
		LearningGroup group = loadLearningGroup(inReq);
		
		MediaArchive archive = getMediaArchive(inReq);

		FileUploadItem item = properties.getFirstItem();
		String fname = fileNameOf(item.getName());
		String sourcepath = archive.getAssetImporter().getAssetUtilities().createSourcePath(inReq, archive, fname);
		Asset current = archive.getAssetBySourcePath(sourcepath);
		if( current == null)
		{
			current = archive.createAsset(sourcepath);
		}
		
		current.setProperty("assetaddeddate", DateStorageUtil.getStorageUtil().formatForStorage( new Date() ) );

		Category parents = archive.createCategoryPath("Pods");

		String categoryid = group.getId() + "podassets";
		Category category = archive.getCategory(categoryid);
		if( category == null)
		{
			category = (Category) archive.getCategorySearcher().createNewData();
			category.setId(categoryid);
			category.setParentCategory(parents);
			category.setName(group.getName());
			archive.getCategorySearcher().saveCategory(category);
		}
		current.addCategory(category);
	    
		
		// The file is written under the catalog's originals folder at <sourcepath>/<name>, and
		// that same name is then set as the primary file, so the saved file and the asset record
		// agree.
		String path = "/WEB-INF/data/" + archive.getCatalogId() + "/originals/" + sourcepath + "/" + fname;
		properties.saveFileAs(properties.getFirstItem(), path, inReq.getUser() );
		current.setPrimaryFile( fname );
		String[] fields = inReq.getRequestParameters("field");
		// Posted fields are applied only when present, and the asset is then saved and announced
		// with "importing/assetsuploaded".
		if (fields != null)
		{
			archive.getAssetSearcher().updateData(inReq, fields, current);
		}
		archive.getAssetSearcher().saveData(current, inReq.getUser() );

		archive.fireMediaEvent("importing/assetsuploaded",inReq.getUser(),current);
	}
	
	

	/**
	 * Works like createModules, but each line of "activitylist" becomes a new test plan added to
	 * the group as an activity.
	 */
	public void createActivities(WebPageRequest inReq)
	{
		TestBench bench = getTestBench(inReq);
		String modulelist = inReq.getRequestParameter("activitylist");
		String[] lines = modulelist.split("\\r?\\n");
		LearningGroup group = loadLearningGroup(inReq);
		for (String name : lines)
		{
			TestPlan plan = (TestPlan)bench.getSearcher("testplan").createNewData();
			plan.setName(name);
			bench.getSearcher("testplan").saveData(plan);
			bench.addActivityToGroup(group, plan);
			bench.clearCaches();
		}
	}

	/**
	 * Keeps the text after the last '/' or '\', so "C:\docs\a.pdf" gives "a.pdf". With no
	 * separator, max(-1,-1)+1 is 0 and the whole name is kept. Returns "" for "." and "..", and
	 * null for null.
	 */
	private String fileNameOf(String inName)
	{
		if( inName == null)
		{
			return null;
		}
		String name = inName.substring(Math.max(inName.lastIndexOf('/'), inName.lastIndexOf('\\')) + 1);
		if( name.equals(".") || name.equals(".."))
		{
			return "";
		}
		return name;
	}

	/**
	 * Finds every test attempt recorded for the given "userid" and "planid" and deletes them all
	 * as the current user.
	 */
	public void clearAttempts(WebPageRequest inReq)
	{
		TestBench bench = getTestBench(inReq);
		String userid = inReq.getRequestParameter("userid");
		String planid = inReq.getRequestParameter("planid");
		HitTracker attempts = bench.getTestSearcher().query().exact("user",userid).exact("plan",planid).search();
		bench.getTestSearcher().deleteAll(attempts, inReq.getUser());
	}

}
