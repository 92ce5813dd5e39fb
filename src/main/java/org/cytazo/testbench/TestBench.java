/*
 * Acts as a per-catalog facade for a testing and course application, and is itself a data record
 * whose property reads come from a settings record. Most collaborators are resolved lazily from
 * the module manager, using the catalog id, and then cached in fields. Searchers come from the
 * searcher manager on every call. Enrollment, activity and tracking links live in searchable
 * record types such as studentclasses, classmodules and moduleactivities, which several methods
 * look up and insert or update. Other helpers cover email, learning events, online and proxy
 * counts through the bench server, and media URL parsing. The catalog id, module manager, searcher
 * manager and page manager must be set before most methods work, because nothing here fills them.
 */
package org.cytazo.testbench;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.internet.InternetAddress;

import org.apache.commons.lang3.time.DurationFormatUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.entermediadb.asset.Asset;
import org.entermediadb.asset.MediaArchive;
import org.entermediadb.asset.scanner.AssetImporter;
import org.entermediadb.email.PostMail;
import org.entermediadb.email.TemplateWebEmail;
import org.cytazo.testbench.course.CourseSearcher;
import org.cytazo.testbench.edit.QuestionEditor;
import org.cytazo.testbench.learninggroup.LearningGroup;
import org.cytazo.testbench.learninggroup.LearningGroupSearcher;
import org.cytazo.testbench.livetest.LiveTestManager;
import org.joda.time.Period;
import org.joda.time.format.PeriodFormatter;
import org.joda.time.format.PeriodFormatterBuilder;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.taldevex.tincan.BenchAnalytics;
import org.taldevex.tincan.TinCan;
import org.taldevex.tincan.TinCanIDAssistant;
import org.taldevex.twilio.TwilioManager;
import org.taldevex.websocket.BenchServer;
import org.oneliveweb.live.streams.LiveStreamManager;
import org.openedit.BaseWebPageRequest;
import org.openedit.Data;
import org.openedit.ModuleManager;
import org.openedit.OpenEditException;
import org.openedit.WebPageRequest;
import org.openedit.cache.CacheManager;
import org.openedit.data.BaseData;
import org.openedit.data.QueryBuilder;
import org.openedit.data.Searcher;
import org.openedit.data.SearcherManager;
import org.openedit.event.EventManager;
import org.openedit.event.WebEvent;
import org.openedit.hittracker.HitTracker;
import org.openedit.hittracker.SearchQuery;
import org.openedit.page.Page;
import org.openedit.page.PageProperty;
import org.openedit.page.Permission;
import org.openedit.page.manage.PageManager;
import org.openedit.profile.UserProfile;
import org.openedit.repository.ContentItem;
import org.openedit.store.Product;
import org.openedit.users.User;
import org.openedit.users.UserManager;
import org.openedit.util.DateStorageUtil;
import org.openedit.util.IntCounter;
import org.openedit.util.PathUtilities;
import org.openedit.util.RequestUtils;

/**
 * Because get is overridden, reading any property from this object returns the value from the
 * current mode's testbenchsetting record, not from its own property map.
 */
public class TestBench extends BaseData
{
	private static final Log log = LogFactory.getLog(TestBench.class);
	
	/**
	 * Scopes most bean lookups, searchers and storage paths below, and also forms the home path
	 * and the data folder names.
	 */
	protected String fieldCatalogId;
	
	/**
	 * Used to build the welcome template path, the course launch permission path and the index
	 * page that supplies the site root.
	 */
	protected String fieldApplicationId;
	protected ModuleManager fieldModuleManager;
	protected QuestionArchive fieldQuestionArchive;
	protected CategoryArchive fieldCategoryArchive;
	protected SearcherManager fieldSearcherManager;
	protected TestBuilder fieldTestBuilder;
	protected QuestionEditor fieldQuestionEditor;
	protected File fieldTestDirectory;
	protected TestPlanArchive fieldPlanArchive;
	protected PageManager fieldPageManager;
	protected MediaArchive fieldMediaArchive;
	/**
	 * Selects which testbenchsetting record the setting methods read and write; null falls back to
	 * the record with id "default".
	 */
	protected String fieldMode;
	/**
	 * Created once by getIntCounter and backed by a properties file; nextStudentNumber draws from
	 * it.
	 */
	protected IntCounter fieldIntCounter;
	protected TinCanIDAssistant fieldTinCanAssistant;
	protected BenchAnalytics fieldBenchAnalytics;
	protected BenchServer fieldBenchServer;
	protected CacheManager fieldCacheManager;
	protected TwilioManager fieldTwilioManager;
	protected TinCan fieldTinCan;
	protected PostMail fieldPostMail;
	/**
	 * No lookup fills this field, so it must be injected before fireLearningEvent is called.
	 */
	protected EventManager fieldEventManager;
	
	
	
	
	
	public CacheManager getCacheManager() {
		return fieldCacheManager;
	}

	public void setCacheManager(CacheManager inCacheManager) {
		fieldCacheManager = inCacheManager;
	}

	/**
	 * Resolved with the single-argument getBean, so it is not scoped to the catalog; every online
	 * check in this class goes through it.
	 */
	public BenchServer getBenchServer()
	{
		if(fieldBenchServer==null) {
			fieldBenchServer = (BenchServer) getModuleManager().getBean("benchServer");
		}
		return fieldBenchServer;
	}

	
	/**
	 * Lazy lookup: on first call it is resolved from the catalog's beans and cached; a value set
	 * through the setter is kept and never replaced.
	 */
	public TwilioManager getTwilioManager() 
	{
		if (fieldTwilioManager == null)
		{
			fieldTwilioManager = (TwilioManager) getModuleManager().getBean(getCatalogId(),"twilioManager");
		}
		return fieldTwilioManager;
	}

	
	public void setTwilioManager(TwilioManager inTwilioManager) 
	{
		this.fieldTwilioManager = inTwilioManager;
	}

	public BenchAnalytics getBenchAnalytics() 
	{
		if (fieldBenchAnalytics == null)
		{
			fieldBenchAnalytics = (BenchAnalytics)getModuleManager().getBean(getCatalogId(),"benchAnalytics");
		}
		return fieldBenchAnalytics;
	}

	/**
	 * Shortcut that starts a fluent query on the catalog's searcher for the given type.
	 */
	public QueryBuilder query(String inSearchType) {
		return getSearcher(inSearchType).query();
	}
	
	public void setBenchAnalytics(BenchAnalytics inBenchAnalytics) 
	{
		this.fieldBenchAnalytics = inBenchAnalytics;
	}

	public TinCanIDAssistant getTinCanAssistant() 
	{
		if (fieldTinCanAssistant == null)
		{
			fieldTinCanAssistant = (TinCanIDAssistant)getModuleManager().getBean(getCatalogId(),"tinCanIDAssistant");
		}
		return fieldTinCanAssistant;
	}

	public void setTinCanAssistant(TinCanIDAssistant inTinCanAssistant) 
	{
		this.fieldTinCanAssistant = inTinCanAssistant;
	}

	public TinCan getTinCan()
	{
		if(fieldTinCan == null) 
		{
			fieldTinCan = (TinCan)getModuleManager().getBean(getCatalogId(),"tinCan");
		}
		return fieldTinCan;
	}

	public void setTinCan(TinCan inTinCan) 
	{
		this.fieldTinCan = inTinCan;
	}

	/**
	 * Like the bench server, this bean is looked up without the catalog id, so it is shared across
	 * catalogs.
	 */
	public PostMail getPostMail()
	{

		if(fieldPostMail==null)
		{
			fieldPostMail=(PostMail)getModuleManager().getBean("postMail");
		}
		return fieldPostMail;
	}

	public void setPostMail(PostMail inPostMail)
	{
		fieldPostMail = inPostMail;
	}

	public EventManager getEventManager()
	{
		return fieldEventManager;
	}

	public void setEventManager(EventManager inEventManager)
	{
		this.fieldEventManager = inEventManager;
	}

	public String getMode() 
	{
		return fieldMode;
	}
	public void setMode(String inMode) 
	{
		fieldMode = inMode;
	}

	public MediaArchive getMediaArchive() 
	{
		if (fieldMediaArchive == null)
		{
			fieldMediaArchive = (MediaArchive) getModuleManager().getBean(getCatalogId(), "mediaArchive");
		}
		return fieldMediaArchive;
	}

	public void setMediaArchive(MediaArchive inMediaArchive) 
	{
		fieldMediaArchive = inMediaArchive;
	}
	
