/*
 * Runs a live test session for a learning group. It loads the plan behind a live test, records
 * participants' answers and votes into the "responsetracker" searcher, moves and broadcasts the
 * slide currently shown, and checks vote totals. Most actions read "groupid", "classid" and
 * "planid" from the request and look the plan up through the TestBench. loadLiveTest is the shared
 * first step of recordResponse and trackPhoneResponse, which stop when it returns null. Earlier
 * records matching the same keys are deleted before new ones are saved, so a resubmission replaces
 * the previous answer unless the question allows several.
 */
package org.cytazo.testbench.modules;

import java.io.StringWriter;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.entermediadb.asset.MediaArchive;
import org.cytazo.testbench.PlanEntry;
import org.cytazo.testbench.Question;
import org.cytazo.testbench.Response;
import org.cytazo.testbench.Test;
import org.cytazo.testbench.TestBench;
import org.cytazo.testbench.TestPlan;
import org.cytazo.testbench.learninggroup.LearningGroup;
import org.cytazo.testbench.livetest.LiveTest;
import org.cytazo.testbench.test.TestPlanSearcher;
import org.json.simple.JSONObject;
import org.taldevex.twilio.CallParticipant;
import org.openedit.Data;
import org.openedit.OpenEditException;
import org.openedit.WebPageRequest;
import org.openedit.data.Searcher;
import org.openedit.hittracker.HitTracker;
import org.openedit.page.Page;
import org.openedit.profile.UserProfile;
import org.openedit.servlet.OpenEditEngine;
import org.openedit.users.User;
import org.openedit.util.RequestUtils;
import org.openedit.util.URLUtilities;

public class LiveTestModule extends TestBenchModule
{
	private static final Log log = LogFactory.getLog(LiveTestModule.class);
	
	/**
	 * Needed by updateActiveNode to build its virtual page request and reach the web server's
	 * engine, so it must be injected before that action runs.
	 */
	protected RequestUtils fieldRequestUtils;
	/**
	 * Filled lazily by getEngine and cached after the first lookup.
	 */
	protected OpenEditEngine fieldEngine;
	
	public RequestUtils getRequestUtils()
	{
		return fieldRequestUtils;
	}

	public void setRequestUtils(RequestUtils inRequestUtils)
	{
		fieldRequestUtils = inRequestUtils;
	}

	/**
	 * Returns null when no learning group loads, so callers must check for it, while an unknown
	 * "planid" throws instead. A new LiveTest is built on every call and takes the plan id as its
	 * own id; that id is later stored as "planid" on each response record.
	 */
	public LiveTest loadLiveTest(WebPageRequest inReq) throws Exception
	{

		TestBench bench = getTestBench(inReq);
		TestPlanSearcher searcher = (TestPlanSearcher) bench.getSearcher("testplan");
		
		LearningGroup group = loadLearningGroup(inReq);
		if (group == null)
		{
			return null;
		}

		String planid = inReq.findValue("planid");
		TestPlan plan = bench.getTestPlan(planid);
		
		if(plan == null){
			throw new OpenEditException("Live test didnt exist!");
		}
		
		inReq.putPageValue("livetestplan", plan);
		inReq.putPageValue("livetestmanager", bench.getLiveTestManager());
		inReq.putPageValue("testplan", plan);

		LiveTest test = new LiveTest();
		test.setTestPlan(plan);
		inReq.putPageValue("livetest", plan);

		test.setId(planid);

		return test;
	}

	public void recordGenericResponse(WebPageRequest inReq)
	{
		
	}

