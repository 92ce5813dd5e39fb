/*
 * Keeps courses as XML files under /{applicationid}/courses/{id}/configuration/course.xml and
 * mirrors them into the search index through the base Elasticsearch searcher. Loaded Course
 * objects are cached in the region named catalog id plus "course". Saving indexes the course,
 * makes sure its folder exists and then writes the XML. Loading checks the cache first; otherwise
 * it parses the XML, pulls test plans from "moduleactivities" records, resolves groups and an
 * optional menu, and caches the result. Deleting archives the folder and evicts the cache entry,
 * and reIndexAll rebuilds the index from every course folder.
 */
package org.cytazo.testbench.course;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.entermediadb.elasticsearch.searchers.BaseElasticSearcher;
import org.entermediadb.links.LinkTree;
import org.cytazo.testbench.Course;
import org.cytazo.testbench.TestBench;
import org.cytazo.testbench.TestPlan;
import org.openedit.Data;
import org.openedit.ModuleManager;
import org.openedit.OpenEditException;
import org.openedit.WebPageRequest;
import org.openedit.cache.CacheManager;
import org.openedit.hittracker.HitTracker;
import org.openedit.page.Page;
import org.openedit.page.PageProperty;
import org.openedit.page.PageSettings;
import org.openedit.page.manage.PageManager;
import org.openedit.users.Group;
import org.openedit.users.User;
import org.openedit.users.UserManager;
import org.openedit.util.DateStorageUtil;
import org.openedit.util.IntCounter;
import org.openedit.util.XmlUtil;

public class CourseSearcher extends BaseElasticSearcher {
	
	
	protected PageManager fieldPageManager;
	protected TestBench fieldTestBench;
	protected ModuleManager fieldModuleManager;
	protected XmlUtil fieldXmlUtil;
	protected UserManager fieldUserManager;
	protected IntCounter fieldIntCounter;
	/**
	 * Holds the course cache region, keyed by catalog id plus "course"; loadCourse fills it and
	 * delete, reIndexAll and clear empty it.
	 */
	protected CacheManager fieldCacheManager;
	protected CourseManager fieldCourseManager;
	
	public CourseManager getCourseManager() {
		return fieldCourseManager;
	}

	public void setCourseManager(CourseManager inCourseManager) {
		fieldCourseManager = inCourseManager;
	}
	
	public CacheManager getCacheManager()
	{
		return fieldCacheManager;
	}

	public void setCacheManager(CacheManager cacheTracker)
	{
		fieldCacheManager = cacheTracker;
	}
	

	private static final Log log = LogFactory.getLog(CourseSearcher.class);

	public PageManager getPageManager()
	{
		return fieldPageManager;
	}

	public void setPageManager(PageManager inPageManager)
	{
		fieldPageManager = inPageManager;
	}
	
	@Override
	public ModuleManager getModuleManager()
	{
		return fieldModuleManager;
	}
	
	public void setModuleManager(ModuleManager inModuleManager)
	{
		fieldModuleManager = inModuleManager;
	}
	
	
	public void setTestBench(TestBench inTestBench)
	{
		fieldTestBench = inTestBench;
	}

	/**
	 * Looks up the "testBench" bean for this catalog on first use, so a module manager must be set
	 * before any path-building method runs.
	 */
	public TestBench getTestBench()
	{
		if(fieldTestBench == null)
		{
			fieldTestBench = (TestBench)getModuleManager().getBean(getCatalogId(),"testBench");
		}
		return fieldTestBench;
	}
	
	/**
	 * A plain record is reloaded as a Course so its folder can be moved to
	 * /{catalogId}/archive/courses/{id} and its cache entry dropped before the index entry is removed.
	 */
	@Override
	public void delete(Data inData, User inUser)
	{
		//Load the full course when only a plain record was passed
		if( !(inData instanceof Course) )
		{
			// loadCourse returns null when no course.xml exists, in which case the archive move
			// below is skipped.
			inData = loadCourse(inData.getId());
		}
		if( inData instanceof Course )
		{
			String path = getPathToCourse(getTestBench(), inData.getId());
			Page page = getPageManager().getPage(path);
			// The source folder is built from the application id, but the archive target is built
			// from the catalog id.
			Page finalpath = getPageManager().getPage("/" + getTestBench().getCatalogId() + "/archive/courses/" + inData.getId());
			getPageManager().movePage(page, finalpath);
			// Evicting the entry keeps a later loadCourse from returning the deleted course from
			// cache.
			getCacheManager().remove(getCatalogId() +"course", inData.getId());
		}
		super.delete(inData, inUser);
		
	}
	