	/**
	 * Only injected; the image lookups, showEntry, the counter file and getSiteRoot all depend on
	 * it being set.
	 */
	public PageManager getPageManager() 
	{
		return fieldPageManager;
	}

	public void setPageManager(PageManager inPageManager) 
	{
		fieldPageManager = inPageManager;
	}

	/**
	 * Picks a builder bean named after the type, for example "quiz" becomes "quizTestBuilder". A
	 * null or empty type is treated as "default", and any name with no matching bean also falls
	 * back to defaultTestBuilder. Nothing is cached, so each call asks the module manager again.
	 */
	public TestBuilder getTestBuilder( String testType)
	{
		if( testType == null || testType.equals("") )
		{
			testType = "default";
		}
		TestBuilder builder = (TestBuilder) getModuleManager().getBean(getCatalogId(), testType + "TestBuilder" ); 
		if( builder == null)
		{
			builder = (TestBuilder) getModuleManager().getBean(getCatalogId(), "defaultTestBuilder" );
		}
		return builder;
	}

	public void setTestBuilder(TestBuilder inTestBuilder)
	{
		fieldTestBuilder = inTestBuilder;
	}

	public CategoryArchive getCategoryArchive()
	{
		if(fieldCategoryArchive == null)
		{
			fieldCategoryArchive = (CategoryArchive) getModuleManager().getBean(getCatalogId(), "questionCategoryArchive");
		}
		return fieldCategoryArchive;
	}

	
	public QuestionArchive getQuestionArchive()
	{
		if(fieldQuestionArchive == null )
		{
			fieldQuestionArchive = (QuestionArchive) getModuleManager().getBean(getCatalogId(), "testquestionArchive");
		}
		return fieldQuestionArchive;
	}
	
	public String getCatalogId()
	{
		return fieldCatalogId;
	}

	public void setCatalogId(String inCatalogId)
	{
		fieldCatalogId = inCatalogId;
	}

	public ModuleManager getModuleManager()
	{
		return fieldModuleManager;
	}

	public void setModuleManager(ModuleManager moduleManager)
	{
		fieldModuleManager = moduleManager;
	}

	public SearcherManager getSearcherManager()
	{
		return fieldSearcherManager;
	}


	public void setSearcherManager(SearcherManager searcherManager)
	{
		fieldSearcherManager = searcherManager;
	}



	/**
	 * Example: with catalog id "bench" this returns "/bench", the same root that getTestDirectory
	 * resolves on disk.
	 */
	public String getTestBenchHome()
	{
		return "/" + getCatalogId();
			
	}



	public QuestionSearcher getQuestionSearcher()
	{
		return (QuestionSearcher) getSearcherManager().getSearcher(getCatalogId(), "question");
	}

	public TestSearcher getTestSearcher()
	{
		return (TestSearcher) getSearcherManager().getSearcher(getCatalogId(), "test");
	}
	
	/**
	 * The type string picks the builder, and this bench is passed in so the builder can reach
	 * archives and settings.
	 */
	public Test buildTest(String inString, TestPlan inStructions) throws Exception
	{
		return getTestBuilder( inString ).createTest(this, inStructions);
	}

	/**
	 * The test's own user is passed as the acting user for the save.
	 */
	public void saveTest(Test inTest)
	{
		getTestSearcher().saveData(inTest, inTest.getUser()  );
	}

	/**
	 * The lookup uses only the test id, through the test searcher.
	 */
	public Test loadTest(String inTestId, String inUser)
	{
		return (Test) getTestSearcher().searchById( inTestId);
		
	}

	public TestManager getTestArchive()
	{
		return getTestSearcher().getTestManager();
	}
	
	
	/**
	 * Each question is saved one at a time; an exception from one save ends the loop and leaves
	 * the earlier ones saved.
	 */
	public void saveQuestions(List inQuestionsToSave)
			throws Exception
	{
		for (Iterator iterator = inQuestionsToSave.iterator(); iterator.hasNext();)
		{
			Question question = (Question) iterator.next();
			getQuestionArchive().saveQuestion(question);
		}
	}

	
	
	/**
	 * Checked exceptions from the archive are rethrown as the unchecked OpenEditException, so
	 * callers need no throws clause.
	 */
	public Question getQuestion(String inId)
	{
		try {
			return getQuestionArchive().getQuestion(inId);
		} catch (Exception e) {
			throw new OpenEditException(e);
		}
	}	
	
	
	/**
	 * A null category gives null, while a null hit tracker gives an empty list. The search only
	 * supplies ids. Each id is reloaded through the archive so that full Question objects are
	 * returned, and ids the archive cannot resolve are logged and left out.
	 */
	public List getQuestionsInCategory(Category inCategory) throws Exception
	{
		if (inCategory == null)
		{
			return null;
		}

		List<Question> assets = new ArrayList();
		
		SearchQuery q = getQuestionSearcher().createSearchQuery();
		q.addMatches("category", inCategory.getId());
		HitTracker hits = getQuestionSearcher().search(q);
		if (hits == null)
		{
			return assets;
		}
		for (Iterator iterator = hits.iterator(); iterator.hasNext();)
		{
			Data doc = (Data) iterator.next();
			String id = doc.get("id");
			Question asset = getQuestion(id);
			if (asset != null)
			{
				assets.add(asset);
			} 
			else
			{
				log.info("Cannot find asset with id " + id);
			}
		}

		return assets;
	}



	public QuestionEditor getQuestionEditor()
	{
		return fieldQuestionEditor;
	}

	public Category getCategory(String inCatid)
	{
		return getCategoryArchive().getCategory(inCatid);
	}

	/**
	 * Uses a freshly fetched pageManager bean rather than the injected field. It maps the
	 * "/<catalog>" repository item to its absolute path, and caches that path for later calls.
	 */
	public File getTestDirectory()
	{
		
		if (fieldTestDirectory == null)
		{
			PageManager manager = (PageManager) getModuleManager().getBean("pageManager");
			ContentItem item = manager.getRepository().get("/" + getCatalogId() );
			fieldTestDirectory = new File(item.getAbsolutePath() );
		}
		return fieldTestDirectory;
	}	



	/**
	 * Two-step lookup. The first candidate is the fixed file questionimage.jpg in a folder named
	 * after the question id, for example "/bench/data/questions/images/q1/questionimage.jpg". The
	 * second is the question's questionimage property, taken as a path under the same images
	 * folder. The result is null when neither page exists.
	 */
	public String getQuestionImage(Question question)
	{
		if (question == null)
		{
			return null;
		}
		String questionpath = "/" + getCatalogId() + "/data/questions/images/" + question.getId() + "/questionimage.jpg";
		Page questionpage = getPageManager().getPage(questionpath);
		if (questionpage.exists())
		{
			return questionpath;
		}
		String questionimage = question.get("questionimage");

		questionpath = "/" + getCatalogId() + "/data/questions/images/" + questionimage;
		questionpage = getPageManager().getPage(questionpath);
		if (questionpage.exists())
		{
			return questionpath;
		}
		
		return null;
		
	}
	/**
	 * Only a question with a default category can have an image. The category's own folder under
	 * data/categories/images is tried first. Then the categoryimage property is tried, resolved
	 * under "/<catalog>/images/", which is a different root from the question images.
	 */
	public String getCategoryImage(Question question)
	{
		if (question == null)
		{
			return null;
		}
		if (question.getDefaultCategory() != null)
		{
			String questionpath = "/" + getCatalogId() + "/data/categories/images/" + question.getDefaultCategory().getId() +"/questionimage.jpg";
			Page questionpage = getPageManager().getPage(questionpath);
			if (questionpage.exists())
			{
				return questionpath;
			}
			
			String questionimage = question.getDefaultCategory().get("categoryimage");
			questionpath = "/" + getCatalogId() + "/images/" + questionimage;
			questionpage = getPageManager().getPage(questionpath);
			if (questionpage.exists())
			{
				return questionpath;
			}
			
		}
		return null;
		
	}
	
	
	
	
	/**
	 * Uses the same folder as question images but keyed by the response id. If the responseimage
	 * property is missing, it returns null without a second page check.
	 */
	public String getResponseImage(Response response)
	{
		if (response == null)
		{
			return null;
		}
		String questionpath = "/" + getCatalogId() + "/data/questions/images/" + response.getId() + "/questionimage.jpg";
		Page questionpage = getPageManager().getPage(questionpath);
		if (questionpage.exists())
		{
			return questionpath;
		}
		
		String questionimage = response.get("responseimage");
		if(questionimage==null)
		{
			return null;
		}
		questionpath = "/" + getCatalogId() + "/data/questions/images/" + questionimage;
		questionpage = getPageManager().getPage(questionpath);
		if (questionpage.exists())
		{
			return questionpath;
		}
		
		return null;
		
	}
	
	
	
	
	
	
	public TestPlanArchive getTestPlanArchive()
	{
		if(fieldPlanArchive==null)
		{
			fieldPlanArchive = (TestPlanArchive) getModuleManager().getBean(getCatalogId(), "testPlanArchive");
		}
		return fieldPlanArchive;
	}
	public CourseSearcher getCourseSearcher()
	{
		return (CourseSearcher) getSearcherManager().getSearcher(getCatalogId(), "course");
	}
	public LearningGroupSearcher getLearningGroupSearcher()

