package org.cytazo.testbench.modules;

import edu.emory.mathcs.backport.java.util.Arrays;

import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.Executors;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.entermediadb.asset.Asset;
import org.entermediadb.asset.Category;
import org.entermediadb.asset.MediaArchive;
import org.entermediadb.asset.modules.AdminModule;
import org.entermediadb.asset.search.AssetSearcher;
import org.entermediadb.asset.upload.FileUpload;
import org.entermediadb.asset.upload.FileUploadItem;
import org.entermediadb.asset.upload.UploadRequest;
import org.entermediadb.authenticate.AutoLoginProvider;
import org.entermediadb.authenticate.AutoLoginResult;
import org.entermediadb.elasticsearch.categories.ElasticCategorySearcher;
import org.cytazo.testbench.PlanEntry;
import org.cytazo.testbench.Question;
import org.cytazo.testbench.Response;
import org.cytazo.testbench.Test;
import org.cytazo.testbench.TestBench;
import org.cytazo.testbench.TestManager;
import org.cytazo.testbench.TestNode;
import org.cytazo.testbench.TestPlan;
import org.cytazo.testbench.learninggroup.LearningGroup;
import org.cytazo.testbench.learninggroup.LearningGroupSearcher;
import org.cytazo.testing.importers.Importer;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.openedit.Data;
import org.openedit.OpenEditException;
import org.openedit.WebPageRequest;
import org.openedit.data.PropertyDetailsArchive;
import org.openedit.data.Searcher;
import org.openedit.event.WebEvent;
import org.openedit.hittracker.HitTracker;
import org.openedit.hittracker.SearchQuery;
import org.openedit.profile.UserProfile;
import org.openedit.store.Product;
import org.openedit.store.Store;
import org.openedit.users.User;
import org.openedit.users.UserManager;
import org.openedit.users.UserSearcher;
import org.openedit.util.DateStorageUtil;
import org.openedit.util.ExecutorManager;

public class TestBenchModule extends BaseTestingModule
{
	protected TestManager fieldTestManager;
	protected PropertyDetailsArchive fieldPropertyDetailsArchive;
	protected Importer fieldImporter;
	private static final Log log = LogFactory.getLog(TestBenchModule.class);

	public Importer getImporter()
	{
		return fieldImporter;
	}

	public void setImporter(Importer inImporter)
	{
		fieldImporter = inImporter;
	}

	public TestManager getTestManager(String inCatalogId)
	{
		if (fieldTestManager == null) {
			fieldTestManager = (TestManager) getModuleManager().getBean(inCatalogId, "testManager");
		}
		return fieldTestManager;
	}

	public void setTestManager(TestManager inTestManager)
	{
		fieldTestManager = inTestManager;
	}

	public Test createTest(final WebPageRequest inReq) throws Exception
	{
		Test test = getActiveTest(inReq);
		TestPlan inStructions = getTestInstructions(inReq);

		if (inStructions == null)
		{
			// We must not be ready yet...
			return test;
		}
		if (inStructions != null && test != null && (test.getTestPlan() != null))
		{
			if (!inStructions.getId().equals(test.getTestPlan().getId()))
			{
				//we changed tests

			}
		}
		if (test != null)
		{
			// We should check if the user wants to clear out the old test
			boolean reset = Boolean.parseBoolean(inReq.findValue("reset"));
			if (!reset)
			{
				//return the existing test

				return test;
			}
		}

		TestBench bench = getTestBench(inReq);
		String type = inStructions.getTestType();
		if (type == null || type.trim().length() == 0)
		{
			type = "planentry";
		}
		type = "planentry";
		test = bench.buildTest(type, inStructions);

		String[] fields = inReq.getRequestParameters("field");
		if( fields != null)
		{
			Searcher testsearcher = bench.getTestSearcher();
			testsearcher.updateData(inReq, fields, test);
			//adding a new field to the test objet can be use to create dynamic calculated fields
		}

		if (test.getId() == null)
		{
			test.setId( bench.getTestArchive().nextId());
		}
		//name the nodes after the test id, as a reload does
		List nodes = new ArrayList(test.getNodes());
		test.getNodes().clear();
		for (Iterator iterator = nodes.iterator(); iterator.hasNext();)
		{
			test.addNode((TestNode) iterator.next());
		}
		test.setProperty("ip", inReq.getRequest().getRemoteAddr());
		test.setProperty("user-agent", inReq.getRequest().getHeader("User-Agent"));
		test.setProperty("referringpage", inReq.getReferringPage());
		test.setUser(inReq.getUser());

		String id = inStructions.getId();
		test.setProperty("plan", id);
		test.setProperty("planname", inStructions.getName());
		test.setProperty("testmode", inStructions.get("testmode"));

		//Course Data
		String source = inReq.getRequestParameter("source");
		if (source != null)
		{
			test.setProperty("source", source);
		}
		test.setTestPlan(inStructions);
		getTestManager(bench.getCatalogId()).setActiveTest(inReq.getUser(), test);
		//Set the courseid property
		String course = inReq.getRequestParameter("courseid");
		if (course != null)
		{
			test.setProperty("course", course);
		}
		//set the passmark
		Double passmark = inStructions.getDouble("passmark");
		if (passmark == null)
		{
			passmark = getTestBench(inReq).getDefaultPassmark();
		}
		if (passmark != null)
		{
			test.setPassMark(passmark);
		}
		//set learning group
		String classid = inReq.getRequestParameter("classid");
		if (classid != null)
		{
			test.setProperty("class", classid);
		}
		test.setStartTime(new Date());
		inReq.putPageValue("testplan", inStructions);
		inReq.putPageValue("test", test);

		//change the language
		if (inStructions.get("language") != null)
		{
			String newlang = inStructions.get("language");
			if (newlang.equals("locale_browser"))
			{
				inReq.removeSessionValue("sessionlocale");
			}
			else
			{
				String locale = newlang.substring("locale_".length());
				inReq.putSessionValue("sessionlocale",locale);	
			}
		}
		getTestBench(inReq).saveTest(test);

		test.start();

		bench.fireLearningEvent(inReq,inReq.getUser(),"attempted",test,"test");

		return test;
	}