	/**
	 * Stores one free-form answer keyed by searchtype and dataid instead of by question. Old
	 * records for the same user, searchtype and dataid are deleted first. If "response.value" is
	 * absent, the call only clears them.
	 */
	public void recordDataResponse(WebPageRequest inReq) throws Exception
	{
		TestBench bench = getTestBench(inReq);

		LearningGroup group = loadLearningGroup(inReq);

		Searcher responsetracker = bench.getSearcher("responsetracker");

		String[] fields = inReq.getRequestParameters("field");
		String[] responses = inReq.getRequestParameters("response");
		String searchtype = inReq.getRequestParameter("searchtype");
		String dataid = inReq.getRequestParameter("dataid");
		
		HitTracker previous = responsetracker.query().match("searchtype", searchtype).match("user", inReq.getUserName()).match("dataid", dataid).search();
		if (previous.size() > 0)
		{
			responsetracker.deleteAll(previous, inReq.getUser());
		}

		String responsevalue = inReq.getRequestParameter("response.value");
		if (responsevalue != null)
		{

			Data responseforquestion = responsetracker.createNewData();
			responseforquestion.setValue("user", inReq.getUserName());
			responseforquestion.setValue("responsevalue", responsevalue);
			responseforquestion.setProperty("ip", inReq.getRequest().getRemoteAddr());
			responseforquestion.setProperty("user-agent", inReq.getRequest().getHeader("User-Agent"));
			responseforquestion.setProperty("referringpage", inReq.getReferringPage());
			responseforquestion.setValue("date", new Date());
			responseforquestion.setValue("searchtype", searchtype);
			responseforquestion.setValue("dataid", dataid);
			
			// Copies the extra request fields named by the "field" parameters onto the record
			// before it is saved.
			if (fields != null)
			{
				responsetracker.updateData(inReq, fields, responseforquestion);
			}
			
			responsetracker.saveData(responseforquestion);
		}

	}