	{
		return (LearningGroupSearcher) getSearcherManager().getSearcher(getCatalogId(), "learningGroup");
	}
	public Course getCourse(String inString) 
	{
		return getCourseSearcher().loadCourse(inString);
	}
	public LearningGroup getLearningGroup(String inString)
	{
		return getLearningGroupSearcher().loadLearningGroup(inString);
	}
	public TestPlan getTestPlan(String inId)
	{
		return getTestPlanArchive().getTestPlan(inId);
	}
	public String getApplicationId()
	{
		return fieldApplicationId;
	}



	public void setApplicationId(String inApplicationId)
	{
		fieldApplicationId = inApplicationId;
	}



	/**
	 * Alias of get, so it also reads from the mode's settings record.
	 */
	public String getProperty(String inKey)
	{
		return  get(inKey);
	}
	@Override
	public String get(String inKey)
	{
		// Does the same work as getSettingsId, inline: no mode means the "default" record.
		String mode = getMode();
		if (mode == null)
		{
			mode = "default";
		}		
		Data target =getSearcherManager().getData(getCatalogId(),"testbenchsetting", mode);
		if (target != null)
		{
			return target.get(inKey);
		}
		return null;
	}
	
	/**
	 * Returns true whenever there is no plan, the node has no question, the node has no planentry,
	 * or the plan page has no permission by that name. Otherwise it loads the plan's XML page and
	 * finds the permission named by planentry. A permission with no root filter passes. A
	 * permission with a filter is evaluated against a copy of the request bound to the plan page,
	 * with "node" set so the filter can inspect the entry.
	 */
	public boolean showEntry(WebPageRequest inReq, TestPlan plan, TestNode inNode)
	{
		if (plan == null)
		{
			return true;
		}
		if (inNode.getQuestion() == null)
		{
			return true;
		}
		String path = "/WEB-INF/data/" + getCatalogId() + "/testplans/" + plan.getId() + ".xml";
		String planentry = inNode.get("planentry");
		if( planentry != null)
		{
			// Exposes the node on the caller's request too, and not only on the copy that the
			// filter is evaluated against.
			inReq.putPageValue("node", inNode);
			// The second argument tells the page manager whether a logged-in user is present.
			Page linkpage = getPageManager().getPage(path, inReq.getUser() != null);
			Permission filter = linkpage.getPermission(planentry);
			if (filter != null)
			{
				if(filter.getRootFilter() == null)
				{
					return true;
				}
				WebPageRequest req = inReq.copy(linkpage);
				req.putPageValue("node", inNode);
				return filter.passes( req );
			}
			else 
			{
				return true;
			}
		}
		return true;
	}
	
	/**
	 * Submission is blocked by the first node that is shown by showEntry, whose question is
	 * flagged required, and that has no response. Null nodes, nodes without questions and nodes
	 * hidden by the plan's filters never block, so a required question filtered out for this user
	 * does not count.
	 */
	public boolean canSubmit(WebPageRequest inReq, Test inTest)
	{
		for (Iterator iterator = inTest.getNodes().iterator(); iterator.hasNext();)
		{
			TestNode node = (TestNode) iterator.next();
			if (node == null)
			{
				continue;
			}
			if (node.getQuestion() == null)
			{
				continue;
			}
			if( showEntry(inReq, inTest.getTestPlan(), node))
			{
				if( node.getQuestion().getBoolean("required") )
				{
					if( !node.hasResponse())
					{
						return false;
					}
				}
			}
		}
		return true;
	}
	
	/**
	 * Inserts or updates the enrollment row for a user and group; a null user is ignored, while
	 * extraproperties must not be null. Fields are rewritten on every call, so adding the user
	 * again refreshes addeddate and replaces the role. The extra properties are copied last, so
	 * they can override any field set above. The user then gets a student number if they have
	 * none.
	 */
	public void addUserToClass(String userid, String  learningGroupId, String role, HashMap extraproperties )
	{
		if( userid == null)
		{
			return;
		}
		Searcher studentclasses =  getSearcherManager().getSearcher(getCatalogId(), "studentclasses");
		Data record = studentclasses.query().exact("userprofile", userid).exact("learninggroup", learningGroupId ).searchOne();
		if( record == null)
		{
			record = studentclasses.createNewData();
		}

		record.setSourcePath(learningGroupId);
		// The id is fixed as "<user>-<group>", for example "u7-g3", so a new row and an existing
		// one for the same pair end up with the same id.
		record.setId(userid + "-" + learningGroupId); 
		record.setProperty("userprofile", userid);
		record.setProperty("learninggroup", learningGroupId);
		record.setProperty("grouprole", role);
		record.setValue("addeddate", new Date() );
		
		Iterator iterator = extraproperties.keySet().iterator();
		while (iterator.hasNext()) {
			String key = (String) iterator.next();
			Object val = extraproperties.get(key);
			record.setValue(key, val);
		}
		
		studentclasses.saveData(record, null);
		
		assignStudentNumber(userid);
		
	}
	
	public void addUserToClass(String userid, String  learningGroupId, String role )
	{
		addUserToClass(userid,learningGroupId,role,new HashMap() );
		
	}
	/**
	 * Removes the one row that searchOne returns for the pair; nothing happens when no row
	 * matches.
	 */
	public void removeUserFromClass(String userid, String  learningGroupId )
	{
		Searcher studentclasses =  getSearcherManager().getSearcher(getCatalogId(), "studentclasses");
		Data record = studentclasses.query().exact("userprofile", userid).exact("learninggroup", learningGroupId ).searchOne();
		if( record != null)
		{
			studentclasses.delete(record, null);
		}
	}
	/**
	 * A number is assigned only when the user record exists and has no studentid yet, so later
	 * enrollments keep the first number. The user record is saved only in that case.
	 */
	public void assignStudentNumber(String inUserid)
	{
		Searcher searcher = getSearcherManager().getSearcher(getCatalogId(), "user");
		Data userprofile = (Data) searcher.searchById(inUserid );
		
		if( userprofile != null)
		{	
			if (userprofile.get("studentid") == null) 
			{
				userprofile.setProperty("studentid", nextStudentNumber() );
				searcher.saveData(userprofile, null);
			}
		}

		
	}

	/**
	 * Matches the given id against the learningGroup field of grouptest records.
	 */
	public HitTracker getTestPlansForCourse(String inCourseId)
	{
		Searcher studentclasses =  getSearcherManager().getSearcher(getCatalogId(), "grouptest");
		HitTracker hits = studentclasses.query().exact("learningGroup", inCourseId).search();
		return  hits;
	}

	/**
	 * The id of the testbenchsetting record of this mode, "default" when no mode is set.
	 */
	protected String getSettingsId()
	{
		return getMode() == null ? "default" : getMode();
	}

	/**
	 * Null when the mode's settings record is missing or has no value for the key.
	 */
	public String getSetting(String inId)
	{
		Data settings = getSearcherManager().getData(getCatalogId(), "testbenchsetting",  getSettingsId() );
		if (settings != null)
		{
			return settings.get(inId);
		}
		return null;
	}
	/**
	 * Boolean.parseBoolean treats only "true" in any case as true, so a missing record, a missing
	 * key, "yes" or "1" all give false.
	 */
	public boolean isSettingTrue(String inId)
	{
		Data settings = getSearcherManager().getData(getCatalogId(), "testbenchsetting",  getSettingsId() );
		if (settings != null)
		{
			return Boolean.parseBoolean( settings.get(inId) );
		}
		return false;
	}
	//short version
	public boolean is(String inId){
		return isSettingTrue(inId);
	}
	public boolean isTrue(String inId){
		return isSettingTrue(inId);
	}

	
	/**
	 * Returns null for a null user. Otherwise it uses match rather than exact on the user field,
	 * and the hits are studentclasses rows, not course records.
	 */
	public HitTracker getCoursesForUser(String inUser)
	{
		Searcher classlist =getSearcherManager().getSearcher(getCatalogId(), "studentclasses");
		if( inUser == null)
		{
			return null;
		}
		HitTracker hits = classlist.query().match("userprofile", inUser).search();
		return hits;
	}

