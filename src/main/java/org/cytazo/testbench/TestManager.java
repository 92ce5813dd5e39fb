/*
 * Stores each user's test as an XML file under /WEB-INF/data/<catalog>/tests/<user id>/<test
 * id>.xml, and keeps the test each user is currently taking in memory. getTestById parses a file
 * back into a Test, resolving categories, questions, user and plan through the TestBench, which is
 * looked up once from the ModuleManager by catalog id. saveTest writes the same layout, so the
 * attribute and element names in both methods must stay in step. New test ids come from a
 * file-backed counter, and deleteTest archives a file rather than erasing it. The catalog id and
 * module manager must be set before any path or bench lookup.
 */
package org.cytazo.testbench;

import java.io.File;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Attribute;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.cytazo.testbench.test.TestAnalyzer;
import org.openedit.ModuleManager;
import org.openedit.OpenEditException;
import org.openedit.locks.Lock;
import org.openedit.page.Page;
import org.openedit.users.User;
import org.openedit.util.DateStorageUtil;
import org.openedit.util.IntCounter;
import org.openedit.xml.XmlArchive;

public class TestManager extends XmlArchive {

	/**
	 * Held only in memory and not persisted; maps a user id to that user's active Test.
	 */
	protected Map fieldTestMap;

	protected String fieldCatalogId;

	protected TestSourcePathCreator fieldPathCreator;

	protected IntCounter fieldIntCounter;

	protected TestBench fieldTestBench;

	protected ModuleManager fieldModuleManager;

	protected XmlTestNodeBuilder fieldTestNodeBuilder;
	
	protected TestAnalyzer fieldTestAnalyzer;
	
	
	private static final Log log = LogFactory.getLog(TestManager.class);
	
	public TestAnalyzer getTestAnalyzer() {
		return fieldTestAnalyzer;
	}

	public void setTestAnalyzer(TestAnalyzer inTestAnalyzer) {
		fieldTestAnalyzer = inTestAnalyzer;
	}

	public XmlTestNodeBuilder getTestNodeBuilder() {
		if (fieldTestNodeBuilder == null) {
			fieldTestNodeBuilder = new XmlTestNodeBuilder();
		}
		return fieldTestNodeBuilder;
	}

	public void setTestNodeBuilder(XmlTestNodeBuilder inTestNodeBuilder) {
		fieldTestNodeBuilder = inTestNodeBuilder;
	}

	public TestSourcePathCreator getPathCreator() {
		if (fieldPathCreator == null) {
			fieldPathCreator = new TestSourcePathCreator();
		}

		return fieldPathCreator;
	}

	public void setPathCreator(TestSourcePathCreator inPathCreator) {
		fieldPathCreator = inPathCreator;
	}

	public ModuleManager getModuleManager() {
		return fieldModuleManager;
	}

	public void setModuleManager(ModuleManager inModuleManager) {
		fieldModuleManager = inModuleManager;
	}

	public String getCatalogId() {
		return fieldCatalogId;
	}

	public void setCatalogId(String inCatalogId) {
		fieldCatalogId = inCatalogId;
	}

	/**
	 * Keyed off of user id
	 */
	public Map getTestMap() {
		if (fieldTestMap == null) {
			fieldTestMap = new HashMap();
		}

		return fieldTestMap;
	}

	public void setTestMap(Map inTestMap) {
		fieldTestMap = inTestMap;
	}

	/**
	 * Returns null when the user has no active test.
	 */
	public Test getActiveTest(User inUser) {
			return (Test) getTestMap().get(inUser.getId());
	}


	public void setActiveTest(User inUser, Test inTest) {
		getTestMap().put(inUser.getId(), inTest);
	}

	/**
	 * Removing an id that is absent changes nothing, so clearing twice is harmless.
	 */
	public void clearTest(String inId) {
		Test test = (Test) getTestMap().get(inId);
		if (test != null) {
			getTestMap().remove(inId);
		}
	}

	public String getTestDataPath() {
		return null;
	}

	/**
	 * Accepts null, and rejects "..", "/" and "\", so each value stays a single folder or file
	 * name under the tests folder. For example, "85" passes and "../x" fails.
	 */
	private boolean isPathSegment(String inSegment) {
		if (inSegment == null) {
			return true;
		}
		return !"..".equals(inSegment) && inSegment.indexOf('/') == -1 && inSegment.indexOf('\\') == -1;
	}