	/**
	 * Stores a user's answers to one question of the live test, one record per id in the
	 * "response" parameters. An id the question knows uses its own "<id>.value" parameter, falling
	 * back to the shared "response.value". Any other id, or any id when no question was given,
	 * stores "response.value" as a free answer.
	 */
	@Override
	public void recordResponse(WebPageRequest inReq) throws Exception
	{
		TestBench bench = getTestBench(inReq);
		String questionid = inReq.getRequestParameter("questionid");
		LiveTest test = loadLiveTest(inReq);
		if (test == null)
		{
			return;
		}
		LearningGroup group = loadLearningGroup(inReq);
		TestPlan testplan = test.getTestPlan();
		
		// With "splitvotes" on, a voter may divide their available votes among several responses
		// of one question.
		boolean allowsplit = testplan.getBoolean("splitvotes");

		Searcher responsetracker = bench.getSearcher("responsetracker");

		String trackascount = inReq.getRequestParameter("trackascount");

		String[] fields = inReq.getRequestParameters("field");
		String[] responses = inReq.getRequestParameters("response");
		String searchtype = inReq.getRequestParameter("searchtype");
		String dataid = inReq.getRequestParameter("dataid");
				
		boolean delete = true;
		
		Question question = null;
		if(questionid != null){
			question = bench.getQuestion(questionid);
			
			inReq.putPageValue("question", question);
			
			if(question.getBoolean("allowmultipleresponses")){
				//Previous responses are only replaced when a single response is allowed
				delete = false;
			}
			
		}
		// Clearing earlier records first keeps one set of answers per user, question and plan.
		// When multiple responses are allowed, new records are added beside the old ones.
		if(delete)
		{
			HitTracker previous = responsetracker.query().match("questionid", questionid).match("user", inReq.getUserName()).match("planid", test.getId()).search();
			if (previous.size() > 0)
			{
				responsetracker.deleteAll(previous, inReq.getUser());
			}
		}
		// The deletion above has already run, so a submission with no responses clears the user's
		// earlier answers.
		if(responses == null){
			//No responses submitted
			return;
		}
		// Running total of votes handed out during this loop, so split votes together cannot
		// exceed the available count.
		int votesused = 0;
		for(int i = 0; i< responses.length; i++){
			String responseid = responses[i];
			Response response = question == null ? null : question.getResponse(responseid);
			if(response != null){
				String responsevalue = inReq.getRequestParameter(responseid + ".value");
				String responsetext = inReq.getRequestParameter("response.value");
				boolean save = true;
				if (responsevalue != null || responsetext != null)
				{
					Data responseforquestion = responsetracker.createNewData();
					responseforquestion.setValue("questionid", questionid);
					responseforquestion.setValue("user", inReq.getUserName());
					responseforquestion.setValue("planid", test.getId());
					if (responsevalue != null)
					{
						responseforquestion.setValue("responsevalue", responsevalue);
					}
					else
					{
						responseforquestion.setValue("responsevalue", responsetext);
					}
					responseforquestion.setProperty("ip", inReq.getRequest().getRemoteAddr());
					responseforquestion.setProperty("user-agent", inReq.getRequest().getHeader("User-Agent"));
					responseforquestion.setProperty("referringpage", inReq.getReferringPage());
					responseforquestion.setValue("date", new Date());
					responseforquestion.setValue("responseid", responseid);
					responseforquestion.setValue("searchtype", searchtype);
					responseforquestion.setValue("dataid", dataid);
					responseforquestion.setValue("responseid", responseid);
					if (group != null)
					{
						responseforquestion.setValue("class", group.getId());
					}
					
					// Vote counting applies only when "trackascount" is sent. Example with split
					// on and 3 available votes: a value of "2" is saved (used becomes 2), a second
					// "2" is dropped because 2 > 3 - 2, and a later "1" is saved. A non-numeric
					// value makes parseInt throw.
					if (trackascount != null && (responsevalue != null || responsetext != null))
					{
						// The total is looked up per class, plan, question and user, so it
						// reflects the votes this user may cast.
						int totalAvailableVotes = bench.getLiveTestManager().getTotalAvailableVotes(group.getId(), testplan.getId(), questionid, inReq.getUserName()); 
						// Split counting needs split votes on, more than one available vote and a
						// per-response value. Otherwise the else branch gives all available votes
						// to the single response whose id equals "response.value".
						if(allowsplit && totalAvailableVotes > 1 && responsevalue != null){
							//Someone said how many votes should be tracked
							int requestedvotes = Integer.parseInt(responsevalue);
							if(requestedvotes < 0 || requestedvotes > totalAvailableVotes - votesused){
								save = false;
							} else {
								votesused += requestedvotes;
								responseforquestion.setValue("responsecount", requestedvotes);
							}
						} else {
							if(responseid.equals(responsetext)){
								//They are voting for this user
								responseforquestion.setValue("responsecount", totalAvailableVotes);
							} else {
								//They weren't voting for this user
								save = false;
							}
						}
					}
					
					// Extra fields are copied even when the record will not be saved; in that case
					// the record is simply discarded.
					if (fields != null)
					{
						responsetracker.updateData(inReq, fields, responseforquestion);
					}
					
					if(save){
						responsetracker.saveData(responseforquestion);
					}
					
				}
			} else {
				// Used for ids the question doesn't define; the record is saved without any vote
				// counting.
				String alternativeresponse = inReq.getRequestParameter("response.value");
				if(alternativeresponse != null){
					Data responseforquestion = responsetracker.createNewData();
					responseforquestion.setValue("questionid", questionid);
					responseforquestion.setValue("user", inReq.getUserName());
					responseforquestion.setValue("planid", test.getId());
					responseforquestion.setValue("responsevalue", alternativeresponse);
					responseforquestion.setProperty("ip", inReq.getRequest().getRemoteAddr());
					responseforquestion.setProperty("user-agent", inReq.getRequest().getHeader("User-Agent"));
					responseforquestion.setProperty("referringpage", inReq.getReferringPage());
					responseforquestion.setValue("date", new Date());
					responseforquestion.setValue("responseid", responseid);
					responseforquestion.setValue("searchtype", searchtype);
					responseforquestion.setValue("dataid", dataid);
					responseforquestion.setValue("responseid", responseid);
					if (group != null)
					{
						responseforquestion.setValue("class", group.getId());
					}
					if (fields != null)
					{
						responsetracker.updateData(inReq, fields, responseforquestion);
					}
					
					responsetracker.saveData(responseforquestion);
				}
			}
		}

	}

	/**
	 * Publishes the current slide of a class for page rendering. The request's "groupid" carries
	 * the course id and "classid" the group id. An unknown plan returns without setting anything.
	 * The "livetest" page value is a JSON object holding online and offline user counts, the group
	 * id and the current node.
	 */
	public void loadTestStatus(WebPageRequest inReq)
	{
		TestBench bench = getTestBench(inReq);

		String courseid = inReq.findValue("groupid");
		String groupid = inReq.findValue("classid");
		String planid = inReq.findValue("planid");
		TestPlan plan = bench.getTestPlan(planid);
		if(plan == null){
			return;
		}
		String cardslot = inReq.findValue("cardslot");
		Data testinfo = bench.getLiveTestManager().loadTestStatus(groupid, courseid, planid, cardslot);

		inReq.putPageValue("teststatus", testinfo);
		inReq.putPageValue("livetestplan", plan);
		JSONObject teststatus = new JSONObject();

		teststatus.put("onlinecount", bench.getActiveUserCount(groupid));
		teststatus.put("offlinecount", bench.getOfflineUserCount(groupid));

		teststatus.put("lg", groupid);

		// Both branches publish the same current node; a card slot only adds the "cardslot" page
		// value.
		if (cardslot != null)
		{
			teststatus.put("currentnode", testinfo.getValue("currentnode"));
			inReq.putPageValue("node", testinfo.getValue("currentnode"));
			inReq.putPageValue("cardslot", cardslot);
		}
		else
		{
			teststatus.put("currentnode", testinfo.getValue("currentnode"));
			inReq.putPageValue("node", testinfo.getValue("currentnode"));
		}

		inReq.putPageValue("livetest", teststatus);
	}