	@Override
	public void saveData(Data inData, User inUser) 
	{
		// Data that is not a Course is neither indexed nor written.
		if( inData instanceof Course )
		{
			Course course = (Course)inData;
			//Save to disk
			
			ArrayList list = new ArrayList();
			list.add(course);
			// The order is: index the course, ensure its folder exists through addCourse (its
			// loaded result is discarded), then write the XML.
			updateIndex(list,null);
			addCourse(course.getId());
			
			saveCourse(course);
		}
	}
	
	
	public void saveCourse(Course inCourse)
	{
		//Make sure the course folder exists
		TestBench bench = getTestBench();
		String coursefolder = getPathToCourse( getTestBench(),inCourse.getId());
		Page cf = getPageManager().getPage("/" + bench.getApplicationId() + "/courses/" + inCourse.getId() + "/");
		// Creates the folder and its settings when the save would otherwise target a missing
		// folder.
		if(!cf.exists())
		{
			addCourse(inCourse.getId());
		}
		
		Element root = DocumentHelper.createElement("course");
		root.addAttribute("id", inCourse.getId());
		// Dates are optional and use DateStorageUtil's storage format, which loadCourse parses
		// back.
		if( inCourse.getStartDate() != null)
		{
			root.addAttribute("startdate", DateStorageUtil.getStorageUtil().formatForStorage(inCourse.getStartDate()));
		}
		if( inCourse.getEndDate() != null)
		{
			root.addAttribute("enddate", DateStorageUtil.getStorageUtil().formatForStorage(inCourse.getEndDate()));
		}
		root.addAttribute("available", String.valueOf(inCourse.isAvailable()));
		
		// Properties with null values are not written; on reload, a property with id "id" is
		// ignored.
		for (Iterator iterator = inCourse.getProperties().keySet().iterator(); iterator.hasNext();)
		{
			String prop= (String) iterator.next();
			String value = inCourse.get(prop);
			if( value != null)
			{
				Element child = root.addElement("property");
				child.addAttribute("id", prop);
				child.setText(value);	
			}
		}
		
		// Only group ids are stored; loadCourse resolves them through the user manager and drops
		// ids it cannot find.
		for (Iterator iterator = inCourse.getGroups().iterator(); iterator.hasNext();)
		{
			Group group= (Group) iterator.next();
			if( group != null)
			{
				Element child = root.addElement("group");
				child.addAttribute("id", group.getId());
					
			}
		}
		
		String path = inCourse.getSourcePath();
		
		if(path == null)
		{
			path = inCourse.getId();
		}
		
		Page coursepage = getPageManager().getPage(coursefolder + "/configuration/course.xml");
		// The XML is written in the page's character encoding, while loadCourse reads it as UTF-8.
		OutputStream out = getPageManager().saveToStream(coursepage);
		getXmlUtil().saveXml(root, out, coursepage.getCharacterEncoding());
		
	}
	/**
	 * Creates the folder only if it is missing, then returns loadCourse, which is null until a
	 * course.xml has been saved.
	 */
	public Course addCourse(String inCourseid)
	{

		TestBench bench = getTestBench();
		addCourseFolder(bench,inCourseid, false); //Only add if it does not exist
		
		return loadCourse(inCourseid);

	}
	/**
	 * With force false, an existing folder is left untouched; with force true, both properties are
	 * rewritten even when settings already exist.
	 */
	public void addCourseFolder(TestBench bench,String inCourseid, boolean force)
	{
		if(bench == null)
		{
			bench = getTestBench();
		}
		Page coursefolder = getPageManager().getPage("/" + bench.getApplicationId() + "/courses/" + inCourseid + "/");
		
		if( !coursefolder.exists() || force )
		{
			if( !coursefolder.exists())
			{
				getPageManager().putPage(coursefolder);				
			}
			PageSettings settings = coursefolder.getPageSettings();
			if(!settings.exists() || force )
			{
				PageProperty property = new PageProperty( "fallbackdirectory");
				// The placeholder ${applicationid} is stored unexpanded in the folder settings,
				// next to the course id.
				property.setValue("/${applicationid}/course");		
				PageProperty id = new PageProperty( "courseid");
				id.setValue(inCourseid);
				coursefolder.getPageSettings().putProperty(property);
				coursefolder.getPageSettings().putProperty(id);
				getPageManager().getPageSettingsManager().saveSetting(coursefolder.getPageSettings());
			}
		}
		
				
	}
	
