/*
 * Tests the xAPI (Tin Can) features through a scripted runner whose record store endpoint is set
 * in testbenchsetting. Test events mapped in tincanmappings are sent as statements on background
 * threads and come back into the lrsactivities searcher. Statements posted with the RemoteLRS
 * client are pulled in by retrieveStatements and feed analytics and the generated tc-config.js,
 * and restored state drives bookmarks, completed-lesson counts and launch parameters.
 */
package org.taldevex.tincan;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.net.URLDecoder;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.cytazo.testbench.TestNode;
import org.json.simple.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.openedit.Data;
import org.openedit.data.Searcher;
import org.openedit.runner.Runner;
import org.openedit.runner.Scripts;
import org.openedit.users.User;

import com.rusticisoftware.tincan.RemoteLRS;
import com.rusticisoftware.tincan.Statement;
import com.rusticisoftware.tincan.TCAPIVersion;
import com.rusticisoftware.tincan.json.StringOfJSON;

class TinCanTest
{
	@Test
	void testEventsBecomeStatements(@TempDir File inRoot) throws Exception
	{
		// Threads alive before the test are recorded so the final check looks only at threads
		// started during it.
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		Runner runner = Scripts.start(inRoot, "property testbenchid=testbench", "property applicationid=testbench", "user alice",
				"data testbenchsetting id=default lrs-endpoint=http://127.0.0.1/events/",
				"data tincanmappings operation=attempted verbid=http://adlnet.gov/expapi/verbs/attempted",
				"data tincanmappings operation=answered verbid=http://adlnet.gov/expapi/verbs/answered",
				"data question id=q1 name=One questiontype=multiplechoice",
				"data question id=q2 name=Two questiontype=textfield", "data testplan id=sample name=Sample",
				"VideoModule.addPlanEntry planid=sample questionid=q1", "VideoModule.addPlanEntry planid=sample questionid=q2");
		// classid=g1 is what later appears as the statement's learningGroup.
		org.cytazo.testbench.Test test = (org.cytazo.testbench.Test) runner.step("TestBenchModule.createTest planid=sample classid=g1");
		for (Object node : test.getNodes())
		{
			// Two answered statements plus the attempted one make the 3 hits waited for below.
			runner.step("TestBenchModule.recordResponse response=r response.value=4 questionid=" + ((TestNode) node).getId());
		}
		// statements go to the record store in the background, and come back from it into "lrsactivities"
		Searcher statements = runner.getSearcherManager().getSearcher("testbench", "lrsactivities");
		Scripts.waitFor(() -> statements.getAllHits().size() >= 3);
		Data attempted = statements.query().exact("verb", "attempted").searchOne();
		assertEquals("http://localhost:8080/testbench/tincan/data/test/" + test.getId(), attempted.get("activity"));
		// User, class and plan name are separate fields, joined here for one comparison.
		assertEquals("alice g1 Sample", attempted.get("userid") + " " + attempted.get("learningGroup") + " " + attempted.get("activitydefinition"));
		assertEquals("127.0.0.1", attempted.get("ip"));
		assertEquals(2, statements.query().exact("verb", "answered").exact("testid", test.getId()).search().size());
		// "completed" has no mapping yet: a mapping row without a verb is written and no statement is sent
		Searcher mappings = runner.getSearcherManager().getSearcher("testbench", "tincanmappings");
		assertNull(mappings.query().exact("operation", "completed").searchOne().get("verbid"));
		assertEquals(3, statements.getAllHits().size());
		// each statement's sending thread ends once it is sent
		BooleanSupplier ended = () -> Thread.getAllStackTraces().keySet().stream().noneMatch(inThread -> !before.contains(inThread) && inThread.getName().startsWith("pool-"));
		Scripts.waitFor(ended);
		// Asserting after waitFor makes the test fail if such threads are still running when the
		// wait ends.
		assertTrue(ended.getAsBoolean());
	}