	/**
	 * True when at least one studentclasses row pairs this user and group with the role
	 * "instructor".
	 */
	public boolean checkInstructor(User user, String courseGroup)
	{
		if( user == null)
		{
			return false;
		}
		HitTracker hits = getSearcherManager().getSearcher(getCatalogId(), "studentclasses").query().exact("grouprole", "instructor").exact("userprofile", user.getId()).exact("learninggroup", courseGroup).search();
		return hits.size() > 0;
	}
	
	public Searcher getSearcher(String inSearchType) {
		return getSearcherManager().getSearcher(getCatalogId(),inSearchType);
	}
	
	public Data getData(String inSearchType, String inId){
		return getSearcherManager().getData(getCatalogId(), inSearchType, inId);
	}

	/**
	 * Finds the newest test, sorted by date descending, for a user and plan. Course and class
	 * narrow the search only when they are non-null, because a null filter is left out rather than
	 * matched. Unlike the two-argument form, this one does not exclude completed tests.
	 */
	public Data findResumableTest(String inUser, String inCourse, String inClass, String inPlanId) 
	{
		TestSearcher searcher = (TestSearcher) getSearcher("test");

		SearchQuery query = searcher.createSearchQuery();
		query.addMatches("user",inUser);
		query.addMatches("plan",inPlanId);
		query.addSortBy("dateDown");
		if(inCourse != null)
		{
			query.addMatches("course",inCourse);
		}
		if(inClass != null)
		{
			query.addMatches("class",inClass);
		}
		HitTracker hits = searcher.search(query);
		if( hits.size() > 0)
		{
			return (Data) hits.get(0);
		}
		else 
		{
			return null;
		}

	}
	

	/**
	 * Double-checked lazy creation under a lock on this object. The counter keeps its value in
	 * studentcounter.properties in the catalog's WEB-INF data folder under the label idCount, and
	 * the parent folders are created first so that the file can be written.
	 */
	protected IntCounter getIntCounter()
	{
		if( fieldIntCounter == null)
		{
			synchronized(this) { if(fieldIntCounter == null)
			{
				fieldIntCounter = new IntCounter();
				fieldIntCounter.setLabelName("idCount");
				String path = null;
				
				path = "/WEB-INF/data/" + getCatalogId() + "/studentcounter.properties";
				
				Page prop = getPageManager().getPage(path);
				File file = new File( prop.getContentItem().getAbsolutePath());
				file.getParentFile().mkdirs();
				fieldIntCounter.setCounterFile( file  );
			} }
		}
		return fieldIntCounter;
	}

	
	/**
	 * The result is "O" followed by the next count, left-padded with zeros to six digits. For
	 * example, count 42 gives "O000042". A count of seven or more digits, such as 1234567, gets no
	 * padding and gives "O1234567". The method is synchronized so that two callers cannot get the
	 * same number through this object.
	 */
	public synchronized  String nextStudentNumber()
	{
		StringBuffer id = new StringBuffer("O");
		String countString = String.valueOf(getIntCounter().incrementCount() );
		int zeros = 6 - countString.length();
		for (int i = 0; i < zeros; i++) {
			id.append("0");
		}
		id.append( countString );
		return id.toString();
	}


	/**
	 * Computes the group's cap minus the number of rows with role student. For example, cap 30
	 * with 28 students gives 2, and 32 students gives -2, so the result can go negative. The group
	 * must exist, because its cap is read directly.
	 */
	public int getRemainingCap(String inLearningGroup)
	{
		LearningGroup group = getLearningGroup(inLearningGroup);
		
		Searcher classlist =getSearcherManager().getSearcher(getCatalogId(), "studentclasses");
		HitTracker hits = classlist.query().match("learninggroup", inLearningGroup).match("grouprole", "student").search();
		return  group.getCap() - hits.size();
		
	}
	public int getRemainingCap(LearningGroup inLearningGroup)
	{
		return getRemainingCap( inLearningGroup.getId() );
	}

	/**
	 * Looked up on every call rather than cached.
	 */
	public UserManager getUserManager()
	{
		return (UserManager) getModuleManager().getBean(getCatalogId(), "userManager");
	}


	/**
	 * Parses the fragment as HTML with Jsoup and returns only its text; null gives an empty
	 * string.
	 */
	public String clean(String inFragment)
	{
		if (inFragment == null) {
			return "";
		}
		return Jsoup.parse(inFragment).text();
	}


	/**
	 * The length check runs on the raw fragment, markup included, so a fragment at or under the
	 * limit is only cleaned and never cut. A longer one is reduced to text and rebuilt word by
	 * word, each word followed by a space, stopping before a word that would push the buffer past
	 * the limit. Example: "<b>one two three</b>" with limit 8 gives "one " (4), then 4+3=7 gives
	 * "one two ", then 8+5=13 stops, so the result is "one two ".
	 */
	public String clean(String inFragment, int length)
	{
		if (inFragment == null) {
			return "";
		}
		if (inFragment.length() > length) {
			String text = Jsoup.parse(inFragment).text();
			StringBuffer buffer = new StringBuffer();
			String[] words = text.split("\\s+");
			for (int i = 0; i < words.length; i++) {
				String nextword = words[i];
				if (buffer.length() + nextword.length() > length) {
					return buffer.toString();
				}
				buffer.append(nextword);
				buffer.append(" ");
			}
			return buffer.toString();
		}
		return clean(inFragment);
	}



	/**
	 * A null product gives null. Groups named in the product's classlist come first, in list
	 * order, and ids that do not resolve are skipped. Then, if classtemplate is not blank, groups
	 * sharing that template are added in startdate order, leaving out any already in the list.
	 */
	public ArrayList getClassesForProduct(Product p)
	{
		if (p == null)
			return null;
		
		List classes = (List)p.getValues("classlist");
		
		ArrayList groups = new ArrayList();
		if (classes != null)
		{
			for (Iterator iterator = classes.iterator(); iterator.hasNext();)
			{
				String classid = (String) iterator.next();
				LearningGroup g = getLearningGroup(classid);
				if (g != null)
				{
					groups.add(g);
				}
	
			}
		}
		String classtemplate = p.get("classtemplate");

		if (classtemplate != null && classtemplate.trim().length() > 0)
		{
			Searcher groupsearcher = getLearningGroupSearcher();
			HitTracker bytemplate  = groupsearcher.query().match("classtemplate", classtemplate).sort("startdate").search();
			for (Iterator iterator = bytemplate.iterator(); iterator.hasNext();)
			{
				Data target = (Data) iterator.next();
				LearningGroup g = getLearningGroup(target.getId());
				if (g != null && !groups.contains(g))
				{
					groups.add(g);
				}

			}

		}
		return groups;
	}


	/**
	 * Builds a virtual request for the application's welcome template and loads the mail settings
	 * from it. It puts the user, the message and the password from decryptPassword on that
	 * request, then sends to the user's primary email with the user's toString as the display
	 * name. Any failure is rethrown as OpenEditException.
	 */
	public void sendWelcomeEmail(User inUser, String inMessage)
	{
		try {
			// Called only so that the media archive is resolved and cached; the returned value is
			// not used.
			getMediaArchive();
			String templatepage = "/" + getApplicationId() + "/views/modules/userprofile/edit/admin/welcometemplate.html";
			
			RequestUtils rutil = (RequestUtils) getModuleManager().getBean("requestUtils");
			BaseWebPageRequest context = (BaseWebPageRequest)rutil.createVirtualPageRequest(templatepage, inUser, null);
			
			TemplateWebEmail mailer = this.getPostMail().getTemplateWebEmail() ;
			mailer.loadSettings(context);
			mailer.setMailTemplatePath(templatepage);
			context.putPageValue("target", inUser);
			context.putPageValue("message", inMessage);

			context.putPageValue("password", getUserManager().decryptPassword(inUser));
			
			
			InternetAddress recipient = new InternetAddress();
			recipient.setAddress(inUser.getEmail());
			recipient.setPersonal(inUser.toString());
			
			mailer.setRecipient(recipient);
			mailer.send();
			
		} catch (Exception e) {
			throw new OpenEditException(e);
		}
	}