	/**
	 * Returns null for a rejected id or user, or when no file exists. Throws OpenEditException
	 * when the XML can't be parsed.
	 */
	public Test getTestById(String inId, String inUser) {
		if (!isPathSegment(inId) || !isPathSegment(inUser)) {
			return null;
		}
		// With catalog "cat", user "bob" and id "85", this reads
		// /WEB-INF/data/cat/tests/bob/85.xml.
		Page page = getPageManager().getPage("/WEB-INF/data/" + getCatalogId() + "/tests/" + inUser + "/" + inId + ".xml");
		boolean needsresave = false;
	

		if (!page.exists()) {
			return null;
		}
		
		Test test = new Test();
		test.setId(inId);
		
		Element root = null;
		try {
			long startTime = System.nanoTime();
			root = getXmlUtil().getXml(page.getReader(), "UTF-8");
			long endTime =  System.nanoTime();
			long totalTime = endTime - startTime;
			
		} catch (Exception ex) {
			throw new OpenEditException("Could not load test " + inId + " " + page.getPath(), ex);
		}
		test.setName(root.attributeValue("name"));
		// Boolean.valueOf(null) is false, so a file without the attribute loads as not submitted.
		test.setSubmitted(Boolean.valueOf(root.attributeValue("submitted")));
		String starttime = root.attributeValue("starttime");
		
		if( starttime != null)
		{
			test.setStartTime(DateStorageUtil.getStorageUtil().parseFromStorage(starttime));
		}
		
		String finishtime = root.attributeValue("finishtime");
		if( finishtime != null)
		{
			test.setFinishTime(DateStorageUtil.getStorageUtil().parseFromStorage(finishtime));
		}
		String totaltime = root.attributeValue("totaltime");
		if( totaltime != null)
		{
			// A non-numeric value throws NumberFormatException here, which the method does not
			// catch.
			test.setTime(Integer.valueOf(totaltime));
		}
		String remainingtime = root.attributeValue("remainingtime");
		if( remainingtime != null)
		{
			test.getTestTimer().setSeconds(Integer.valueOf(remainingtime));
		}
		// Older files without a starttime use their creationdate as the start.
		if( starttime == null)
		{
			String created = root.attributeValue("creationdate");
			test.setStartTime(DateStorageUtil.getStorageUtil().parseFromStorage(created));
		}
		String username = root.attributeValue("user");
		// Without a user attribute the test is loaded with no user.
		if (username != null)
		{
			User user = getTestBench().getUserManager().getUser(username);
			test.setUser(user);
		}
		
		
		// The file must contain a categories element, or the iterator call fails on null. Category
		// ids that the archive no longer knows are skipped.
		Element categories = root.element("categories");
		Iterator iter = categories.elementIterator("category");
		while (iter.hasNext()) {
			Element element = (Element) iter.next();
			Category category = getTestBench().getCategoryArchive().getCategory(element.attributeValue("id"));
			if (category != null) {
				test.addCategory(category);
			}
		}
		
		

		Iterator iterator = root.elementIterator("property");
		while (iterator.hasNext()) {
			Element element = (Element) iterator.next();
			String id = element.attributeValue("id");
			String val = element.getText();
			if (id != null && val != null) {
				 // sourcepath is not read from the file. It is rebuilt from the arguments at the
				 // end, so it always matches where the file was found.
				 if("sourcepath".equals(id)) {
					continue;
				}
				test.setProperty(id, val);
			}
		}

		// An entry with a type other than "question" first adds a node that holds only that type,
		// before the questionid check runs. Entries with no questionid are logged and skipped, and
		// ids the question archive can't find are dropped.
		Iterator iterator1 = root.element("questions").elementIterator();
		while (iterator1.hasNext()) {
			Element prop = (Element) iterator1.next();
			String id = prop.attributeValue("questionid");
			prop.attributeValue("id");
			String responseid = prop.attributeValue("responseid");
			String responseval = prop.getText();
			String type = prop.attributeValue("type");
			if (type != null && !"question".equals(type)) {
				TestNode testNode = new TestNode();
				testNode.setProperty("type", type);
				test.addNode(testNode);

			}
			if (id == null) {
				log.error("Data error: " + id);
				continue;
			}
			Question question = getTestBench().getQuestionArchive().getQuestionById(id);
			
			if (question != null) {
				TestNode testNode = new TestNode();
				testNode.setQuestion(question);
				test.addNode(testNode);
		
				// A stored responseid takes precedence over the element's text.
				if (responseid != null && responseid.length() > 0) {
					test.recordResponse(testNode, responseid, false, false);

				} else if (responseval != null && responseval.length() > 0) {
					test.recordResponse(testNode, responseval, false, false);

				}
				// Every attribute of the entry, including questionid and responseid, is copied
				// onto the node as a property.
				Iterator iter2 = prop.attributeIterator();
				while (iter2.hasNext()) {
					Attribute attribute = (Attribute) iter2.next();
					String name = attribute.getName();
					String val = attribute.getText();
					testNode.setProperty(name, val);
				}
			}

		}

		// Runs after all nodes are loaded, so the status reflects every recorded response.
		test.updateStatus();
		
		
		// The plan attribute is used first, with the stored "plan" property as the fallback.
		String planid = root.attributeValue("plan");
		if( planid == null)
		{
			planid = test.get("plan");
		}
		TestPlan testPlan = getTestBench().getTestPlan(planid);
		test.setTestPlan(testPlan);
		// Uses the "user/id" form that getTestBySourcePath splits.
		test.setProperty("sourcepath", inUser + "/" + inId);
		
		return test;
	}