	public void validateUser(final WebPageRequest inReq) throws Exception
	{
		TestBench tb = getTestBench(inReq);
		User user = inReq.getUser();
		if (user != null)
		{
			tb.validateProfile(user.getId());
		}
	}

	public void recordResponse(final WebPageRequest inReq) throws Exception
	{
		TestBench bench = getTestBench(inReq);
		FileUpload command = (FileUpload) bench.getSearcherManager().getModuleManager().getBean("fileUpload");
		UploadRequest properties = command.parseArguments(inReq);

		String[] response = inReq.getRequestParameters("response");
		String questionid = inReq.getRequestParameter("questionid");
		Test test = getActiveTest(inReq);
		if (test == null )
		{
			//something crazy happened
			return;
		}
		TestNode node = test.getNode(questionid);
		if (!test.isStarted() && !test.isComplete())
		{
			test.start();
		}
		if (response == null)
		{
			return;
		}

		boolean recorded = false;
		for (int i = 0; i < response.length; i++)
		{
			Response r = null;
			String responseid = response[i];
			String val = inReq.getRequestParameter(responseid + ".value");
			if (val == null)
			{
				val = inReq.getRequestParameter("response.value");
			}
			String[] multivalues = inReq.getRequestParameters("response.value");
			if( multivalues != null && multivalues.length > 1)
			{
				StringBuffer buf = new StringBuffer();
				for (int j = 0; j < multivalues.length; j++)
				{
					String value = multivalues[j];
					buf.append(value);
					buf.append(" | ");
				}
				val = buf.toString();
			}
			//process upload
			if( properties.getFirstItem() != null && node != null)
			{
				handleResponseUpload(test, node, properties,inReq);
				val = "uploadcompleted";
			}

			if (val != null)
			{
				if (node == null)
				{
					//Did the test just change? We want to record the response for this question within this test
					//start over
					inReq.putPageValue("error", "multiple-tests");
					return;
				}

				r = test.recordResponse(node, val, true, true);
				recorded = true;
			}
			if (r != null)
			{
				String[] fields = inReq.getRequestParameters("responsefield");
				bench.getQuestionSearcher().updateData(inReq, fields, r);
			}
			if( recorded)
			{
				break;  //only one response selected
			}

		}

		//complete tests
		if (test.isTestPassed())
		{
			test.setValue("passed", true);
		}
		else
		{
			//Not saying it is wrong yet

			test.setValue("passed", false);
		}

		getTestBench(inReq).saveTest(test);


		HashMap map = new HashMap();
		
		String questiontypeid = node.getQuestion().get("questiontype");
		Data questiontype = bench.getData("questiontype",questiontypeid);
		map.put("name", questiontype.getName());
		map.put("testid", test.getId());
		map.put("learningGroup", test.get("class"));
		map.put("course", test.get("course"));
		map.put("testplan", test.get("plan"));
		map.put("question", questionid);
		
		bench.fireLearningEvent(inReq,inReq.getUser(),"answered",node,"question", map);
		
		if (test.isComplete())
		{
			handleTestCompletionEvent(inReq, test, bench, map);
		}
	}

	private void handleTestCompletionEvent(final WebPageRequest inReq, Test inTest, TestBench inBench, Map inMap)
	{
		inBench.fireLearningEvent(inReq,inTest.getUser(),"completed",inTest,"test", inMap);
		
		if (inTest.isTestPassed())
		{
			inBench.fireLearningEvent(inReq,inTest.getUser(),"passed",inTest,"test", inMap);
		}
		else
		{
			inBench.fireLearningEvent(inReq,inTest.getUser(),"failed",inTest,"test", inMap);
			inTest.setValue("passed", false);
		}

	}
	
	private void handleResponseUpload(final Test test, final TestNode node, UploadRequest properties, WebPageRequest inReq)
	{
		FileUploadItem item = properties.getFirstItem();
		String fname = item.getName();
		Question question = node.getQuestion();
		String sourcepath = question.get("uploadsourcepath");
		HashMap variables = new HashMap();
		if( sourcepath == null || sourcepath.length() ==0)
		{
			sourcepath = "userassets/" + inReq.getUserName() + "/tests/" + test.getId() + "/" + node.getId();
		}
		variables.put("userid", test.getUser().getId() );
		
		MediaArchive archive = (MediaArchive) inReq.getPageValue("mediaarchive");
		sourcepath = archive.getSearcherManager().getValue(archive.getCatalogId(), sourcepath, variables);
		Asset current = archive.getAssetBySourcePath(sourcepath);
		if( current == null)
		{
			current = archive.createAsset(sourcepath);
		}
		current.setProperty("assetaddeddate",DateStorageUtil.getStorageUtil().formatForStorage(new Date() ));
		
		Category target = archive.getCategoryArchive().createCategoryTree(sourcepath);
		current.addCategory(target);
		archive.getCategoryArchive().saveAll();
		
		String path = "/WEB-INF/data/" + archive.getCatalogId() + "/originals/" + sourcepath + "/" + fname;
		
		current.setProperty("testid", test.getId());
		current.setProperty("owner", test.getUser().getId());
		current.setProperty("nodeid", node.getId());
		current.setProperty("name", fname);
		node.setProperty("assetid", current.getId());
		properties.saveFileAs(properties.getFirstItem(), path, inReq.getUser());
		current.setPrimaryFile(properties.getFirstItem().getName());
		
		archive.getAssetSearcher().saveData(current, inReq.getUser());
		archive.fireMediaEvent("importing/assetsuploaded", inReq.getUser(), current );
	}

	public TestPlan getTestInstructions(final WebPageRequest inReq)
	{
		TestBench testBench = getTestBench(inReq);
		String planid = inReq.findValue("planid");
		TestPlan inStructions = testBench.getTestPlanArchive().getTestPlan(planid);
		if (inStructions == null)
		{
			return null;
		}
		inStructions.setId(planid);
		return inStructions;
	}