	/**
	 * Saves the requested plan entry as the current node for the class, plan and card slot, then
	 * sends every user of the class a "slidechange" command carrying HTML rendered for that user.
	 * "planid" must name an existing plan, because plan.getId() is read without a null check.
	 */
	public void updateActiveNode(WebPageRequest inReq) throws Exception
	{
		long startTime = System.nanoTime();

		TestBench bench = getTestBench(inReq);
		Searcher liveteststatus = bench.getSearcher("liveteststatus");

		String courseid = inReq.findValue("groupid");
		String groupid = inReq.findValue("classid");
		String planid = inReq.findValue("planid");
		TestPlan plan = bench.getTestPlan(planid);
		String entryid = inReq.findValue("planentry");
		inReq.putPageValue("livetestplan", plan);
		
		String slot = inReq.findValue("cardslot");
		
		Data testinfo = bench.getLiveTestManager().loadTestStatus(groupid, courseid, plan.getId(), slot);
		testinfo.setValue("currentnode", entryid);

		testinfo.setValue("cardslot", slot);
		liveteststatus.saveData(testinfo);

		// One command object is reused for all users; "content", "userid" and "cardslot" are
		// overwritten on each pass, so each message is sent before the next pass changes it.
		JSONObject command = new JSONObject();
		command.put("command", "slidechange");
		command.put("courseid", courseid);
		command.put("planid", planid);
		command.put("nodeid", entryid);
		command.put("classid", groupid);

		long middle = System.nanoTime();
		long duration = (middle - startTime) / 1000000;

		List users = bench.loadUserIds(groupid);

		String pathroot = inReq.findValue("pathroot");
		// Example: pathroot "/live/node.html", planid "p1" and slot "a" give
		// "/live/node.html?oemaxlevel=1&planid=p1&cardslot=a".
		String path = pathroot + "?oemaxlevel=1&planid=" + planid + "&cardslot=" + slot; 
		Page page = getPageManager().getPage(path);
		log.info("creating page request");
		// A single virtual request serves all users; createNodeHtml switches its user and profile
		// before each render.
		WebPageRequest req = getRequestUtils().createVirtualPageRequest(path, inReq.getUser(), inReq.getUserProfile());
		log.info("done creating page request");
		
		int count = 0;
		Iterator iterator = users.iterator();
		while (iterator.hasNext())
		{
			// Prepares a page streamer for the shared request before each user's render.
			getRequestUtils().getWebServer().getOpenEditEngine().createPageStreamer(page, req);

			String userid = (String) iterator.next();
			String nodehtml = createNodeHtml(req, userid);
			
			command.put("content", nodehtml);
			command.put("userid", userid);
			command.put("cardslot", slot);
			
			bench.getBenchServer().sendMessage(userid, command);
		}

		

		// The logged figure covers only the notification loop, converted from nanoseconds to
		// milliseconds. For example, 2,500,000,000 ns / 1,000,000 = 2500.
		long endTime = System.nanoTime();

		duration = (endTime - middle) / 1000000;
		log.info("Took " + duration + " to notifty all users");

	}
	