	public Course loadCourse(String inCourseid)
	{
		
		if (inCourseid == null)
		{
			return null;
		}
		// A cache hit returns the shared instance, so changes made to it are seen by every later
		// load until eviction.
		Course cached = (Course) getCacheManager().get(getCatalogId() +"course", inCourseid);
		if (cached != null)
		{
			return cached;
		}
		getTestBench();
		String coursefolder = getPathToCourse( getTestBench(),inCourseid);
		coursefolder = coursefolder + "/configuration/course.xml";
		Page coursepage = getPageManager().getPage(coursefolder);
		// A missing file yields null rather than an exception, which addCourse and reIndexAll rely
		// on.
		if (!coursepage.exists())
		{
			return null;
		}
		Element root = null;
		try
		{
			// Any parse failure is rethrown as OpenEditException carrying the course id.
			root = getXmlUtil().getXml(coursepage.getReader(), "UTF-8");
		}
		catch (Exception ex)
		{
			throw new OpenEditException("Could not load question " + inCourseid, ex);
		}
		Course course = new Course();
		course.setName(root.attributeValue("name"));
		
		course.setId(inCourseid);
		// Boolean.parseBoolean(null) is false, so a missing "available" attribute loads as
		// unavailable.
		course.setAvailable(Boolean.parseBoolean(root.attributeValue("available")));
		
		String start = root.attributeValue("startdate");
		if( start != null )
		{
			Date d = DateStorageUtil.getStorageUtil().parseFromStorage(start);
			course.setStartDate(d);
		}
		
		String end = root.attributeValue("enddate");
		if( end != null )
		{
			Date d = DateStorageUtil.getStorageUtil().parseFromStorage(end);
			course.setEndDate(d);
		}
		
		for (Iterator iterator = root.elementIterator("property"); iterator.hasNext();)
		{
			Element prop = (Element) iterator.next();
			String id = prop.attributeValue("id");
			if (id == null)
			{
				log.error("Data error: " + inCourseid);
				continue;
			}
			// Skipping "id" keeps a stored property from overriding the id taken from the
			// argument.
			if( !"id".equals(id) )
			{
				course.setProperty(id, prop.getText());
			}
		}
		
		//tests
		HitTracker plans = getSearcherManager().getSearcher(getCatalogId(), "moduleactivities").query().sort("order").match("course",inCourseid).search();
		for (Iterator iterator = plans.iterator(); iterator.hasNext();)
		{
			Data hit = (Data) iterator.next();
			TestPlan plan = getTestBench().getTestPlanArchive().getTestPlan( hit.get("testplan") );
			if( plan != null)
			{
				course.addTestPlan(plan);
			}

		}
		
		//groups
		for (Iterator iterator = root.elementIterator("group"); iterator.hasNext();)
		{
			Element prop = (Element) iterator.next();
			String id = prop.attributeValue("id");
			if (id == null)
			{
				log.error("Data error: " + inCourseid);
				continue;
			}
			
			Group accessgroup = getTestBench().getUserManager().getGroup(id);
			if( accessgroup != null)
			{
				course.addGroup(accessgroup);
			}
		}
		
		//menu
		String menuxml = getPathToCourse(getTestBench(),inCourseid)+"/configuration/menu.xml";
		Page menu =  getPageManager().getPage(menuxml);
		
		if( menu.exists())
		{
			// The menu is attached only when configuration/menu.xml exists; otherwise it stays
			// unset.
			LinkTree tree = getCourseManager().loadCourseMenu(course,menu);
			course.setMenu(tree);
		}
		
		
		
		// The course is cached only after it is fully built, so a failed parse leaves nothing in
		// the cache.
		getCacheManager().put(getCatalogId() +"course",course.getId(),course);
		return course;
	}
	