	public void jumpToQuestion(final WebPageRequest inReq)
	{
		String questionid = inReq.getRequestParameter("questionid");
		if (questionid == null)
		{
			return;
		}
		Test test = getActiveTest(inReq);
		TestNode question = test.getNode(questionid);
		test.setCurrentNode(question);
	}

	/**
	 * Set the active category
	 * @param inReq
	 */
	public void jumpToCategory(final WebPageRequest inReq)
	{
		String categoryid = inReq.getRequestParameter("categoryid");
		if (categoryid == null)
		{
			return;
		}
		Test test = getActiveTest(inReq);
		test.jumpToCategory(categoryid);
	}

	public Test getActiveTest(final WebPageRequest inReq)
	{
		TestBench bench = getTestBench(inReq);
		inReq.getRequestParamsAsList();
		User user = inReq.getUser();
		if (user != null)
		{
			Test test = getTestManager(bench.getCatalogId()).getActiveTest(user);
			inReq.putPageValue("test", test);
			if (test != null)
			{
				if( test.getTestPlan() == null && test.get("plan") != null)
				{
					TestPlan plan = bench.getTestPlan(test.get("plan"));
					test.setTestPlan(plan);
					
				}
				inReq.putPageValue("testplan", test.getTestPlan());
			}
			return test;
		}
		return null;
	}

	public void resetActiveTest(final WebPageRequest inReq)
	{
		TestBench bench = getTestBench(inReq);
		User user = inReq.getUser();
		Test test = getActiveTest(inReq);

		if (user != null)
		{
			getTestManager(bench.getCatalogId()).clearTest(user.getId());
		}
		inReq.removePageValue("test");
		
		bench.fireLearningEvent(inReq,user,"suspended",test,"test");
	}
	public void restartTest(final WebPageRequest inReq)
	{
		TestBench bench = getTestBench(inReq);
		Test test = getActiveTest(inReq);
		test.restart();
		
		bench.fireLearningEvent(inReq,inReq.getUser(),"attempted",test,"test");
	}

	public void submitTest(final WebPageRequest inReq)
	{
		TestBench bench = getTestBench(inReq);
		Test test = getActiveTest(inReq);
		if (test == null)
		{
			return;
		}
		String[] fields = inReq.getRequestParameters("field");
		if( fields != null)
		{
			Searcher testsearcher = bench.getTestSearcher();
			testsearcher.updateData(inReq, fields, test);
		}
		if (test != null)
		{
			if (test.isTestPassed())
			{
				test.setValue("passed", true);
			}
			else
			{
				test.setValue("passed", false);
			}
			test.setComplete(true);
			test.setSubmitted(true);
			test.setFinishTime(new Date());
			bench.saveTest(test);
			
		}
		bench.fireLearningEvent(inReq,inReq.getUser(),"submitted",test,"test");
		
		handleTestCompletionEvent(inReq, test, bench, null);
	}

	public void saveTest(final WebPageRequest inReq)
	{
		TestBench bench = getTestBench(inReq);
		Test test = getActiveTest(inReq);
		if (test != null)
		{
			bench.saveTest(test);
		}
		bench.fireLearningEvent(inReq,inReq.getUser(),"saved",test,"test");
		
	}
	/*
	 * This function loads up all questions in the question bank
	 */

	public void getAllQuestions(final WebPageRequest inReq)
	{
		TestBench bench = getTestBench(inReq);
		SearchQuery q = bench.getQuestionSearcher().createSearchQuery();
		q.addMatches("*");
		bench.getQuestionSearcher().cachedSearch(inReq, q);
	}
	public void getUserTests(final WebPageRequest inReq)
	{
		TestBench bench = getTestBench(inReq);

		SearchQuery q = bench.getTestSearcher().createSearchQuery();
		q.addSortBy("name");
		String userid = inReq.getRequestParameter("id");
		if( userid == null)
		{
			userid = inReq.getUser().getId();
		
		}
		q.addMatches("user",userid );
		bench.getTestSearcher().cachedSearch(inReq,q);
	}
		
	public Test loadTest(final WebPageRequest inReq)
	{
		TestBench bench = getTestBench(inReq);
		String testid = inReq.findValue("testid");
		if (testid == null)
		{
			testid = inReq.getRequestParameter("id");
		}

		Test test = (Test) bench.getTestSearcher().searchById(testid);

		if (test != null)
		{
			test.updateStatus();
			bench.getTestArchive().setActiveTest(inReq.getUser(), test);
			inReq.putPageValue("testplan", test.getTestPlan());
			inReq.putPageValue("test", test);
		}
		if (test == null)
		{
			return null;
		}

		if (!test.isComplete() && !test.isSubmitted() && test.getUser().getId().equals(inReq.getUser().getId()) )
		{
			bench.fireLearningEvent(inReq,inReq.getUser(),"resumed",test,"test");
		}
		else if( !test.getUser().getId().equals(inReq.getUser().getId()) )
		{
			bench.fireLearningEvent(inReq,inReq.getUser(),"reviewed",test,"test");
		}
		
		return test;
	}
	public TestPlan loadTestPlan(final WebPageRequest inReq)
	{

		String testid = inReq.findValue("planid");
		if (testid == null)
		{
			testid = inReq.getRequestParameter("id");
		}
		TestBench bench = getTestBench(inReq);
		TestPlan plan = bench.getTestPlanArchive().getTestPlan(testid);
		if (plan != null)
		{
			inReq.putPageValue("testplan", plan);
		}
		return plan;
	}
	
	public void pauseActiveTest(final WebPageRequest inReq)
	{
		TestBench bench = getTestBench(inReq);
		Test test = getActiveTest(inReq);
		if (test != null)
		{
			//this could be related to the idle timers
			test.pause();
			
		
		}
		bench.fireLearningEvent(inReq,inReq.getUser(),"paused",test,"test");
	}
	public void resumeActiveTest(final WebPageRequest inReq)
	{
		TestBench bench = getTestBench(inReq);
		Test test = getActiveTest(inReq);
		if (test != null)
		{
			//this could be related to the idle timers
			test.resume();
		
		}
		bench.fireLearningEvent(inReq,inReq.getUser(),"resumed",test,"test");
	}