	public void sendEmail(User inUser, WebPageRequest inReq, String inSubject)
	{
		sendEmail(inUser, inReq, inSubject, null);
	}
	
	/**
	 * The template path comes from the request's emaillayout value, and the request is copied onto
	 * that page so that the template sees the caller's context. Recipients are the primary email,
	 * plus email2 and email3 when set, all with the same display name. Attachments are applied
	 * only when the list is non-null.
	 */
	public void sendEmail(User inUser, WebPageRequest inReq, String inSubject, List attachments)
	{
		try {
			MediaArchive archive = getMediaArchive();
			String templatepage = inReq.findValue("emaillayout"); 
			WebPageRequest context = inReq.copy(archive.getPageManager().getPage(templatepage) );
			TemplateWebEmail mailer = this.getPostMail().getTemplateWebEmail() ;
			mailer.loadSettings(context);
			mailer.setMailTemplatePath(templatepage);
			mailer.setSubject(inSubject);
			if(attachments!=null)
			{
				mailer.setFileAttachments(attachments);
			}
			context.putPageValue("target", inUser);
			
			java.util.ArrayList<InternetAddress> recipients = new java.util.ArrayList<InternetAddress>();
			InternetAddress recipient = new InternetAddress();
			recipient.setAddress(inUser.getEmail());
			recipient.setPersonal(inUser.toString());
			recipients.add(recipient);
			
			if(inUser.get("email2")!=null)
			{
				recipient = new InternetAddress();
				recipient.setAddress(inUser.get("email2"));
				recipient.setPersonal(inUser.toString());
				recipients.add(recipient);
			}
			if(inUser.get("email3")!=null)
			{
				recipient = new InternetAddress();
				recipient.setAddress(inUser.get("email3"));
				recipient.setPersonal(inUser.toString());
				recipients.add(recipient);
			}
			mailer.setRecipients(recipients);
			mailer.send();
			
		} catch (Exception e) {
			throw new OpenEditException(e);
		}
	}

	/**
	 * Drops the cached plans, courses and learning groups, then the media archive's asset caches
	 * and its field definition cache, so that edited records and definitions are reread.
	 */
	public void clearCaches()
	{
		getTestPlanArchive().clear();
		getCourseSearcher().clear();
		getLearningGroupSearcher().clear();
		getMediaArchive().clearAll();
		getMediaArchive().clearCaches();
		getMediaArchive().getPropertyDetailsArchive().clearCache();
	}

	//shortcut for moduleManager.getBean stuff
	public Object getBean(String inBean) {
		return getModuleManager().getBean(getCatalogId(), inBean);
	}

	/**
	 * Writes one key into the mode's settings record, creating the record with the mode id if it
	 * does not exist. The save goes through the media archive under the testbenchsetting type.
	 */
	public void saveSetting(String inKey, Object inValue) 
	{
		Data settings = getSearcherManager().getData(getCatalogId(), "testbenchsetting",  getSettingsId());
		if (settings == null)
		{
			settings = getSearcher("testbenchsetting").createNewData();
			settings.setId(getSettingsId());
		}
		settings.setValue(inKey, inValue);
		getMediaArchive().saveData("testbenchsetting", settings);
	}
	
	/**
	 * The stored value is cast to Date, so the key must have been saved as a Date object, for
	 * example through saveSetting; any other type throws ClassCastException.
	 */
	public Date getDateSetting(String inId) 
	{
		Data settings = getSearcherManager().getData(getCatalogId(), "testbenchsetting",  getSettingsId());
		if (settings != null)
		{
			return (Date) settings.getValue(inId);
		}
		return null;
	}
	
	/**
	 * The order of preference is the domainroot setting, then the siteroot page property of the
	 * application's index page, then a fixed local default.
	 */
	public String getSiteRoot()
	{
		String serverroot = getSetting("domainroot");
		if(serverroot!=null)
		{
			return serverroot;
		}
		
		String root = "http://localhost:8080";
		PageProperty property = getPageManager().getPage("/" + getApplicationId() + "/index.html").getPageSettings().getProperty("siteroot");

		if(property!=null)
		{
			root = property.getValue();
		}
		return root;
	}

	public void addPlanToCourse(Course inCourse, TestPlan inPlan)
	{
		addPlanToCourse(inCourse, inPlan, null );
		
	}
	/**
	 * Inserts or updates the moduleactivities link for a course and plan. The order is overwritten
	 * on every call, so the two-argument form resets an existing link's order to null.
	 */
	public void addPlanToCourse(Course inCourse, TestPlan inPlan, Integer ordering)
	{
		Searcher modactivities = getSearcher("moduleactivities");
		Data data = modactivities.query().exact("course", inCourse.getId()).exact("testplan", inPlan.getId()).searchOne();
		if( data == null)
		{
			data = modactivities.createNewData();
			data.setValue("course",inCourse.getId());
			data.setValue("testplan", inPlan.getId());
		}
		data.setValue("order", ordering );
		modactivities.saveData(data);
	}

	/**
	 * Creates the classactivities link only when it is missing; an existing link is saved again
	 * unchanged.
	 */
	public void addActivityToGroup(LearningGroup inGroup, TestPlan inPlan)
	{
		Searcher modactivities = getSearcher("classactivities");
		Data data = modactivities.query().exact("learninggroup", inGroup.getId()).exact("testplan", inPlan.getId()).searchOne();
		if( data == null)
		{
			data = modactivities.createNewData();
			data.setValue("learninggroup",inGroup.getId());
			data.setValue("testplan", inPlan.getId());
		}
		modactivities.saveData(data);
		
	}

	
	public void addModuleToTemplate(Course inCourse, Data inTemplate)
	{
		addModuleToTemplate( inCourse, inTemplate, null);
	}
	/**
	 * Same insert-or-update as addPlanToCourse, but the link joins a course to a class template in
	 * classmodules, and the order is likewise replaced, with null when none is given.
	 */
	public void addModuleToTemplate(Course inCourse, Data inTemplate, Integer ordering)
	{
		Searcher modactivities = getSearcher("classmodules");
		Data data = modactivities.query().exact("course", inCourse.getId()).exact("classtemplate",inTemplate.getId()).searchOne();
		if( data == null)
		{
			data = modactivities.createNewData();
			data.setValue("course",inCourse.getId());
			data.setValue("classtemplate",inTemplate.getId());
		}
		data.setValue("order", ordering );
		modactivities.saveData(data);
		
	}

	/**
	 * Uses the value from getDouble("passmark"), falling back to 0.7 when it is absent.
	 */
	public Double getDefaultPassmark()
	{
		Double passmark = getDouble("passmark");
		if( passmark == null)
		{
			passmark = .7d;
		}
		return passmark;
	}

	/**
	 * A page value "canviewplan-<planid>" set to false blocks the launch; a missing value does
	 * not. Plans are otherwise launched in course order: a plan at index 2 needs the plan at index
	 * 1 passed by this user. The first plan, and a plan not in the course (index -1), skip that
	 * check.
	 */
	public boolean canLaunchTest(WebPageRequest inReq, User inUser, TestPlan inPlan, Course inCourse)
	{
		Boolean permission = (Boolean) inReq.getPageValue("canviewplan-" +  inPlan.getId() ) ;
		if(permission != null)
		{
			if( permission == false)
			{
				return false;
			}
		}
		
		int index = inCourse.getTestPlans().indexOf( inPlan );
		if( index > 0)
		{
			TestPlan previous = (TestPlan)inCourse.getTestPlans().get(index-1);
			if(!previous.hasPassed(inUser, this))
			{
				return false;
			}
		}
		return true;
	}
	/**
	 * The user must first be allowed the "start" action on the class's course path. When the group
	 * uses launch rules, the course that comes before this one in the group's course list must be
	 * passed in that group; the first course and a course not listed skip the check.
	 */
	public boolean canLaunchCourse(WebPageRequest inReq, User inUser, LearningGroup inGroup, Course inCourse)
	{
		String path =  getApplicationId() + "/classes/" + inGroup.getId() + "/courses/" + inCourse.getId() + "/";
		boolean cando = inReq.getPageStreamer().canDo("start", path); 
		if( !cando)
		{
			return false;
		}
		if( inGroup.useLaunchRules() )
		{
			int index = inGroup.getCourses().stream().map(entry -> entry.getCourse()).toList().indexOf( inCourse );
			if( index > 0)
			{
				Course previous = inGroup.getCourses().get(index-1).getCourse();
				if(!previous.hasPassed(inReq, inGroup, inUser, this))
				{
					return false;
				}

			}
		}		
		return true;
	}