	/**
	 * Looks up the "OpenEditEngine" bean on first use and returns the cached instance afterwards.
	 */
	public OpenEditEngine getEngine(){
		if( fieldEngine == null){
			fieldEngine = (OpenEditEngine) getModuleManager().getBean("OpenEditEngine");
		}
		return fieldEngine;
	}
	
	
	/**
	 * Renders the page as a given user. It swaps the request's user and profile to that user,
	 * renders, reads the writer's text and installs a fresh StringWriter. An unknown user id
	 * returns "{}" without rendering. The request needs a "url_util" page value, and after the
	 * call it still carries the last user set.
	 */
	protected String createNodeHtml(WebPageRequest inReq, String inUserid) throws Exception
	{
		URLUtilities urlUtil = (URLUtilities) inReq.getPageValue("url_util");
		
		TestBench bench = getTestBench(inReq);
		MediaArchive archive = getMediaArchive(inReq);
		User user = bench.getUserManager().getUser(inUserid);
		if(user == null){
			return "{}";
		}
		UserProfile profile = (UserProfile) archive.getData("userprofile", inUserid);
		
		inReq.putPageValue("user", user);
		inReq.putPageValue("userprofile", profile);
		
		inReq.setUser(user);
		inReq.setUserProfile(profile);
		
		inReq.putProtectedPageValue("home", urlUtil.relativeHomePrefix());
				
		inReq.getPageStreamer().render();

		String html = inReq.getWriter().toString();

		// Replacing the writer keeps the next render's output from being appended to this user's
		// HTML.
		inReq.setWriter(new StringWriter());
		return html;
	}
	
	
	

	/**
	 * Sends one "reload" command, carrying course and plan ids, to all users of the class through
	 * a single broadcast.
	 */
	public void triggerPageReload(WebPageRequest inReq)
	{
		TestBench bench = getTestBench(inReq);

		String courseid = inReq.findValue("groupid");
		String groupid = inReq.findValue("classid");
		String planid = inReq.findValue("planid");

		JSONObject command = new JSONObject();
		command.put("command", "reload");
		command.put("courseid", courseid);
		command.put("planid", planid);

		List users = bench.loadUserIds(groupid);

		MediaArchive archive = getMediaArchive(inReq);
		TestBench tb = getTestBench(inReq);
		tb.getBenchServer().broadcastMessage(users, command);

	}

	/**
	 * Uses the same broadcast pattern as triggerPageReload, with the "disconnectvideoroom"
	 * command.
	 */
	public void muteVideoRooms(WebPageRequest inReq)
	{
		TestBench bench = getTestBench(inReq);

		String courseid = inReq.findValue("groupid");
		String groupid = inReq.findValue("classid");
		String planid = inReq.findValue("planid");

		JSONObject command = new JSONObject();
		command.put("command", "disconnectvideoroom");
		command.put("courseid", courseid);
		command.put("planid", planid);

		List users = bench.loadUserIds(groupid);

		MediaArchive archive = getMediaArchive(inReq);
		TestBench tb = getTestBench(inReq);
		tb.getBenchServer().broadcastMessage(users, command);

	}
	
	

	public void updateClassResults(WebPageRequest inReq)
	{
		TestBench bench = getTestBench(inReq);
		Test test = getActiveTest(inReq);
		String classid = test.get("class");
		String courseid = test.get("course");
		String planid = inReq.findValue("planid");
		TestPlan plan = bench.getTestPlan(planid);
		Searcher analysis = bench.getSearcher("testanalysis");
	}

	/**
	 * Adds up the "<response>.value" numbers sent with the vote and compares the sum with the
	 * user's available votes. Missing values count as zero, and a non-numeric value throws.
	 * Example: 3 available votes with values 2 and 2 gives 4 > 3, so the vote is rejected.
	 */
	public void validateVote(WebPageRequest inReq)
	{
		TestBench bench = getTestBench(inReq);
		String questionid = inReq.findValue("questionid");
		String groupid = inReq.findValue("classid");
		String planid = inReq.findValue("planid");

		int proxycount = bench.getLiveTestManager().getTotalAvailableVotes(groupid, planid, questionid, inReq.getUserName());

		String[] fields = inReq.getRequestParameters("response");
		if(fields == null){
			return;
		}
		int votes = 0;
		for (int i = 0; i < fields.length; i++)
		{
			String field = fields[i];
			String value = inReq.findValue(field + ".value");
			if (value != null)
			{
				int count = Integer.parseInt(value);
				votes += count;
			}
		}

		if (votes > proxycount)
		{
			inReq.putPageValue("toomanyvotes", true);
			inReq.putPageValue("proxycount", proxycount);
			inReq.putPageValue("votes", votes);
			// Cancelling stops the remaining actions of this request, so an oversized vote is not
			// recorded by a later step.
			inReq.setCancelActions(true);
		}

	}

