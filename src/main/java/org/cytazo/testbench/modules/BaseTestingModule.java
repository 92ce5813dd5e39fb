/*
 * Base class for the testing modules: it resolves the TestBench for a request and loads the
 * learning group or question the request names. getTestBench(inReq) reads the bench id from the
 * request, then applies the mode and application id to the bench. It publishes the bench and
 * related values as page values and returns null when no usable id is given. The loaders build on
 * it, and loadLearningGroup needs that call to return a bench.
 */
package org.cytazo.testbench.modules;

import org.cytazo.testbench.Question;
import org.cytazo.testbench.TestBench;
import org.cytazo.testbench.learninggroup.LearningGroup;
import org.cytazo.testbench.learninggroup.LearningGroupSearcher;
import org.openedit.WebPageRequest;
import org.openedit.store.modules.BaseStoreModule;
import org.openedit.users.User;

public class BaseTestingModule extends BaseStoreModule {

	public TestBench getTestBench(WebPageRequest inReq)
	{
		//testbench specific
		String catalogid = inReq.findValue("testbenchid");
		// tbappid takes priority, and applicationid is only the fallback.
		String applicationid =  inReq.findValue("tbappid");
		if( applicationid == null)
		{
			applicationid = inReq.findValue("applicationid");
		}
		// A missing id or the literal "$testbenchid" gives null instead of a bench.
		if( catalogid != null && !"$testbenchid".equals(catalogid) ) {
			TestBench archive = getTestBench(catalogid);
			
			String mode = inReq.findValue("benchmode");
			if( mode != null)
			{
				// The mode is set on the bench only when given, but benchmode is published to the
				// page even when null.
				archive.setMode(mode);
			}
			
			archive.setApplicationId(applicationid);
			
			inReq.putPageValue("benchmode", mode);
			String siteroot = archive.getSetting("statement-siteroot");
			if( siteroot == null)
			{
				archive.saveSetting("statement-siteroot", "http://" + catalogid);
			}

			User user = inReq.getUser();
			if( user != null)
			{
				// The user is stored in the session as benchuser only when both a user and a
				// session exist.
				if( inReq.getSession() != null)
				{
					inReq.getSession().setAttribute("benchuser", inReq.getUser());
				}
			}
			
			inReq.putPageValue("testbench", archive);
			inReq.putPageValue("testbenchhome", archive.getTestBenchHome());
			inReq.putPageValue("testbenchid", catalogid);

			return archive;
		}
		else {
			return null;
		}
	}
	
	/**
	 * The course id comes from classid, then lg, then lgid. The bench must resolve, because its
	 * catalog id picks the searcher.
	 */
	public LearningGroup loadLearningGroup( WebPageRequest inReq)
	{
		TestBench bench = getTestBench(inReq);

		String courseid  = inReq.findValue("classid");
		if( courseid == null)
		{
			courseid  = inReq.findValue("lg");
		}
		if( courseid == null)
		{
			courseid  = inReq.findValue("lgid");
		}
		
		LearningGroupSearcher searcher = (LearningGroupSearcher)getSearcherManager().getSearcher(bench.getCatalogId(),"learningGroup");
		LearningGroup course = searcher.loadLearningGroup(courseid);
		
		inReq.putPageValue("lg", course);
		return course;
	}
	public TestBench getTestBench(String inCatalogid)
	{
		return (TestBench)getModuleManager().getBean(inCatalogid,"testBench");
	}
	
	public Question loadQuestion(WebPageRequest inReq) throws Exception
	{
		//The id comes from a request value or else from the page name
		String questionid  = inReq.findValue("questionid");
		if( questionid == null)
		{
			questionid = inReq.getRequestParameter("id");
		}
		// With no id in the request, the page name without its last extension is used: "q42.html"
		// gives "q42" and "a.b.html" gives "a.b".
		if( questionid == null)
		{
			String id = inReq.getPage().getName();
			int end = id.lastIndexOf(".");
			questionid =  end == -1 ? id : id.substring(0,end);
		}
				
		
		if( questionid == null)
		{
			questionid = inReq.getRequestParameter("id");
		}
		if( questionid != null)
		{
			Question q = getTestBench(inReq).getQuestion(questionid);
			inReq.putPageValue("question",q);
			return q;
		}
		return null;
	}
	
}