	public void fireLearningEvent(User inUser,  String inVerb,  Data inData, String inSearchType)
	{
		fireLearningEvent( null, inUser,  inVerb,   inData, inSearchType,null);
	}
	public void fireLearningEvent( WebPageRequest inReq, User inUser,  String inVerb,  Data inData, String inSearchType)
	{
		fireLearningEvent( inReq,  inUser,  inVerb,   inData, inSearchType,null);
	}
	
	
	/**
	 * Setting skipstatement=true on the request suppresses the event. Extra details go into the
	 * event map before the assistant adds request data, so the assistant's values win when keys
	 * collide. The name falls back to the data's name only if nothing set it. A Test source also
	 * carries its id, class, course and plan as testid, learningGroup, course and testplan.
	 */
	public void fireLearningEvent( WebPageRequest inReq, User inUser,  String inVerb,  Data inData, String inSearchType, Map inExtraDetails)
	{

		if(inReq!= null)
		{
			String skipStatement = inReq.findValue("skipstatement");
			
			if(Boolean.parseBoolean(skipStatement))
			{
				return;
			}
		}

		WebEvent event = new WebEvent();
		TinCanIDAssistant assistant = getTinCanAssistant();
		event.setSearchType(inSearchType);
		event.setUser(inUser);
		event.setOperation(inVerb);
		event.setSource(inData);
		event.setCatalogId( getCatalogId());
		
		if(inExtraDetails != null)
		{
			event.getMap().putAll( inExtraDetails );
		}
		
		if(inReq != null)
		{
			assistant.populateExtraData( inReq, event );
		}
		
		if(inData!=null && event.getName() == null)
		{
			event.setName( inData.getName() );
		}
		if(inData instanceof Test)
		{
			event.setProperty("testid", inData.getId() );
			event.setProperty("learningGroup",inData.get("class") );
			event.setProperty("course",inData.get("course") );
			event.setProperty("testplan",inData.get("plan"));
		}
		
		getEventManager().fireEvent(event);
	}

	/**
	 * A new formatter is created on each call, so the result uses the server's default time zone
	 * at that moment.
	 */
	public String getYear() {
		Date now = new Date();
		SimpleDateFormat format = new SimpleDateFormat("yyyy");
		return format.format(now);
	}
	
	/**
	 * Day first, for example "05/03/2024" for 5 March.
	 */
	public String getTodaysDate() {
		Date now = new Date();
		SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy");
		return format.format(now);
	}
	
	/**
	 * Takes a number of seconds as a Long, an Integer or a numeric String and formats it as hours,
	 * minutes and seconds. For example, 3725 gives "01:02:05". Hours do not roll into days, so
	 * 90000 gives "25:00:00". Null and empty strings give null, and a non-numeric string returns
	 * "NaN: " followed by the input.
	 */
	public String getFriendlyTimePeriod(Object inTimePeriod)
	{
		Long value = null;
		if(inTimePeriod==null) {
			return null;
		}else if( inTimePeriod instanceof Long){
			value = (Long) inTimePeriod;
		}else if( inTimePeriod instanceof String){
			String timePeriod = (String) inTimePeriod;
			if(timePeriod.length() == 0) {
				return null;
			}
			try{
				value = Long.valueOf(timePeriod);
			}catch(NumberFormatException e){
				e.printStackTrace();
				return "NaN: " + timePeriod;
			}
		}else if(inTimePeriod instanceof Integer){
			value = new Long(((Integer) inTimePeriod).intValue());
		}
		value = value * 1000;
		return DurationFormatUtils.formatDuration(value, "HH':'mm':'ss");
	}

	/**
	 * Newest test for the user and plan whose status is not "complete"; null when there is none.
	 */
	public Data findResumableTest(String userid, String inTestPlan)
	{
		TestSearcher searcher = getTestSearcher();
		Data test = searcher.query().match("user", userid).match("plan", inTestPlan).not("status", "complete").sort("dateDown").searchOne();
		return test;
	
	}
	/**
	 * Newest test for the user and plan, of any status.
	 */
	public Data findExistingTest(String userid, String inTestPlan)
	{
		TestSearcher searcher = getTestSearcher();
		Data test = searcher.query().match("user", userid).match("plan", inTestPlan).sort("dateDown").searchOne();
		return test;
	
	}

	/**
	 * Joins the media database id, the fixed originals download service path and the archive's
	 * link to the asset's original.
	 */
	public String getOriginalDownloadUrl(Asset inAsset){
		MediaArchive archive = getMediaArchive();
		String url = "/" + archive.getMediaDbId() + "/services/module/asset/downloads/originals/" + archive.asLinkToOriginal(inAsset);
		return url;
	}
	
	public String getOriginalDownloadUrl(String inId)
	{
		MediaArchive archive = getMediaArchive();
		Asset asset = archive.getAsset(inId);
		return getOriginalDownloadUrl(asset);
	}
	
	/**
	 * Returns a value from 0 to 49 inclusive, from a new Random on each call.
	 */
	public int getRandom() {
		Random random = new Random();
		return random.nextInt(50);
	}
	
	
	public void getTestAnalysis(String inTestPlan, String inLearningGroup) {
		
		
	}

	
	/**
	 * Measures the period from the date to now and prints only its non-zero fields, each with a
	 * suffix. For example, a date one day and three hours ago gives "1d 3h". Months and minutes
	 * both use "m", and milliseconds are not printed.
	 */
	public String getDifferenceFromNow(Date inDate){
		Period period = new Period(inDate.getTime(), System.currentTimeMillis());
		PeriodFormatter formatterBuilder = new PeriodFormatterBuilder()
	     .appendYears()
	     .appendSuffix("y")
	     .appendMonths()
	     .appendSuffix("m")
	     .appendWeeks()
	     .appendSuffix("w")
	     .appendDays()
	     .appendSuffix("d ")
	     .appendHours()
	     .appendSuffix("h")
	     .appendMinutes()
	     .appendSuffix("m")
	     .appendSeconds()
	     .appendSuffix("s")
	     .printZeroNever()
	     .toFormatter();


		return formatterBuilder.print(period);
	}

	/**
	 * A null user gives false; otherwise it is true when a studentclasses row pairs the user with
	 * the class.
	 */
	public Boolean isUserInClass(String inUserId, String inClassId)
	{
		if(inUserId==null)
		{
			return false;
		}
		
		Data row = getSearcher("studentclasses")
			.query()
			.exact("userprofile", inUserId)
			.exact("learninggroup", inClassId)
			.searchOne();
		return row!=null;
	}

	/**
	 * Searches the class's tracking rows, matched exactly by plan when one is given, or by class
	 * alone when not. Each row whose lastonlinestatus is missing, or at least the given number of
	 * seconds old, is reloaded and saved as offline with the time set to now. For example, with
	 * seconds=60, a row last seen 90 seconds ago is marked offline. The returned tracker is the
	 * search made before these saves.
	 */
	public HitTracker updateOnlineStatus(Integer seconds, String classid, String planid)
	{
		Searcher activityparticipanttracking = getSearcher("activityparticipanttracking");
		HitTracker participants = null;
		if (planid != null)
		{
			participants = activityparticipanttracking.query().exact("learninggroup",classid).exact("testplan",planid).facet("onlinestatus").search();
		} else {
			participants = activityparticipanttracking.query().match("learninggroup",classid).facet("onlinestatus").search();
		}
		for (Iterator iterator = participants.iterator(); iterator.hasNext();)
		{
			Data hit = (Data) iterator.next();
			Date lastonlinestatus = (Date) hit.getValue("lastonlinestatus");  
			Date now = new Date();
			if(lastonlinestatus !=null)
			{
				if(now.getTime() - lastonlinestatus.getTime() >= (seconds *1000))
				{
					Data real = (Data)activityparticipanttracking.searchById(hit.getId());
					real.setValue("lastonlinestatus",now);
					real.setValue("onlinestatus","offline");
					activityparticipanttracking.saveData(real);
				}
				
			}
			if(lastonlinestatus == null)
			{
				Data real = (Data)activityparticipanttracking.searchById(hit.getId());
				real.setValue("lastonlinestatus",now);
				real.setValue("onlinestatus","offline");
				activityparticipanttracking.saveData(real);
			}
		}
		
		return participants;
	}