	public void loadUserTests(final WebPageRequest inReq)
	{
		TestBench bench = getTestBench(inReq);
		SearchQuery query = bench.getTestSearcher().createSearchQuery();
		query.addMatches("user", inReq.getUserName());

		bench.getTestSearcher().cachedSearch(inReq, query);
	}
	public void loadCompleteTests(final WebPageRequest inReq)
	{
		TestBench bench = getTestBench(inReq);
		SearchQuery query = bench.getTestSearcher().createSearchQuery();
		query.addMatches("user", inReq.getUserName());
		query.addMatches("status", "complete");
		String planid = inReq.getRequestParameter("planid");
		if( planid != null)
		{
			query.addMatches("plan", planid);
			
		}
		bench.getTestSearcher().cachedSearch(inReq,query);
	}
	public void loadIncompleteTests(final WebPageRequest inReq)
	{
		TestBench bench = getTestBench(inReq);
		SearchQuery query = bench.getTestSearcher().createSearchQuery();
		query.addMatches("user", inReq.getUserName());
		query.addMatches("status", "incomplete");
		String planid = inReq.getRequestParameter("planid");
		if( planid != null)
		{
			query.addMatches("plan", planid);
			
		}
		bench.getTestSearcher().cachedSearch(inReq,query);
	
	}
	public void findAllTests(final WebPageRequest inReq)
	{
		TestBench bench = getTestBench(inReq);
		SearchQuery query = bench.getTestSearcher().createSearchQuery();
		query.addOrsGroup("status", "complete incomplete");
		bench.getTestSearcher().cachedSearch(inReq,query);
	}
	
	public void runImports(final WebPageRequest inReq) throws Exception
	{
		TestBench bench = getTestBench(inReq);
		
		getImporter().convert(bench);
	}
	
	public void reindexTests(final WebPageRequest inReq) throws Exception
	{
		TestBench bench = getTestBench(inReq);
		bench.getTestSearcher().reIndexAll();
	}
	
	public void generatePrepaidCodes(final WebPageRequest inReq) throws Exception
	{
		TestBench bench = getTestBench(inReq);
		Searcher codesearcher = bench.getSearcherManager().getSearcher(bench.getCatalogId(), "prepaid");
		String countstring = inReq.findValue("number");
		if( countstring == null)
		{
			return;
		}
		int count = Integer.parseInt(countstring);

		
		String[] fields = inReq.getRequestParameters("field");
		for(int i = 0; i < count; i++)
		{
			Random random = new SecureRandom();
			long base = 1000000000000L;
			long add = random.nextInt(999999999);
			long result = base+add;
			String barcode = String.valueOf(result);
			Data data = codesearcher.createNewData();
			data.setId(barcode);
			data.setProperty("sequencenumber",codesearcher.nextId());
			data.setProperty("barcode", barcode);
			data.setProperty("issuedate",DateStorageUtil.getStorageUtil().formatForStorage(new Date() ));
			data.setProperty("issuedby",inReq.getUserName());
			for (int j = 0; j < fields.length; j++)
			{
				String field = fields[j];
				String val = inReq.getRequestParameter(field + ".value");
				if( val != null)
				{
					data.setProperty(field,val);
				}
			}
			codesearcher.saveData(data,inReq.getUser());
		}
		
	}
	public void generateBatchXml(final WebPageRequest inReq) 
	{
		TestBench bench = getTestBench(inReq);
		Searcher codesearcher = bench.getSearcherManager().getSearcher(bench.getCatalogId(), "prepaid");
		String batchid = inReq.getRequestParameter("batchid");
		
		SearchQuery q = codesearcher.createSearchQuery();
		q.addMatches("batchid",batchid);
		HitTracker hits = codesearcher.search(q);
		
		//<map><document><property name="code">12</property><property name="barcode" type="barcode">9895495044</property></document></map>
		Element root = DocumentHelper.createElement("map");
		for (Iterator iterator = hits.iterator(); iterator.hasNext();)
		{
			Data item = (Data) iterator.next();
			Element document = root.addElement("document");			
			Element property = document.addElement("property");
			property.setText(item.get("sequencenumber"));
			property.addAttribute("name", "code");
			property = document.addElement("property");
			property.setText(item.get("id"));
			property.addAttribute("name", "barcode");
			property.addAttribute("type", "barcode");
		}
		inReq.putPageValue("xmlmap", root);
	}
	
	public void loadNode(final WebPageRequest inReq) throws Exception
	{
		TestBench bench = getTestBench(inReq);
		String questionid = inReq.getRequestParameter("questionid");
		Question q = bench.getQuestion(questionid);
		TestNode node = new TestNode();
		node.setQuestion(q);
		
		String response = inReq.getRequestParameter("responseid");
		if( response != null)
		{
			node.setResponse(response);
		}
		Test test = new Test();
		test.addNode(node);
		inReq.putPageValue("test",test);
		node.setTest(test);
		inReq.putPageValue("node",node);

		inReq.putPageValue("question",q);
	}

	public void analyzeTest(final WebPageRequest inReq) throws Exception
	{
		TestBench bench = getTestBench(inReq);
		Test test = loadTest(inReq);
		getTestManager(bench.getCatalogId()).getTestAnalyzer().analyze(test);
	}

	public boolean isOwner(WebPageRequest inReq) throws Exception
	{		
		String dataid = inReq.getRequestParameter("id");
		if( dataid == null)
		{
			FileUpload command = new FileUpload();
			command.setPageManager(getPageManager());
			UploadRequest properties = command.parseArguments(inReq);
			if( properties == null)
			{
				return false;
			}
			inReq.putPageValue("properties",properties);
		}
		String userid = inReq.getUserName();
		if( userid != null && dataid != null)
		{
			return userid.equals(dataid);
		}
		return false;
	}

