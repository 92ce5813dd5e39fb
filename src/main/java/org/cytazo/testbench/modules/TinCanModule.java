/*
 * Exposes request handlers that move learning-record data between the bench's searchers and the
 * TinCan helper. They pull statements page by page since the last saved retrieval date, save
 * single posted statements with registration details attached, and fire learning events. They also
 * store and serve activity state per user. State records live in the lrsstate searcher: saveState
 * and snapshotState write them, and loadState and snapshotState's duplicate check read the newest
 * one first. Both state handlers resolve the owning user through checkStateUser, so a login is
 * required and an agent mailbox belonging to anyone else is rejected.
 */
package org.cytazo.testbench.modules;

import com.rusticisoftware.tincan.Statement;
import com.rusticisoftware.tincan.StatementsResult;
import com.rusticisoftware.tincan.json.StringOfJSON;

import java.io.Reader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.cytazo.testbench.Course;
import org.cytazo.testbench.TestBench;
import org.cytazo.testbench.TestPlan;
import org.cytazo.testbench.learninggroup.CourseEntry;
import org.cytazo.testbench.learninggroup.LearningGroup;
import org.cytazo.testbench.learninggroup.LearningGroupSearcher;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.taldevex.tincan.TinCan;
import org.openedit.Data;
import org.openedit.OpenEditException;
import org.openedit.WebPageRequest;
import org.openedit.data.Searcher;
import org.openedit.hittracker.HitTracker;
import org.openedit.users.User;
import org.openedit.util.OutputFiller;

public class TinCanModule extends BaseTestingModule
{
	private static final Log log = LogFactory.getLog(TinCanModule.class);

	/**
	 * The fetch window starts ten minutes before the stored lrs-lastretrievedate, so consecutive
	 * runs overlap; for example, a saved 10:30 gives a since of 10:20. With no saved date it
	 * starts from the epoch. Paging follows getMoreURL only while that URL is non-empty and the
	 * last page had statements, so an empty page ends the loop even if a more URL remains.
	 */
	public void retrieveStatements(WebPageRequest inReq) throws Exception
	{	
		TestBench bench = getTestBench(inReq);
		TinCan tincan = bench.getTinCan();
		Searcher searcher = bench.getSearcher("lrsactivities");	
		Date since = bench.getDateSetting("lrs-lastretrievedate");
		Calendar cal = new GregorianCalendar();
		if(since==null)
		{
			since = new Date(0);
		}
		cal.setTime(since);
		cal.add(Calendar.MINUTE, -10);
		since = cal.getTime();
		StatementsResult statements = tincan.getStatements(since,null);
		// One map is shared by every page's processStatements call, and nothing here puts entries
		// in it, unlike saveStatement's extras.
		HashMap empty = new HashMap();
		ArrayList<Statement> statementList = statements.getStatements();
		tincan.processStatements(bench, searcher, statementList, empty);
		for(String moreUrl = statements.getMoreURL(); moreUrl != null && !moreUrl.isEmpty() && statementList.size() > 0; moreUrl = statements.getMoreURL())
		{
			statements = tincan.getStatements(since, moreUrl);
			statementList = statements.getStatements();
			tincan.processStatements(bench, searcher, statementList, empty);
		}
		// The date is taken after all pages are processed. If any page throws, this save is never
		// reached and the old date stays, so the next run fetches the same window again.
		Date now = new Date();
		bench.saveSetting("lrs-lastretrievedate", now);
	}
	
	/**
	 * Fires a learning event for the current user with the given verb, passing the whole parameter
	 * map as event details. Searchtype defaults to tincan, and a dataid is looked up in that
	 * searchtype so the event carries the record. A missing verb throws with the referring page
	 * named.
	 */
	public void sendStatement(WebPageRequest inReq)
	{
		Map params = inReq.getParameterMap();
		TestBench bench = getTestBench(inReq);

		String searchtype = inReq.getRequestParameter("searchtype");
		String verb = inReq.getRequestParameter("verb");
		if(searchtype == null) searchtype = "tincan";
		if(verb == null) throw new OpenEditException("no verb passed from " + inReq.getReferringPage());
		String dataid = inReq.getRequestParameter("dataid");
		Data data = null;
		if(dataid != null)
		{
			data = bench.getData(searchtype, dataid);
		}
		bench.fireLearningEvent(inReq, inReq.getUser(), verb, data, searchtype, params);
	
	}
	