	/**
	 * Assigns an id from nextId when the test has none. Deriving the source path and the file
	 * location both need the test's user, so a user must be set.
	 */
	public void saveTest(Test inTest) {
		if (inTest.getId() == null) {
			inTest.setId(nextId());
		}
		if (inTest.getSourcePath() == null) {
			inTest.setProperty("sourcepath", inTest.getUser().getId() + "/" + inTest.getId());
			inTest.setSourcePath(inTest.getUser().getId() + "/" + inTest.getId());
			
		}

		Element root = DocumentHelper.createElement("test");

		root.addAttribute("id", inTest.getId());
		root.addAttribute("name", inTest.getName());
		
		// With no user, the source path is written in the user attribute instead.
		if (inTest.getUser() == null) {
			root.addAttribute("user", inTest.getSourcePath()); 
		} else {
			root.addAttribute("user", inTest.getUser().getId());
		}
		root.addAttribute("complete", String.valueOf(inTest.isComplete()));
		root.addAttribute("submitted", String.valueOf(inTest.isSubmitted()));
		if (inTest.getStartTime() != null) {
			root.addAttribute("starttime", DateStorageUtil.getStorageUtil().formatForStorage(inTest.getStartTime()));
		}
		if (inTest.getFinishTime() != null) {
			root.addAttribute("finishtime", DateStorageUtil.getStorageUtil().formatForStorage(inTest.getFinishTime()));
		}

		// These integers are read back by getTestById as the test time and the seconds left on the
		// timer.
		root.addAttribute("totaltime", String.valueOf(inTest.getTime()));
		root.addAttribute("remainingtime", String.valueOf(inTest.getTestTimer().getSeconds()));

		Element categories = root.addElement("categories");
		for (Iterator iterator = inTest.getCategories().iterator(); iterator.hasNext();) {
			Category category = (Category) iterator.next();
			Element child = categories.addElement("category");
			child.addAttribute("id", category.getId());
		}

		// Properties with null values are left out. sourcepath is written too, but loading ignores
		// it.
		for (Iterator iterator = inTest.getProperties().keySet().iterator(); iterator.hasNext();) {
			String prop = (String) iterator.next();
			String value = inTest.get(prop);
			if (value != null) {
				Element child = root.addElement("property");
				child.addAttribute("id", prop);
				child.setText(value);
			}
		}

		Element responses = root.addElement("questions");
		for (Iterator iterator = inTest.getNodes().iterator(); iterator.hasNext();) {
			TestNode q = (TestNode) iterator.next();
			if (q.getId() == null) {
			}
			// The loader reads each entry's questionid, responseid and type attributes and its
			// text, so the builder's output must keep those names.
			Element testentry = getTestNodeBuilder().toXml(q);
			responses.add(testentry);
		}

		// Same segment rule as loading, checked before the file is opened. The user id and test id
		// become the folder and file name, so the test must have a user here.
		if (!isPathSegment(inTest.getUser().getId()) || !isPathSegment(inTest.getId())) {
			throw new OpenEditException("Invalid test path " + inTest.getUser().getId() + "/" + inTest.getId());
		}
		Page userQuestion = getPageManager().getPage(
				"/WEB-INF/data/" + getCatalogId() + "/tests/" + inTest.getUser().getId() + "/" + inTest.getId() + ".xml");
		Lock lock = null;
		// The file is written in the page's character encoding, while getTestById always reads it
		// as UTF-8.
		OutputStream out = getPageManager().saveToStream(userQuestion);

		getXmlUtil().saveXml(root, out, userQuestion.getCharacterEncoding());

	}

	
	public void clear() {
	}


	/**
	 * Synchronized so that concurrent callers each get a distinct id from the shared counter.
	 */
	public synchronized String nextId() {
		return String.valueOf(getIntCounter().incrementCount());

	}