	/**
	 * Makes sure a plan exists for the request's "planid". If none exists, it creates and saves
	 * one named after the learning group.
	 */
	public void loadVotePackage(WebPageRequest inReq) throws Exception
	{
		TestBench bench = getTestBench(inReq);
		TestPlanSearcher searcher = (TestPlanSearcher) bench.getSearcher("testplan");
		LearningGroup group = loadLearningGroup(inReq);

		String planid = inReq.findValue("planid");
		TestPlan plan = bench.getTestPlan(planid);
		if (plan == null)
		{
			// Create one
			plan = (TestPlan) searcher.createNewData();
			plan.setId(planid);
			plan.setName(group.getName());
			searcher.saveData(plan);
		}
		inReq.putPageValue("livetestplan", plan);
	}
	
	/**
	 * Records a keypad answer from a phone call. The call participant supplies the plan, the class
	 * status supplies the current plan entry and its question, and the pressed digit selects the
	 * response. Any earlier answer by the participant is replaced with a record carrying all of
	 * their available votes.
	 */
	public void trackPhoneResponse(WebPageRequest inReq) throws Exception{
		
		String from = inReq.getRequestParameter("From");
		String sid = inReq.getRequestParameter("CallSid");
		String code = inReq.findValue("Digits");
		
		// "Digits" must hold a number; parseInt throws on null or non-numeric input.
		int iCode = Integer.parseInt(code);
		
		TestBench bench = getTestBench(inReq);
		CallParticipant participant = getTestBench(inReq).getTwilioManager().loadCallParticipant(inReq);
		
		String planid = participant.get("planid");
		String classid = inReq.findValue("classid");
		// Setting the parameter makes loadLiveTest's "planid" lookup find the participant's plan.
		inReq.setRequestParameter("planid", planid);
		
		LiveTest test = loadLiveTest(inReq);
		if (test == null)
		{
			return;
		}
		String cardslot = inReq.findValue("cardslot");
		// No course id is passed here, only class, plan and card slot.
		Data status = bench.getLiveTestManager().loadTestStatus(classid, null, planid, cardslot);
		
		PlanEntry node = test.getTestPlan().getPlanEntry(status.get("currentnode"));
		Question question =  bench.getQuestion(node.get("questionid"));
		if(question.getResponses().size() == 0){
			inReq.putPageValue("notvalid", true);
			return;
		}
		int proxycount = bench.getLiveTestManager().getTotalAvailableVotes(classid, planid, question.getId(), participant.getUser().getId());
		
		// A caller with no available votes gets nothing recorded and no "notvalid" flag.
		if(proxycount == 0){
			return;
		}
		
		//The digit pressed picks the response by its 1-based position
		if(iCode < 1 || iCode > question.getResponses().size()){
			inReq.putPageValue("notvalid", true);
			return;
		}
		
		// Example: digit 1 selects index 0, the first response.
		Response r = question.getResponses().get(iCode -1);
		
		Searcher responsetracker = bench.getSearcher("responsetracker");
		
		HitTracker previous = responsetracker.query().match("questionid", question.getId()).match("user", participant.getUser().getId()).match("planid", test.getId()).search();
		if (previous.size() > 0)
		{
			responsetracker.deleteAll(previous, inReq.getUser());
		}

		Data responseforquestion = responsetracker.createNewData();
		responseforquestion.setValue("user", inReq.getUserName());
		responseforquestion.setValue("responsevalue", r.getId());

		
		responseforquestion.setValue("date", new Date());
		responseforquestion.setValue("dataid", node.get("questionid"));
		
		// Phone votes are never split; the record gets the full available count.
		responseforquestion.setValue("responsecount", proxycount);
		responseforquestion.setValue("questionid", node.getValue("questionid"));
		
		
		responseforquestion.setValue("user", inReq.getUserName());
		responseforquestion.setValue("planid", test.getId());
		
		
		responseforquestion.setValue("class", classid);
		// The participant's user id is the value that stays, replacing the request user name set
		// above, so the answer belongs to the caller.
		responseforquestion.setValue("user", participant.getUser().getId());
		
		responseforquestion.setValue("responseid", r.getId());
		
		responsetracker.saveData(responseforquestion);
		inReq.putPageValue("response", r);
	}

}