	/**
	 * Walks every learning group, its courses and their test plans. For plans whose testmode is
	 * presentation, it reads each enrolled student's suspend_data state under the activity URI
	 * built from the group, course and plan ids. A new lrsstate row is saved only when the state's
	 * JSON text differs from the newest stored one for that activity and user, so an unchanged
	 * state adds nothing.
	 */
	public void snapshotState(WebPageRequest inReq) throws Exception
	{
		TestBench bench = getTestBench(inReq);
		TinCan tincan = bench.getTinCan();
		Searcher statesearcher = bench.getSearcher("lrsstate");
		LearningGroupSearcher searcher = bench.getLearningGroupSearcher();
		HitTracker groupHits = searcher.getAllHits();
		for(Iterator groupIterator = groupHits.iterator(); groupIterator.hasNext();)
		{
			Data hit = (Data)groupIterator.next();
			LearningGroup group = bench.getLearningGroup(hit.getId());
			// Group ids from the search index that no longer resolve to a group are skipped.
			if(group == null) continue;
			List courses = group.getCourses();
			for(Iterator courseIterator = courses.iterator(); courseIterator.hasNext();)
			{
				CourseEntry entry = (CourseEntry)courseIterator.next();
				Course course = entry.getCourse();	
				for(Iterator planIterator = course.getTestPlans().iterator(); planIterator.hasNext();)
				{
					TestPlan plan = (TestPlan)planIterator.next();
					if("presentation".equals(plan.get("testmode")))
					{
						// The student list is queried once per presentation plan, so a course with
						// several such plans repeats the same query.
						Searcher classlist = bench.getSearcherManager().getSearcher(bench.getCatalogId(), "studentclasses");
						HitTracker studentlist = classlist.query().exact("learninggroup", group.getId()).search();
						Searcher up = bench.getSearcherManager().getSearcher(bench.getCatalogId(), "user");
						for(Iterator studentIterator = studentlist.iterator(); studentIterator.hasNext();)
						{
							Data studentrecord = (Data)studentIterator.next();
							// A student record whose userprofile has no matching user is logged
							// and skipped rather than stopping the snapshot.
							User target = (User)up.searchById(studentrecord.get("userprofile"));
							if(target == null) 
							{
								log.info("Missing user: " + studentrecord.get("userprofile"));
								continue;
							}
							String id = tincan.getActivityUri(group.getId(), course.getId(), plan.getId());
							JSONObject state = tincan.getState(target, id, "suspend_data");
							// A student with no suspend_data state has nothing to snapshot.
							if(state == null) continue;
							// Sorting by dateDown makes searchOne return the newest snapshot,
							// which is the one the new state is compared against.
							Data oldstate = statesearcher.query().exact("activityid", id).exact("user", target.getId()).sort("dateDown").searchOne();
							if(oldstate != null)
							{
								if(oldstate.get("statedata").equals(state.toJSONString())) continue;
							}
					
							Data newstate = statesearcher.createNewData();
							newstate.setValue("date", new Date());
							newstate.setValue("activityid", id);
							newstate.setValue("user", target.getId());
							newstate.setValue("statedata", state.toJSONString());
							JSONObject progressmap = tincan.getLessonData(state);
							JSONObject progress = (JSONObject)progressmap.get("progress");
							JSONObject lessons = (JSONObject)progress.get("lessons");
							newstate.setValue("progress", progress.get("p"));
							// The lesson count is the number of keys in the lessons object; for
							// example, three lesson entries give 3 whatever their values.
							newstate.setValue("lessonscompleted", lessons.keySet().size());
							newstate.setValue("testplan", plan.getId());
							newstate.setValue("course", course.getId());
							newstate.setValue("learningGroup", group.getId());
							statesearcher.saveData(newstate);
						}
					}
				
				}
				
			}
		
		}
		
	}
	