	/**
	 * Created on first use and persisted in tests/test.properties under the label testIdCount. The
	 * path uses the bench's catalog id.
	 */
	public IntCounter getIntCounter() {
		if (fieldIntCounter == null) {
			fieldIntCounter = new IntCounter();
			fieldIntCounter.setLabelName("testIdCount");
			Page prop = getPageManager().getPage("/WEB-INF/data/" + getTestBench().getCatalogId() + "/tests/test.properties");
			File file = new File(prop.getContentItem().getAbsolutePath());

			fieldIntCounter.setCounterFile(file);
		}

		return fieldIntCounter;
	}

	public void setIntCounter(IntCounter inIntCounter) {
		fieldIntCounter = inIntCounter;
	}


	/**
	 * Looks up the bean named "testBench" for this catalog once, then reuses the cached instance.
	 */
	public TestBench getTestBench() {
		if (fieldTestBench == null) {
			fieldTestBench = (TestBench) getModuleManager().getBean(getCatalogId(), "testBench");
		}
		return fieldTestBench;
	}

	/**
	 * @param inTestpath
	 *            a user/testid pair: user/85
	 */
	public Test getTestBySourcePath(String inTestpath) {
		
		if( inTestpath == null)
		{
			return null;
		}
		String[] splits = inTestpath.split("/");
		return getTestById(splits[1],splits[0]);
	}

	public Test getTestById(String inId, User inUser) {
		return getTestById(inId, inUser.getId());
	}

	/**
	 * Moves <path>.xml to <path>.archive next to it instead of deleting it. The method returns
	 * silently if any segment of the source path is rejected.
	 */
	public void deleteTest(Test inTest) {
		String sourcepath = inTest.getSourcePath();
		if (sourcepath != null) {
			String[] segments = sourcepath.split("/");
			for (int i = 0; i < segments.length; i++) {
				if (!isPathSegment(segments[i])) {
					return;
				}
			}
		}
		Page page = getPageManager().getPage(
				"/WEB-INF/data/" + getCatalogId() + "/tests/" + inTest.getSourcePath() + ".xml");
		if (page.exists()) {
			Page target = getPageManager().getPage(
					"/WEB-INF/data/" + getCatalogId() + "/tests/" + inTest.getSourcePath() + ".archive");
			getPageManager().movePage(page, target);
		}

	}

	/**
	 * Brings a stored test in line with the current plan. It drops nodes whose planentry is gone,
	 * then inserts nodes for new question entries at the entry's position in the plan, or at the
	 * end when the test has fewer nodes than that.
	 */
	public void updateTest(TestBench inBench, Test livetest, TestPlan currentplan) {
		QuestionSearcher searcher = inBench.getQuestionSearcher();
		List nodes = livetest.getNodes();
		List toremove = new ArrayList();
		//Remove any nodes that are not in this test plan any more
		for (Iterator iterator = nodes.iterator(); iterator.hasNext();) {
			TestNode node = (TestNode)iterator.next();
			PlanEntry entry = currentplan.getPlanEntry(node.get("planentry"));
			if( entry == null)
			{
				toremove.add(node);
			}
		}
		// The removal runs in a second loop because removing inside the first iteration would
		// break that iterator.
		for (Iterator iterator = toremove.iterator(); iterator.hasNext();) {
			TestNode node = (TestNode) iterator.next();
			livetest.getNodes().remove(node);
		}
		//Add any nodes that are new
		for (Iterator iterator = currentplan.getPlanEntries().iterator(); iterator.hasNext();)
		{
			PlanEntry entry = (PlanEntry) iterator.next();
			// The entry's position in the plan is where a new node is inserted.
			int index = currentplan.getPlanEntries().indexOf(entry);
			String questionid = entry.get("questionid");
			// A question that already has a node is left unchanged, keeping its response.
			TestNode node = livetest.getNodeForQuestion(questionid);
			if( node == null)
			{
				String type = entry.get("type");

				// Entries without a type count as questions. Entries of any other type are never
				// inserted here.
				if (type == null) {
					type = "question";
				}
				if ("question".equals(type)) {
					Question q = (Question) searcher.searchById(questionid);
					if (q == null) {
						// A question id the searcher can't find ends the whole update, so later
						// plan entries are not added.
						return;
					}
					TestNode testNode = new TestNode();
					testNode.setProperty("planentry", entry.getId());
					testNode.setProperty("type", "question");
					testNode.setId(entry.getId());
					testNode.setQuestion(q);
					testNode.setProperty("timecode",entry.get("timecode"));
					testNode.setTest(livetest);
					// The index is clamped to the list size. For example, plan position 5 on a
					// test with 3 nodes appends the node at index 3.
					livetest.getNodes().add(Math.min(index, livetest.getNodes().size()),testNode);

				}
			}
		}

		
	}

}