	/**
	 * Returns the number of users the bench server reports as connected.
	 */
	public int getActiveUserCount(String inClassId, String inActivityId)
	{
		return getBenchServer().getConnectedUsers().size();
		
		
	}
	
	/**
	 * Counts the class's non-instructor members for whom isOnline is true, asking the bench server
	 * about each one.
	 */
	public int getActiveUserCount(String inClassId)
	{
		int count = 0;
		for (Iterator iterator = getSearcher("studentclasses").query().match("learninggroup", inClassId).not("grouprole","instructor").search().iterator(); iterator.hasNext();)
		{
			if (isOnline(inClassId, ((Data) iterator.next()).get("userprofile")))
			{
				count++;
			}
		}
		return count;


	}

	/**
	 * Subtracts the online count from the number of non-instructor members. The two numbers come
	 * from separate searches, so a membership change between them can skew the difference.
	 */
	public int getOfflineUserCount(String inClassId)
	{
		Searcher classlist = getSearcherManager().getSearcher(getCatalogId(), "studentclasses");
		
		HitTracker studentlist = classlist.query().match("learninggroup", inClassId).not("grouprole","instructor").search();
		
		int activecount = getActiveUserCount( inClassId );
		
		return studentlist.size() - activecount;
	}
	
	public boolean isOnline(String inClassId, String inUserid) 
	{ 
		return getBenchServer().isUserConnected(inUserid);
	}
	public boolean isDialedIn(String inClassId, String inUserid)
	{
		return getTwilioManager().isUserConnected(inUserid); 
	}
	/**
	 * Adds up the proxycount field of each online non-instructor member. A missing or non-numeric
	 * count is logged and adds nothing.
	 */
	public int getOnlineProxyCount(String inClassId)
	{
		Searcher classlist = getSearcherManager().getSearcher(getCatalogId(), "studentclasses");
		
		HitTracker studentlist = classlist.query().match("learninggroup", inClassId).not("grouprole","instructor").search(); 
		
		int totalonlineproxies = 0;
		
		for (Iterator iterator = studentlist.iterator(); iterator.hasNext();) 
		{
			Data participantinfo = (Data) iterator.next();
			if(isOnline(inClassId,participantinfo.get("userprofile")))
			{
				try
				{
					int proxies = Integer.parseInt(participantinfo.get("proxycount"));
					totalonlineproxies += proxies;
				}
				catch(Exception e)
				{
					
					log.info("no proxies");
				}
			}
			
		}
		
		return totalonlineproxies;
	}
	/**
	 * Like the one-argument version, but each online member's count comes from their uservoteclass
	 * row for the given vote class; members without a row add nothing.
	 */
	public int getOnlineProxyCount(String inClassId, String inVoteClass)
	{
		Searcher classlist = getSearcherManager().getSearcher(getCatalogId(), "studentclasses");
		Searcher voteclass =  getSearcherManager().getSearcher(getCatalogId(), "uservoteclass");
		
		HitTracker studentlist = classlist.query().match("learninggroup", inClassId).not("grouprole","instructor").search(); 
		
		int totalonlineproxies = 0;
		
		for (Iterator iterator = studentlist.iterator(); iterator.hasNext();) 
		{
			Data participantinfo = (Data) iterator.next();
			if(isOnline(inClassId,participantinfo.get("userprofile")))
			{
				try
				{
					BaseData foruser = (BaseData)voteclass.query().exact("voteclass",inVoteClass).exact("userid",participantinfo.get("userprofile")).searchOne();
					if(foruser != null)
					{
						totalonlineproxies += foruser.getInt("proxycount");
					}
				}
				catch(Exception e)
				{
					
					log.info("no proxies");
				}
			}
			
		}
		
		return totalonlineproxies;
	}
	
	public TestManager getTestManager() {
		return getTestSearcher().getTestManager();
	}

	/**
	 * Collects the user ids of every member row in the group, instructors included, in search
	 * order.
	 */
	public List loadUserIds(String inGroup)
	{
		ArrayList ids = new ArrayList();
		Searcher searcher = getSearcher("studentclasses");
		HitTracker list = searcher.query().match("learninggroup",inGroup).search();
		for (Iterator iterator = list.iterator(); iterator.hasNext();)
		{
			Data hit = (Data) iterator.next();
			String id = hit.get("userprofile");
			ids.add( id);
		}
		return ids;
	}

	public LiveTestManager getLiveTestManager()
	{
		return (LiveTestManager)getModuleManager().getBean(getCatalogId(), "liveTestManager");
	}

	/**
	 * Inserts or updates the classmodules link for a course and group, replacing its order each
	 * time.
	 */
	public void addCourseToGroup(Course inCourse, LearningGroup inGroup, int order) 
	{
		Searcher modactivities = getSearcher("classmodules");
		Data data = modactivities.query().exact("course", inCourse.getId()).exact("learninggroup", inGroup.getId()).searchOne();
		if( data == null)
		{
			data = modactivities.createNewData();
			data.setValue("course",inCourse.getId());
			data.setValue("learninggroup", inGroup.getId());
		}
		data.setValue("order", order);
		modactivities.saveData(data);
	}

	

	/**
	 * The order is set to the number of courses the group lists when called, for example 3 when it
	 * already has three, and an existing link is given that value too.
	 */
	public void addCourseToGroup(Course inCourse, LearningGroup inGroup) 
	{
		Searcher modactivities = getSearcher("classmodules");
		Data data = modactivities.query().exact("course", inCourse.getId()).exact("learninggroup", inGroup.getId()).searchOne();
		if( data == null)
		{
			data = modactivities.createNewData();
			data.setValue("course",inCourse.getId());
			data.setValue("learninggroup", inGroup.getId());
		}
		data.setValue("order", inGroup.getCourses().size() );
		modactivities.saveData(data);
	}

	public void setStartTime(WebPageRequest inReq)
	{
		inReq.putSessionValue("starttime",new Date() );
	}
	/**
	 * The first call without a stored start records one and returns 0. Later calls return whole
	 * seconds, truncated, so 1999 ms counts as 1.
	 */
	public long getElapsedSeconds(WebPageRequest inReq)
	{
		Date start = (Date)inReq.getSessionValue("starttime");
		if(start ==null)
		{
			setStartTime(inReq);
			start = new Date();
		}
		Date now = new Date();
		long seconds = ((now.getTime() - start.getTime() ) / 1000);
		return seconds;
	}

	/**
	 * Compares only digits, so "(12) 345-67" equals "1234567". The key names the user field that
	 * holds the phone number. It scans every user in order and returns the first match, reloaded
	 * through the user manager. The value must not be null.
	 */
	public User getUserByPhone(String inKey, String inValue)
	{
		for (Iterator iterator = getUserManager().getUsers().iterator(); iterator.hasNext();)
		{
			Data user = (Data) iterator.next();
			String phone = user.get(inKey);
			if( phone == null)
			{
				continue;
			}
			phone = phone.replaceAll("[^0-9]","");
			inValue = inValue.replaceAll("[^0-9]","");
			if( inValue.equals(phone))
			{
				return getUserManager().getUser(user.getId());
			}
		}
		return null;
	}

	public ConversionBuilder conversion()
	{
		return (ConversionBuilder)getModuleManager().getBean("conversionBuilder");
	}
	
	/**
	 * For an existing user, makes sure a profile record exists, then copies firstName, lastName,
	 * firstname, lastname and email from the user only where the profile has no value yet. Other
	 * user properties are not copied. The profile is saved only if it was created or a field was
	 * filled in. Unknown users are skipped.
	 */
	public void validateProfile(String inId)
	{
		User user = getUserManager().getUser(inId);
		Searcher userprofiles =  getSearcher("userprofile");
		if( user != null)
		{	
			UserProfile profile = (UserProfile) userprofiles.searchById(inId);
			boolean needssave = false;
			if (profile == null) 
			{
				profile = (UserProfile) userprofiles.createNewData();
				profile.setId(inId);
				needssave = true;
			}
			for (Iterator iterator = user.getProperties().keySet().iterator(); iterator.hasNext();)
			{
				String key = (String) iterator.next();
				if( "emrecordstatus".equals( key ) )
				{
					continue;
				}
				
				String has[] = new String[]{"firstName", "lastName", "firstname", "lastname", "email"} ;
				Collection keylist = Arrays.asList(has);

				String val = user.get(key);
				
				if( keylist.contains(key) ){
					if( profile.get(key) == null )
					{
						profile.setValue(key,val);
						needssave = true;
					}
				}
				
			}
			if( needssave)
			{
				userprofiles.saveData(profile);
			}
		}

	}