	public void testState(WebPageRequest inReq) throws Exception
	{
		
	}
	
	/**
	 * Hands the stateid parameter to TinCan's restoreState; without that parameter the request
	 * does nothing.
	 */
	public void restoreState(WebPageRequest inReq) throws Exception
	{
		TestBench bench = getTestBench(inReq);
		TinCan tincan = bench.getTinCan();
		String stateid = inReq.getRequestParameter("stateid");
		if(stateid != null)
		{
			tincan.restoreState(stateid);
		}
		
	}
	/**
	 * Builds a Statement from the posted JSON body and processes it alone into lrsactivities. A
	 * request without a JSON body returns without saving.
	 */
	@SuppressWarnings("unchecked")
	public void saveStatement(WebPageRequest inReq) throws Exception
	{
		log.info("I'm supposed to save something...");
		String statementid = inReq.getRequestParameter("statemendId");
		
		org.json.simple.JSONObject input = (org.json.simple.JSONObject)inReq.getJsonRequest();
		if(input == null)
		{
			return;
		}
		
		// The body is re-serialised with json-simple, which escapes slashes as \/, so the
		// replacement below matches that escaped form.
		String statementstring = input.toJSONString();
		
		// Replace an empty http:// URI with a placeholder one
		statementstring = statementstring.replace("\"http:\\/\\/\"", "\"http:\\/\\/\\/6Rk9lLRNPls\"");
		String blag = "";
		log.info("I'm supposed to save something...");
		Statement statement = new Statement
			(
				new StringOfJSON(statementstring)
			);
		TestBench bench = getTestBench(inReq);
		TinCan tincan = bench.getTinCan();
		Searcher searcher = bench.getSearcher("lrsactivities");
		ArrayList one = new ArrayList();
		one.add(statement);
		HashMap extras = new HashMap();
		// Context and registration are each optional, so both are checked. When a registration
		// record matches by registrationuuid, its class value is stored under learningGroup
		// alongside testplan, course and uuid; otherwise extras stays empty.
		if(statement.getContext() != null && statement.getContext().getRegistration() != null)
		{
			String registrationid = statement.getContext().getRegistration().toString();
			Data registration = bench.getSearcher("registration").query().exact("registrationuuid", registrationid).searchOne();
			if(registration != null)
			{
				extras.put("learningGroup",registration.getValue("class"));
				extras.put("testplan", registration.getValue("testplan"));
				extras.put("course", registration.getValue("course"));
				extras.put("registrationuuid", registration.getValue("registrationuuid"));
			}
		}
		tincan.processStatements(bench, searcher, one, extras);
	}
	
	/**
	 * Writes the newest stored statedata for the requested stateId and activityId to the response.
	 * A given registration is tried first by registrationuuid. With no registration, or no match,
	 * the lookup falls back to the logged-in user's record. Nothing is written when neither lookup
	 * matches or the request has no reader.
	 */
	public void loadState(WebPageRequest inReq) throws Exception
	{
		log.info("I'm supposed to load something...");
		TestBench bench = getTestBench(inReq);
		TinCan tincan = bench.getTinCan();
		Reader reader = inReq.getRequest().getReader();
		String stateid = inReq.findValue("stateId");
		String activityid = inReq.findValue("activityId");
		String agentinfo = inReq.findValue("agent");
		String registrationinfo = inReq.findValue("registration");
		JSONParser p = new JSONParser();
		// The agent parameter is parsed as a JSON object only to read its mbox for the user check.
		JSONObject info = (JSONObject)p.parse(agentinfo);
		
		if (reader != null)
		{
			StringWriter st = new StringWriter();
			new OutputFiller().fill(reader, st);
			String content = st.toString();

			//find User by email, else the logged in user, whose state alone it may be
			Searcher statesearcher = bench.getSearcher("lrsstate");
			String email = (String) info.get("mbox");
			// The mailto: prefix is stripped so the user lookup receives the bare address.
			email = email == null ? null : email.replace("mailto:", "");
			// When the agent has no mbox, no agent user is passed and only a login is required.
			User user = checkStateUser(inReq, email == null ? null : bench.getUserManager().getUserByEmail(email));

			Data newstate = null;
			if(registrationinfo != null)
			{
				// A registration match is taken before any user match, newest first by dateDown.
				newstate = statesearcher.query().match("stateid", stateid).match("activityid", activityid).match("registrationuuid", registrationinfo).sort("dateDown").searchOne();
			}
			if(newstate == null)
			{
				newstate = statesearcher.query().match("stateid", stateid).match("activityid", activityid).match("user", user.getId()).sort("dateDown").searchOne();
			}
			if(newstate != null)
			{
				String statedata = newstate.get("statedata");
				inReq.getOutputStream().write(statedata.getBytes());
			}
			
		}
	}
	