	@Test
	void retrievedStatementsFeedReportsAndPackageConfig(@TempDir File inRoot) throws Exception
	{
		// The registration row ties alice, plan deck and the UUID to class g1 and course c1; the
		// progress report sums period per userid.
		Runner runner = Scripts.start(inRoot, "property testbenchid=testbench", "property applicationid=testbench", "user bob", "user alice",
				"data testbenchsetting id=default lrs-endpoint=http://127.0.0.1/reading/",
				"data registration user=alice testplan=deck registrationuuid=11111111-2222-3333-4444-555555555555 class=g1 course=c1",
				"data reports id=progress aggs={\"by_user\":{\"terms\":{\"field\":\"userid\"},\"aggs\":{\"user_stats\":{\"sum\":{\"field\":\"period\"}}}}}");
		// a course package sends its statements to the record store itself
		RemoteLRS lrs = new RemoteLRS(TCAPIVersion.V100);
		lrs.setEndpoint("http://127.0.0.1/reading/");
		lrs.saveStatement(statement("bob", "experienced", "'result':{'duration':'PT30M'}", "2020-01-01T10:00:00Z"));
		lrs.saveStatement(statement("alice", "experienced", "'result':{'duration':'PT1H30M'}", "2020-01-01T11:00:00Z"));
		// Only this statement carries the registration UUID, which links it to g1.
		lrs.saveStatement(statement("alice", "passed", "'context':{'registration':'11111111-2222-3333-4444-555555555555'}", "2020-01-01T12:00:00Z"));
		runner.step("TinCanModule.retrieveStatements");

		BenchAnalytics analytics = Scripts.bench(runner).getBenchAnalytics();
		JSONObject progress = analytics.getActivityProgress("g1", "deck", "progress");
		// Hours per user and the class average: alice PT1H30M = 1.50, bob PT30M = 0.50, average
		// (1.50 + 0.50) / 2 = 1.00, each with its own colour.
		assertEquals(List.of("1.50", "0.50", "1.00"), progress.get("data"));
		assertEquals(List.of("green", "orange", "blue"), progress.get("colours"));
		// Only alice's passed statement has the g1 registration, so she counts 1 in g1 and bob 0;
		// with no class given alice has both her statements.
		assertEquals(1, analytics.getStatementsForUser("alice", "g1").size());
		assertEquals(0, analytics.getStatementsForUser("bob", "g1").size());
		assertEquals(2, analytics.getStatementsForUser("alice").size());
		// a report with no aggregation has the class average alone
		assertEquals(List.of("Average Class Duration"), analytics.getActivityProgress("g1", "deck", "nosuchreport").get("labels"));

		// The file is written with \n line endings but expected back with \r\n, and with its
		// TC_COURSE_ID value replaced.
		Scripts.write(inRoot, "testbench/courses/c1/presentation/tc-config.js", "var a = 1;\nTC_COURSE_ID = \"old\";\n");
		Scripts.write(inRoot, "testbench/courses/c1/presentation/tc-config.xconf", "<page><generator name=\"tinCanGenerator\"/></page>");
		// Class g1, course c1 and plan deck chosen here make up the classes/g1/courses/c1/deck
		// course id expected in the served file.
		runner.step("TestBenchModule.setRecentActivity classid=g1 courseid=c1 testplan=deck");
		assertEquals("var a = 1;\r\nTC_COURSE_ID = \"http://classes/g1/courses/c1/deck\"\r\n", runner.step("page /testbench/courses/c1/presentation/tc-config.js"));
	}

	@Test
	void bookmarkAndLaunch(@TempDir File inRoot) throws Exception
	{
		String deck = "http://classes/g1/courses/c1/deck";
		// The progress object (p 60, lessons 0, 4, 5 and 6 completed) is compressed with
		// Lzw.compress and wrapped under key d.
		String state = "{'d':" + Lzw.compress("{'progress':{'p':60,'lessons':{'0':{'c':1},'4':{'c':1},'5':{'c':1},'6':{'c':1}}}}".replace('\'', '"')) + "}";
		Runner runner = Scripts.start(inRoot, "property testbenchid=testbench", "user alice", "data testbenchsetting id=default lrs-endpoint=http://localhost/bookmarks/");
		TinCan tincan = Scripts.bench(runner).getTinCan();
		User alice = Scripts.bench(runner).getUserManager().getUser("alice");
		// with no state kept yet there is nothing to bookmark
		tincan.updateBookmark(alice, deck, 3);
		// Single quotes become double and spaces are stripped, since fields on a script line are
		// separated by spaces.
		Scripts.play(runner, "data lrsstate id=s1 user=alice activityid=" + deck + " statedata=" + state.replace('\'', '"').replace(" ", ""), "TinCanModule.restoreState stateid=s1");
		// lessons from the jump on are dropped, those before it completed
		tincan.updateBookmark(alice, deck, 3);
		// With a jump to 3, lessons 4, 5 and 6 are dropped and 0, 1 and 2 count as completed,
		// giving 3.
		assertEquals(3, tincan.getTotalCompletedLessons(alice, deck));

		Scripts.bench(runner).saveSetting("lrs-auth", "Basic dXNlcjpwYXNz+Zg==");
		String launch = tincan.getLaunchParams(runner.getLastRequest(), alice, "deck");
		// The + in the value survives only if getLaunchParams encodes it as %2B, since URLDecoder
		// reads a raw + as a space; the pattern also needs another parameter after auth.
		assertEquals("Basic dXNlcjpwYXNz+Zg==", URLDecoder.decode(launch.replaceAll(".*&auth=([^&]*)&.*", "$1"), "UTF-8"));
	}

	/**
	 * Builds a statement on the deck activity from single-quoted JSON turned into double quotes,
	 * so no argument may hold an apostrophe; inMore is spliced in raw and must be one or more
	 * complete members such as 'result':{...}.
	 */
	protected Statement statement(String inUser, String inVerb, String inMore, String inStored) throws Exception
	{
		String json = "{'actor':{'mbox':'mailto:" + inUser + "@localhost','name':'" + inUser + "'},'verb':{'id':'http://adlnet.gov/expapi/verbs/" + inVerb
				+ "','display':{'en':'" + inVerb + "'}},'object':{'id':'http://classes/g1/courses/c1/deck'}," + inMore + ",'stored':'" + inStored + "'}";
		return new Statement(new StringOfJSON(json.replace('\'', '"')));
	}
}