	public void redirectToProduct(final WebPageRequest inReq)
	{
		if (inReq.getUser() != null)
		{
			//redirect to correct store url
			TestBench tb = getTestBench(inReq);
			String home;
			Store store = (Store)inReq.getPageValue("store");
			String productid = inReq.getRequestParameter("productid");
			String lgid = inReq.getRequestParameter("lgid");
			String paylater = inReq.getRequestParameter("paylater");
			
			if(productid != null)
			{
				Product p = store.getProduct(productid);
				if(Boolean.parseBoolean(p.get("apprequired")))
				{
					home = "/" + tb.getApplicationId() + "/views/cart/products/" + productid + ".html";
					inReq.redirect(home);
				} 
				else
				{
					home = "/" + tb.getApplicationId() + "/views/cart/checkout/selectcourse.html?productid=" + productid + "&lgid=" + lgid + "&lg=" + lgid+  "&paylater=" + paylater;
					inReq.redirect(home);
				}
			}
		}
	}

	public void redirectToProfile(final WebPageRequest inReq)
	{
		TestBench tb = getTestBench(inReq);
		String home;
		Boolean uselegacy = Boolean.parseBoolean(tb.getSetting("uselegacycart"));
		if (inReq.getUser() != null)
		{
			if( !uselegacy)
			{
			}
			home = "/" + tb.getApplicationId() + "/views/modules/userprofile/edit/index.html?id=" + inReq.getUserName();
			inReq.redirect(home);
			return;
		}
		if( !uselegacy)
		{
			String shop = "/" + tb.getApplicationId() + "/shop/index.html";
			inReq.redirect(shop);
		}
	}

	public void redirectHome(final WebPageRequest inReq)
	{
		TestBench tb = getTestBench(inReq);
		inReq.redirect("/" + tb.getApplicationId() + "/index.html");
	}

	public void checkUniqueEmail(final WebPageRequest inReq)
	{
		boolean allowduplicates = Boolean.parseBoolean(inReq.findValue("allowduplicateemails"));
		if( allowduplicates)
		{
			return;
		}
		String email = inReq.getRequestParameter("email.value");
		if(null == email)
		{
			email = inReq.getRequestParameter("email");
		}
		if (email == null)
		{
			// Do nothing, the form will not validate as they have not provided a value
		}
		else
		{
			UserSearcher userSearcher = (UserSearcher)getTestBench(inReq).getSearcher("user");
			Data user =(Data) userSearcher.searchByField("email", email);
			String id = inReq.getRequestParameter("id");
			User current = (User) userSearcher.searchById(id); //search current person
			if (user != null)
			{
				log.info("Current was " + id);
				if(id != null && id.equals(user.getId())){ //same person
					return; //This is us

				}
				inReq.putPageValue("emailinuse", true);

				if( current != null)
				{
					inReq.setRequestParameter("email" + ".value", current.getEmail());	 //Set the original value which may have been lost
				}
				cancelAndForward(inReq);
			}
		}

	}
	private void cancelAndForward(WebPageRequest inReq)
	{
		String errorURL = inReq.findValue("errorURL");
		inReq.setHasForwarded(true);
		inReq.setCancelActions(true);
		inReq.forward(errorURL);
	}
	public void addToDemo(final WebPageRequest inReq)
	{
		TestBench bench = getTestBench(inReq);
		LearningGroup demo = bench.getLearningGroup("demo");
		if (demo != null)
		{
			bench.addUserToClass(inReq.getUserName(),"demo","student");

		}
	}
	public void recordExperience(final WebPageRequest inReq)
	{
		WebEvent event = (WebEvent) inReq.getPageValue("webevent");
		TestBench bench = getTestBench(inReq);
		if(event != null)
		{
			bench.getTinCan().logEvent(event);
		}
	}

	public void setRecentActivity(final WebPageRequest inReq)
	{
		//get data from params
		String classid = inReq.findValue("classid");
		if( classid == null)
		{
			classid = inReq.findValue("lg");
		}
		String courseid = inReq.findValue("courseid");
		String testplan = inReq.findValue("testplan");
		if( testplan == null)
		{
			testplan = inReq.findValue("target");
		}

		String urifragment = "classes/" + classid + "/courses/" + courseid + "/" + testplan;
		//lets put a value
		inReq.putSessionValue("last-tincan-activityid", urifragment);
	}

	public void checkReCaptcha(final WebPageRequest inReq) throws Exception
	{
		TestBench bench = getTestBench(inReq);
		String key = bench.getSetting("recaptchakey");
		String token = inReq.getRequestParameter("g-recaptcha-response");
		String encodedtoken = token != null ? URLEncoder.encode(token, "UTF-8") : token;
		String verifyurl = bench.getSetting("recaptchaverifyurl");
		HttpPost post = new HttpPost((verifyurl != null ? verifyurl : "https://www.google.com/recaptcha/api/siteverify") + "?secret=" + key + "&response=" + encodedtoken);
		CloseableHttpClient httpclient = HttpClients.createDefault();
		HttpResponse response = httpclient.execute(post);
		HttpEntity entity = response.getEntity();
		JSONParser parser = new JSONParser();
		String content = IOUtils.toString(entity.getContent());
		JSONObject object = (JSONObject) parser.parse(content);
		Boolean success = (Boolean) object.get("success");
		if (!success)
		{
			// Return error message
			inReq.setCancelActions(true);
		}
	}