	public String getEnterMediaKey(User user){
		return getUserManager().getStringEncryption().getEnterMediaKey(user);
	}
	public LiveStreamManager getLiveStreamManager()
	{
		return (LiveStreamManager)getBean("liveStreamManager");
	}
	
	/**
	 * With a source path given, the file goes straight there. Otherwise inVals, which must not be
	 * null, is filled with file metadata, date parts and a short guid, and the source path is
	 * taken from the sourcepath value, then the catalog's upload setting, then
	 * "receivedfiles/${id}". That path is expanded against inVals. The file is moved, not copied,
	 * into the originals folder, with doubled slashes collapsed, and then imported and saved as an
	 * asset with a null id.
	 */
	public Asset createAsset(Page inItem, HashMap inVals, User inUser, String inSourcepath)
	{
		Asset asset = null;
		
		MediaArchive archive = getMediaArchive();
		archive.getAssetSearcher();
		SearcherManager sm = archive.getSearcherManager();
		
		AssetImporter importer = archive.getAssetImporter();
		
		String id = null;
		
		if (inSourcepath == null)
		{
			inVals.put("filename", inItem.getName());
			String ext = PathUtilities.extractPageType(inItem.getName());
			String render = archive.getMediaRenderType(ext);
			inVals.put("extension", ext);
			inVals.put("rendertype",  render);
			
			
			String	guid = UUID.randomUUID().toString();
			// Keeps the first 13 characters of a random UUID. For example, "1a2b3c4d-5e6f-…" gives
			// "1a2b3c4d-5e6f", from which the next line builds "1a/b3c4d5e6f".
			String sguid = guid.substring(0, Math.min(guid.length(), 13));
			inVals.put("guid", sguid);
			inVals.put("splitguid",  sguid.substring(0, 2) + "/" + sguid.substring(3).replace("-", ""));

			String df = DateStorageUtil.getStorageUtil().formatDateObj(new Date(), "yyyyMM");
			inVals.put("formatteddate", df );
			df = DateStorageUtil.getStorageUtil().formatDateObj(new Date(), "yyyy/MM");
			inVals.put("formattedmonth", df );			
			
			
			String importpath = (String) inVals.get("importpath");
			if(importpath!=null) {
				String filename = PathUtilities.extractFileName(importpath);
				inVals.put("filename", filename);
			}
			// Default to receivedfiles/${id}
			inSourcepath = (String)inVals.get("sourcepath");
			if (inSourcepath == null)
			{
				inSourcepath = archive.getCatalogSettingValue("catalogassetupload");
			}
			if (inSourcepath == null || inSourcepath.length() == 0)
			{
				inSourcepath = "receivedfiles/${id}";
			}
			
			inSourcepath = sm.getValue(archive.getCatalogId(),inSourcepath,inVals);
		}


		
		String path = "/WEB-INF/data/"+ archive.getCatalogId() + "/originals/" + inSourcepath + "/" + inItem.getName();
		
		path = path.replace("//","/");
		Page newfile = archive.getPageManager().getPage(path);
		
		archive.getPageManager().movePage(inItem, newfile);
		

		
		asset = importer.createAssetFromPage(archive, false, inUser, newfile, id);
		importer.saveAsset(archive, inUser, asset);		
		
		return asset;
		
		
	}
	
	public boolean isMuted(String inId)
	{
		return getTwilioManager().isMuted(inId);
	}
/**
 * The whole URL must match, with an http or https scheme. The id is the text after youtu.be/, v/,
 * u/<char>/, embed/ or watch?v=, up to the first #, & or ?. For example, a path ending in
 * watch?v=abc123&t=5 gives "abc123". The result is null when nothing matches.
 */
public String getYoutubeId(String inUrl)
{
	 String vId = null;
     Pattern pattern = Pattern.compile("^https?://.*(?:youtu.be/|v/|u/\\w/|embed/|watch\\?v=)([^#&?]*).*$", Pattern.CASE_INSENSITIVE);
     Matcher matcher = pattern.matcher(inUrl);
     if (matcher.matches()){
            vId = matcher.group(1);  
     }

     return vId;
}

public org.entermediadb.asset.Category createPodFolder(String inId) {
	LearningGroup group = getLearningGroup(inId);
	return createPodFolder(group);
}

/**
 * The category id is the group id plus "podassets", filed under a top-level "Pods" path that is
 * created if needed. The category is created and named after the group only when missing; an
 * existing one is returned as it is.
 */
public org.entermediadb.asset.Category createPodFolder(LearningGroup group) {
	MediaArchive mediaArchive = getMediaArchive();
	org.entermediadb.asset.Category parents = mediaArchive.createCategoryPath("Pods");
	String categoryid = group.getId() + "podassets";
	org.entermediadb.asset.Category category = mediaArchive.getCategory(categoryid);
	
	if(category == null) {
		category = (org.entermediadb.asset.Category)mediaArchive.getCategorySearcher().createNewData();
		category.setId(categoryid);
		category.setParentCategory(parents);
		category.setName(group.getName());
		mediaArchive.getCategorySearcher().saveCategory(category);
	}
	return category;
}

public TestBench()
{
	super();
}



/**
 * Uses lookbehinds to find the id anywhere in the string, ending at #, & or ?, and returns the
 * literal "error" when none is found.
 */
private String getYouTubeId(String youTubeUrl) {
    String pattern = "(?<=youtu.be/|watch\\?v=|/videos/|embed\\/)[^#\\&\\?]*";
    Pattern compiledPattern = Pattern.compile(pattern);
    Matcher matcher = compiledPattern.matcher(youTubeUrl);
    if(matcher.find()){
        return matcher.group();
    } else {
        return "error";
    }
}


/**
 * Case-insensitive and scheme-free; group 1 captures the video id. isYouTubeUrl requires the whole
 * string to match, while the thumbnail and extract methods call find.
 */
private final Pattern YOUTUBE_PATTERN =
        Pattern.compile(".*(?:youtu.be\\/|v\\/|u\\/\\w\\/|embed\\/|watch\\?v=)([^#\\&\\?]*).*", Pattern.CASE_INSENSITIVE);
// Regex patterns
    private static final Pattern VIMEO_PATTERN = Pattern.compile(
    		 "[http|https]+:\\/\\/(?:www\\.|)vimeo\\.com\\/([a-zA-Z0-9_\\-]+)(&.+)?",
        Pattern.CASE_INSENSITIVE);
	public boolean isYouTubeUrl(String url) {
		return YOUTUBE_PATTERN.matcher(url).matches();
	}  
    
    public boolean isVimeoUrl(String url) {
        return VIMEO_PATTERN.matcher(url).matches();
    }   
    
    private final String YOUTUBE_THUMBNAIL_URL = "//i.ytimg.com/vi/";
    private final String YOUTUBE_THUMBNAIL_SIZE = "/hqdefault.jpg";
    
    /**
     * Builds a protocol-relative thumbnail path from the captured id and a fixed high-quality
     * image name; null when the URL does not match.
     */
    public String getYouTubeThumbnailUrl(String url) {
        final Matcher youtube = YOUTUBE_PATTERN.matcher(url);
        if (!youtube.find()) {
            return null;
        }
        final String group = youtube.group(1);
        return YOUTUBE_THUMBNAIL_URL + group + YOUTUBE_THUMBNAIL_SIZE;
    }
    
    /**
     * Returns -1 when the pattern does not match. The captured segment may contain letters, and a
     * non-numeric segment makes Long.valueOf throw NumberFormatException.
     */
    public long getVimeoVideoId(String url) {
        final Matcher vimeo = VIMEO_PATTERN.matcher(url);
        if (!vimeo.find()) {
            return -1;
        }
        return Long.valueOf(vimeo.group(1));
    }

  public String extractYoutubeId(String ytUrl) 
  {
	  final Matcher youtube = YOUTUBE_PATTERN.matcher(ytUrl);
      if (!youtube.find()) {
          return null;
      }
      return youtube.group(1);
  }
  /**
   * Fetches the page over the network with Jsoup, blocking until it answers, and returns its
   * title. Any failure is logged and gives null.
   */
  public String scrapeTitle(String inUrl)
  {
	  String title = null;
	      try
			{
				Document doc = Jsoup.connect(inUrl).get();
				  title = doc.title();
				return title;
			}
		
			catch (Exception e)
			{
			  log.info("inUrl had no title" + inUrl);
			  return null;
		    }
	 
  }
  
}