	private String getPathToCourse(TestBench bench,String inCourseid)
	{
		return "/" + bench.getApplicationId() + "/courses/" + inCourseid + "/";
	}
	
	public XmlUtil getXmlUtil()
	{
		if(fieldXmlUtil == null)
		{
			fieldXmlUtil = new XmlUtil();
		}
		return fieldXmlUtil;
	}
	
	@Override
	public Data createNewData()
	{
		return new Course();
	}
	
	private String extractId(String inCoursepath)
	{
		// Returns the text after the last slash; for example "/app/courses/c1" gives "c1", and a
		// path ending in "/" gives "".
		return  inCoursepath.substring( inCoursepath.lastIndexOf("/") + 1, inCoursepath.length());
	}
	
	@Override
	public Data searchById(String inId){
		// Lookups by id go through the cache and XML files, not through the search index.
		return loadCourse(inId);
	}

	@Override
	public void saveDetails(WebPageRequest inReq, String[] inFields, Data inData, String inId)
	{
		Course course = (Course)inData;
		
		// "testplan.values" is read only when "testplan.value" is absent. When either is sent, the
		// plan list is replaced; when neither is sent, the existing plans are kept.
		String[] testplans = inReq.getRequestParameters("testplan.value");
		if (testplans == null)
		{
			testplans = inReq.getRequestParameters("testplan.values");
		}
		if (testplans != null)
		{
			course.setTestPlans(null);
			for (String id : testplans)
			{
				TestPlan plan = getTestBench().getTestPlanArchive().getTestPlan(id);
				if( plan != null)
				{
					course.addTestPlan(plan);
				}	
			}
		}
		
		
		// Like test plans, groups are replaced only when "group.value" is sent, and unknown group
		// ids are dropped.
		String[] groups = inReq.getRequestParameters("group.value");
		if (groups != null)
		{
			course.setGroups(null);
			for (String id : groups)
			{
				Group group = getTestBench().getUserManager().getGroup(id);
				if( group != null)
				{
					course.addGroup(group);
				}
				
			}
		}
		
		String startdate = inReq.getRequestParameter("startdate.value");
		Date start  = DateStorageUtil.getStorageUtil().parseFromStorage(startdate);
		// Only a non-null parse result replaces the start date, so this method never clears a
		// stored date.
		if( start != null)
		{
			course.setStartDate(start);
		}
		
		String enddate = inReq.getRequestParameter("enddate.value");
		Date end  = DateStorageUtil.getStorageUtil().parseFromStorage(enddate);
		if( end != null)
		{
			course.setEndDate(end);
		}
		
		String avail = inReq.getRequestParameter("available.value");
		// Availability changes only when the parameter is present; any value other than "true"
		// (ignoring case) sets it to false.
		if( avail != null)
		{
			course.setAvailable(Boolean.parseBoolean(avail));
		}
		
		
		// Calls the base implementation only after the course-specific fields above have been set
		// on the course.
		super.saveDetails(inReq, inFields, inData, inId);
	}
	
	@Override
	public void reIndexAll() throws OpenEditException{
		
		// Clearing the cache first makes every loadCourse below reread course.xml from disk.
		getCacheManager().clear(getCatalogId() +"course");
		
		List paths = getPageManager().getChildrenPaths("/" + getTestBench().getApplicationId() + "/courses/",true);
		List allcourses = new ArrayList();
		for (Iterator iterator = paths.iterator(); iterator.hasNext();)
		{
			String coursepath = (String) iterator.next();
			
			Page p = getPageManager().getPage(coursepath);
			// Non-folder entries are ignored, and folders without a readable course.xml are left
			// out because loadCourse returns null.
			if(p.isFolder())
			{
				String id = extractId(coursepath );
				Course course = loadCourse(id);
				if (course != null)
				{
						allcourses.add(course);
				}
			}
			
		
		}
		// All courses found are sent to the index in one batch.
		updateIndex(allcourses, null);
	}
	
	public void reindexInternal() throws OpenEditException
	{
		reIndexAll();
	}
	public void clear(){
		// Clears the course region and then every cache region, not just this searcher's.
		getCacheManager().clear(getCatalogId() +"course");
		getCacheManager().clearAll();
	}
	
}