	public void launchActivity(final WebPageRequest inReq) throws Exception
	{

		TestBench bench = getTestBench(inReq);
		TestPlan testplan = loadTestPlan(inReq);

		//how do we launch a plan?
		String redirecturl = null;
		//Get the test type -
		String testmode = testplan.get("testmode");

		//stuff for tincan
		String lg = inReq.findValue("classid");
		String course = inReq.findValue("courseid");
		String activityid = "http://classes/" + lg + "/courses/" + course + "/" + testplan.getId();
		LearningGroup grp = loadLearningGroup(inReq);
		String linkroot = null;
		if (course != null)
		{
			linkroot = "/classes/" + lg + "/courses/" + course;
		}
		else
		{
			linkroot = "/classes/" + lg;
		}

		if( "video".equals(testmode) )
		{
			redirecturl = "/" + bench.getApplicationId() + "/views/videoactivity/index.html?reset=true&planid=" + testplan.getId() + "&courseid=" + course + "&classid=" + lg;
		}
		else if( "plainvideo".equals(testmode) )
		{
			redirecturl = "/" + bench.getApplicationId() + "/views/videoactivity/index.html?reset=true&planid=" + testplan.getId() + "&courseid=" + course + "&classid=" + lg;
		}
		else if( "videoconference".equals(testmode) )
		{
			redirecturl = "/" + bench.getApplicationId() + linkroot + "/videoroom/index.html?planid=" + testplan.getId() + "&courseid=" + course + "&classid=" + lg + "&roomid=" + lg + course + testplan.getId();
		}
		else if( "assets".equals(testmode) )
		{
			redirecturl = "/" + bench.getApplicationId() + linkroot + "/assets/index.html?planid=" + testplan.getId() + "&courseid=" + course + "&classid=" + lg + "&roomid=" + lg + course + testplan.getId() + "&cache=false";
		}
		else if( "livestream".equals(testmode) )
		{
			redirecturl = "/" + bench.getApplicationId() + linkroot + "/keynote/index.html?planid=" + testplan.getId() + "&courseid=" + course + "&classid=" + lg + "&roomid=" + lg + course + testplan.getId();
		}
		else if( "livetest".equals(testmode) )
		{
			redirecturl = "/" + bench.getApplicationId() + linkroot + "/livetest/index.html?planid=" + testplan.getId() + "&courseid=" + course + "&classid=" + lg + "&roomid=" + lg + course + testplan.getId();
		}
		else if( "liveroom".equals(testmode) )
		{
			redirecturl = "/" + bench.getApplicationId() + "/classes/" + lg + "/livepage/index.html?planid=" + testplan.getId() + "&courseid=" + course + "&classid=" + lg + "&roomid=" + lg + course + testplan.getId();
		}
		else if( "assets".equals(testmode) )
		{
			redirecturl = "/" + bench.getApplicationId() + linkroot + "/assets/index.html?planid=" + testplan.getId() + "&courseid=" + course + "&classid=" + lg + "&roomid=" + lg + course + testplan.getId();
		}
		else if( "chatroom".equals(testmode) )
		{
			redirecturl = "/" + bench.getApplicationId() + "/classes/" + lg + "/chatterbox/chat.html?planid=" + testplan.getId() + "&courseid=" + course + "&classid=" + lg;
		}
		else if( "presentation".equals(testmode) )
		{
			String asuser = inReq.findValue("asuser");
			User user = inReq.getUser();
			if( asuser != null)
			{
				user = bench.getUserManager().getUser(asuser);
			}
			
			String url1 = "/" + bench.getApplicationId() + "/activities/presentations/" + testplan.getId() + "/index.html";
			String url2 = "/" + bench.getApplicationId() + "/activities/presentations/" + testplan.getId() + "/content/index.html";
			String url3 = "/" + bench.getApplicationId() + "/activities/presentations/" + testplan.getId() + "/story.html";
			
			log.info("checking: " + url1);
			if (inReq.getPageStreamer().doesExist(url1)  || inReq.getPageStreamer().doesExist(url2)  || inReq.getPageStreamer().doesExist(url3) )
			{
				redirecturl = "/" + bench.getApplicationId() + linkroot + "/embed/index.html?target=" + testplan.getId() + "&classid=" + lg;
				if( asuser != null)
				{
					redirecturl = redirecturl + "&asuser=" + asuser;
				}
			}
		}
		else if( "assignment".equals(testmode) )
		{
			Data test = bench.findResumableTest(inReq.getUserName(),testplan.getId());
			if (test != null)
			{
				redirecturl = "/" + bench.getApplicationId() + "/test/active/actions/loadtest.html?id=" + test.getId();
			}
			else
			{
				redirecturl = "/" + bench.getApplicationId() + "/test/active/actions/starttest.html?planid=" + testplan.getId() + "&courseid=" + course + "&classid=" + lg;
			}
			
		}
		else if( "documentreview".equals(testmode) )
		{
			String pagenumber = "1";
			if( testplan.get("startingpage") != null)
			{
				pagenumber = testplan.get("startingpage");
			}
			String keywords = null;
			if( testplan.get("documentkeywords") != null)
			{
				keywords = testplan.get("documentkeywords");
			}
			redirecturl = "/" + bench.getApplicationId() + "/pdfviewer/index.html?" + "planid=" + testplan.getId() + "&" + "pagenumber=" + pagenumber;
		}
		else if( "survey".equals(testmode) )
		{
			Data test = null;
			if (grp != null && grp.getBoolean("alwaysresumeactivities"))
			{
				test = bench.findExistingTest(inReq.getUserName(), testplan.getId());
			}
			else
			{
				test =  bench.findResumableTest(inReq.getUserName(), testplan.getId());
			}
			if (test != null)
			{
				redirecturl = "/" + bench.getApplicationId() + "/test/fullpage/loadtest.html?id=" + test.getId();
			}
			else
			{
				redirecturl = "/" + bench.getApplicationId() + "/test/fullpage/index.html?reset=true&planid=" + testplan.getId() + "&courseid=" + course + "&classid=" + lg;
			}

		}
		else
		{
			Data test = null;
			if (grp != null && grp.getBoolean("alwaysresumeactivities"))
			{
				test = bench.findExistingTest(inReq.getUserName(), testplan.getId());
			}
			else
			{
				test =  bench.findResumableTest(inReq.getUserName(), testplan.getId());
			}
			if (test != null)
			{
				redirecturl = "/" + bench.getApplicationId() + "/test/active/actions/loadtest.html?id=" + test.getId();
			}
			else
			{
				redirecturl = "/" + bench.getApplicationId() + "/test/active/actions/starttest.html?planid=" + testplan.getId() + "&courseid=" + course + "&classid=" + lg;
			}
		}

		if( redirecturl != null)
		{
			inReq.redirect(redirecturl);

		}
	}