	/**
	 * Stores the request body as a new lrsstate row for the checked user, keyed by stateId and
	 * activityId, with the registration, courseid and classid values copied on. Each call adds a
	 * row rather than replacing one, and loadState reads back the newest by date.
	 */
	public void saveState(WebPageRequest inReq) throws Exception
	{			
		log.info("I'm supposed to save something...");
		TestBench bench = getTestBench(inReq);
		TinCan tincan = bench.getTinCan();
		Reader reader = inReq.getRequest().getReader();
		String stateid = inReq.findValue("stateId");
		String activityid = inReq.findValue("activityId");
		String agentinfo = inReq.findValue("agent");
		String registrationinfo = inReq.findValue("registration");
		JSONParser p = new JSONParser();
		JSONObject info = (JSONObject)p.parse(agentinfo);
		
		if (reader != null)
		{
			StringWriter st = new StringWriter();
			new OutputFiller().fill(reader, st);
			String content = st.toString();

			//find User by email, else the logged in user, whose state alone it may be
			Searcher statesearcher = bench.getSearcher("lrsstate");
			String email = (String) info.get("mbox");
			email = email == null ? null : email.replace("mailto:", "");
			User user = checkStateUser(inReq, email == null ? null : bench.getUserManager().getUserByEmail(email));

			Data newstate = statesearcher.createNewData();
			newstate.setValue("date", new Date());
			newstate.setValue("activityid", activityid);
			newstate.setValue("user", user.getId());
			newstate.setValue("statedata", content);
			newstate.setValue("stateid", stateid);
			// Only suspend_data bodies are parsed, so other state ids can hold content that is not
			// JSON. Progress p and the lesson count are recorded the same way snapshotState
			// records them.
			if("suspend_data".equals(stateid))
			{
				JSONObject state = (JSONObject)p.parse(content);
				JSONObject progressmap = tincan.getLessonData(state);
				JSONObject progress = (JSONObject)progressmap.get("progress");
				JSONObject lessons = (JSONObject)progress.get("lessons");
				newstate.setValue("progress", progress.get("p"));
				newstate.setValue("lessonscompleted", lessons.keySet().size());
			}
			newstate.setValue("registrationuuid", registrationinfo);
			newstate.setValue("course", inReq.findValue("courseid"));
			newstate.setValue("learningGroup", inReq.findValue("classid"));
			statesearcher.saveData(newstate);
		}
	}
	
	/** The logged in user, whose state alone a request may load or save; an agent of another user is refused. */
	protected User checkStateUser(WebPageRequest inReq, User inAgent)
	{
		// Users are compared by id. A null agent passes as long as someone is logged in, and a
		// missing login always throws.
		User user = inReq.getUser();
		if(user == null || (inAgent != null && !inAgent.getId().equals(user.getId())))
		{
			throw new OpenEditException("The state's agent is not the logged in user");
		}
		return user;
	}

	/**
	 * Fires a learning event for the current user with the verb and activity taken from request
	 * values. No data record or searchtype is passed; the activity name goes under the name key.
	 */
	public void trackStatement(WebPageRequest inReq)
	{
		TestBench bench = getTestBench(inReq);
		String verb = inReq.findValue("verb");
		String activity = inReq.findValue("activity");
		Map eventdetails = new HashMap();
		eventdetails.put("name", activity);
		bench.fireLearningEvent(inReq, inReq.getUser(), verb, null, null, eventdetails);
	}

}