	public void saveSorts(WebPageRequest inReq)
	{
		String[] order = inReq.getRequestParameters("order");
		String searchtype = inReq.getRequestParameter("searchtype"); //learninggroup
		String sortfield = inReq.getRequestParameter("sortfield"); //name
		TestBench bench = getTestBench(inReq);
		Searcher searcher = bench.getSearcher(searchtype);
		ArrayList sorted = new ArrayList();
		for (int i = 0; i < order.length; i++)
		{
			String dataid = order[i];
			Data target = (Data) searcher.searchById(dataid);
			target.setProperty(sortfield, String.valueOf(i));
			sorted.add(target);
		}
		searcher.saveAllData(sorted, null);
		bench.clearCaches();
	}
	//populate the sample response box

	/**
	 * copy of the response into the sample response
	 * @param inReq
	 */
	public void createSampleReponseFromTest(WebPageRequest inReq)
	{
		Test test = loadTest(inReq);
		//check for the question response and copy the response to the sample response
		TestBench bench = getTestBench(inReq);
		Searcher searcher = bench.getSearcher("question");
		Boolean copiedok = false;
		int copycount = 0;
		for (Iterator iterator = test.getNodes().iterator(); iterator.hasNext();)
		{
			TestNode node = (TestNode) iterator.next();
			Question question = node.getQuestion();
			//skip nodes without a question, and those that already have a sample response
			if (question == null || question.get("sampleresponse") != null && question.get("sampleresponse").length() > 0)
			{
				continue;
			}
			Response response = node.getResponse();
			if (response != null && ("longanswer".equals(question.get("questiontype")) || "textfield".equals(question.get("questiontype"))))
			{
				String sampleanswer = response.getText();
				if (sampleanswer != null && sampleanswer.length() > 0)
				{
					question.setValue("sampleresponse", sampleanswer);
					searcher.saveData(question);
				}
				copiedok = true;
				copycount++;
			}

		}

		inReq.putPageValue("copiedok", copiedok);
		inReq.putPageValue("copycount", copycount);
	}

	public ExecutorManager getExecutorManager(String inCatalogId)
	{
		return (ExecutorManager)getModuleManager().getBean(inCatalogId, "executorManager");
	}

	public void trackUserLocation(final WebPageRequest inReq)
	{
		getTestBench(inReq);
		
	}
	
	public void logoutOldSessions(final WebPageRequest inReq)
	{
	}
	public void addDefaultClasses(final WebPageRequest inReq)
	{
		TestBench bench = getTestBench(inReq);
		LearningGroupSearcher searcher = bench.getLearningGroupSearcher();
		getMediaArchive(inReq);
		if( inReq.getUser() == null)
		{
			return;
		}
	
		//Courses that I should auto enroll in
		HitTracker defaults = searcher.query().exact("addonregistration", "true").search();
		for (Iterator iterator = defaults.iterator(); iterator.hasNext();)
		{
			Data hit = (Data) iterator.next();
			if(! bench.isUserInClass(inReq.getUserName(), hit.getId() ) )
			{
				bench.addUserToClass(inReq.getUserName(),hit.getId(),"student");
			}
		}
		
		//If they dont already have their room created then add it for them
		if(bench.isTrue("enableuserrooms") )
		{
			Data group =(Data)  searcher.searchByField("owner", inReq.getUserName());
			if( group == null)
			{
				group = (LearningGroup) searcher.createNewData();
			}
			else
			{
				group = searcher.loadLearningGroup(group.getId());
			}
			if(group == null)
			{
				group= (LearningGroup) searcher.createNewData();
			}
			group.setProperty("owner", inReq.getUserName());
			group.setValue("deliverytype", "guestroom");
			group.setValue("classtemplate", "guestroomtemplate");
			group.setValue("name", "Personal Pod");
			searcher.saveData(group);
			
			bench.addUserToClass(inReq.getUserName(),group.getId(),"owner");
			
		}
	}
	public void syncActiveTests(WebPageRequest inReq)
	{
	}
	public void clear(final WebPageRequest inReq)
	{
		TestBench bench = getTestBench(inReq);
		bench.clearCaches();
		MediaArchive mediaarchive = getMediaArchive(inReq);
		mediaarchive.clearAll();
		
		final String catalogid = inReq.findValue("catalogid");
		Executors.newSingleThreadExecutor().execute(new Runnable()
		{
			public void run()
			{
				getSearcherManager().reloadLoadedSettings(catalogid);
			}
		});
	}
	
	public void loadPlanEntry(WebPageRequest inReq)
	{
		
		TestPlan testplan = loadTestPlan(inReq);
		String entryid = inReq.findValue("entryid");
		PlanEntry entry = testplan.getPlanEntry(entryid);
		inReq.putPageValue("planentry",entry);
	}
	
	public void loadAssets(WebPageRequest inReq)
	{
		TestPlan testplan = loadTestPlan(inReq);
		
		testplan.getValues("category");
	}

	
	
	public void addUser(final WebPageRequest inReq)
	{
		TestBench tb = getTestBench(inReq);
		inReq.setRequestParameter("id", (String)null);
		String password =  inReq.getRequestParameter("password.value");
		Searcher userprofiles = tb.getSearcher("userprofile");
		UserProfile profile = null;
		Searcher users = tb.getSearcher("user");
		String[] fields = inReq.getRequestParameters("field");
		
		User tosave = tb.getUserManager().createUser(null,password);//null for newid
		
		if (fields != null)
		{
			users.updateData(inReq, fields, tosave);
		}

		profile = (UserProfile)userprofiles.createNewData();
		profile.setUser(tosave);
		profile.setId(tosave.getId());
		profile.setValue("id", tosave.getId());

		if (fields != null)
		{
			userprofiles.updateData(inReq, fields, profile);
		}
		users.saveData(tosave);
		userprofiles.saveData(profile);
		tb.validateProfile(tosave.getId());
		inReq.putPageValue("data", profile);
	}
	
	public void saveUserProfile(final WebPageRequest inReq)
	{
		TestBench tb = getTestBench(inReq);
		String id = inReq.getRequestParameter("id");
		if (id == null || "guest".equals(id))
		{
			id = null;
			
		}
		String password =  inReq.getRequestParameter("password.value");
		Searcher userprofiles = tb.getSearcher("userprofile");
		UserProfile profile = null;
		Searcher users = tb.getSearcher("user");
		String[] fields = inReq.getRequestParameters("field");
		
		User tosave = null;

		if (id == null)
		{
			tosave = tb.getUserManager().createUser(id,password);//null for newid

			if (fields != null)
			{
				users.updateData(inReq, fields, tosave);
			}
		}
		else
		{
			tosave = tb.getUserManager().getUser(id);
		}

		profile = (UserProfile) userprofiles.searchById(id);
		if (profile == null)
		{
			profile = (UserProfile) userprofiles.createNewData();
			profile.setId(tosave.getId());
		}
		
		profile.setUser(tosave);

		if (fields != null)
		{
			userprofiles.updateData(inReq, fields, profile);
		}
		users.saveData(tosave);
		userprofiles.saveData(profile);
		inReq.putPageValue("data", profile);
	}

	public void autoLogin(WebPageRequest inReq) throws OpenEditException
	{
		createUserSession(inReq);
		AdminModule module = (AdminModule) getModule("Admin");
		String key = inReq.getRequestParameter("entermediakey");
		if( key == null)
		{
			key = inReq.getRequestParameter("entermedia.key");
		}
		if( key == null)
		{
			return;
		}

		//remove timestamp if present
		if( key.contains("tstamp") )
		{
			key = key.substring(0, key.indexOf("tstamp") ); 
		}
		inReq.setRequestParameter("entermedia.key", key);
		inReq.setRequestParameter("entermedia", key);
		log.info("Stripped key"); 
		for (Iterator iterator = module.getAutoLoginProviders().iterator(); iterator.hasNext();)
		{
			AutoLoginProvider login = (AutoLoginProvider) iterator.next();
			AutoLoginResult result = login.autoLogin(inReq);
			if (result != null)
			{
				UserManager userManager = getUserManager(inReq);
				String catalogid = userManager.getUserSearcher().getCatalogId();
				inReq.putSessionValue(catalogid + "user", result.getUser());
				inReq.putPageValue("user", result.getUser());
				log.info("user logged in: " + result.getUser());
				return;
			}
		}
	}
	public User createUserSession(WebPageRequest inReq)
	{
		UserManager userManager = getUserManager(inReq);
		String catalogid = userManager.getUserSearcher().getCatalogId();
		User user = (User) inReq.getSessionValue(catalogid + "user");
		if( user != null)
		{
			inReq.putPageValue("user", user);
		}
		return user;
	}
	
	public void handleWebResources(WebPageRequest inReq)
	{
		//Load or create assets
		MediaArchive archive = getMediaArchive(inReq); 
		TestBench bench = getTestBench(inReq);
		String categoryid = inReq.findValue("categoryid");
		Category cat = archive.getCategory(categoryid);
		

		AssetSearcher searcher = archive.getAssetSearcher();
		
		String weblinks = inReq.getRequestParameter("weblinks");
		String[] lines = weblinks.split("\r?\n|\r");
		List<String> linelist = Arrays.asList(lines);

		ArrayList createdassets = new ArrayList();
		
		for (String url : linelist)	{
			//does it exist
			Asset asset = (Asset) searcher.query().exact("fetchurl", url).searchOne();
			if (asset == null){
				asset = (Asset) searcher.createNewData();
				asset.setValue("fetchurl", url);
			}
			if(bench.isYouTubeUrl(url)){
				asset.setValue("youtube", "true");
				asset.setValue("thumburl",bench.getYouTubeThumbnailUrl(url));
				asset.setValue("youtubeid",  bench.getYoutubeId(url));
				
			} else if(bench.isVimeoUrl(url)){
				asset.setValue("vimeo", "true");
				asset.setValue("vimeoid", bench.getVimeoVideoId(url));
			} else {
				//html
				asset.setValue("assettype", "embedded");
				asset.setValue("previewstatus", "mime");
			}
			String name = bench.scrapeTitle(url);	
			asset.setName(name);
			asset.setValue("importstatus","complete");
			asset.setValue("sourcepath", UUID.randomUUID());
			asset.setValue("fileformat", "html");
			asset.addCategory(cat);
			archive.saveAsset(asset); //goes directly in
			
			createdassets.add(asset);
		}
		inReq.putPageValue("newassets", createdassets);
	}

	public void loadCatgeoryJson(WebPageRequest inReq)
	{
		TestBench bench = getTestBench(inReq);
		MediaArchive archive = getMediaArchive(inReq); 

		String searchtype = inReq.findValue("categorysearchtype");
		if( searchtype == null)
		{
			searchtype = "category";
		}
		
		ElasticCategorySearcher searcher = (ElasticCategorySearcher)archive.getSearcher(searchtype);
		searcher.setSort("name");
		String catid = inReq.getRequestParameter("id");

		Category bookroot = null;
		if( catid != null && !"#".equals(catid)  )
		{
			bookroot = (Category) searcher.query().match("id",catid).searchOne();			
		}
		else
		{
			String classid = inReq.findValue("classid");
			inReq.findValue("teamid");
			if( classid != null )
			{
				bookroot = bench.createPodFolder(classid);
			}
			else
			{
				bookroot = searcher.getRootCategory();
			}	
		}
		
		
		JSONObject root = new JSONObject();
		root.put("id", bookroot.getId() );
		root.put("text",  bookroot.getName() );
		JSONObject attrib = new JSONObject();
		attrib.put("pagenumber",bookroot.get("pagenumber"));
		root.put("li_attr", attrib );
		
		if( bookroot.hasChildren() )
		{
			root.put("children",true);
			JSONArray children = new JSONArray();
			root.put("children", children);
			for (Iterator iterator = bookroot.getChildren().iterator(); iterator.hasNext();)
			{
				Category child = (Category) iterator.next();

				JSONObject data = new JSONObject();
				data.put("id", child.getId() );
				data.put("text", child.getName() );
				if( child.hasChildren() )
				{
					data.put("children",true);

				}
				JSONObject attribs = new JSONObject();
				attribs.put("pagenumber", child.get("pagenumber"));
				data.put("li_attr", attribs );
				
				children.add(data);

			}
		}
		inReq.putPageValue("json", root.toJSONString());
	}
	
	
}
