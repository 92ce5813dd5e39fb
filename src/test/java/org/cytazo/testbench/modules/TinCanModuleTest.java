/*
 * Exercises the TinCan module and its learning record store. Statements are sent from pages or
 * received as JSON bodies and saved to lrsactivities, with group, course, plan and registration
 * read from the object id and context. State bodies saved through saveState land in lrsstate, with
 * progress taken from LZW-compressed data. Reading or writing a state is limited to the logged-in
 * learner. The file() helper writes each request body to a temporary JSON file, so the JSON can be
 * typed inline with single quotes.
 */
package org.cytazo.testbench.modules;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.openedit.Data;
import org.openedit.OpenEditException;
import org.openedit.data.Searcher;
import org.openedit.runner.Runner;
import org.openedit.runner.Scripts;
import org.taldevex.tincan.Lzw;

class TinCanModuleTest
{
	@Test
	void pagesAndPackagesSendStatements(@TempDir File inRoot) throws Exception
	{
		Runner runner = Scripts.start(inRoot, "property testbenchid=testbench", "user alice",
				"data testbenchsetting id=default lrs-endpoint=http://127.0.0.1/pages/",
				"data tincanmappings operation=viewed verbid=http://id.tincanapi.com/verb/viewed", "data question id=q1 name=Two+plus+two",
				"data registration user=alice testplan=deck registrationuuid=0f6c8e52-7d7b-4f0e-a1d2-9a3b4c5d6e7f class=g1 course=c1",
				"TinCanModule.sendStatement verb=viewed searchtype=question dataid=q1", "TinCanModule.trackStatement verb=viewed activity=Intro");
		// Without a verb parameter, sendStatement throws OpenEditException.
		assertThrows(OpenEditException.class, () -> runner.step("TinCanModule.sendStatement searchtype=question dataid=q1"));

		// The first body carries the registration stored above and a PT42S duration. The second
		// has an unknown actor, given by mbox and name, and a bare object id with no path.
		Scripts.play(runner, "body " + file(inRoot, "{'id':'5a0c4f1e-0c55-4a0e-9d3e-3f1c2b7a9e01','actor':{'mbox':'mailto:alice@localhost'},"
				+ "'verb':{'id':'http://adlnet.gov/expapi/verbs/experienced'},'object':{'id':'http://classes/g1/courses/c1/deck'},"
				+ "'context':{'registration':'0f6c8e52-7d7b-4f0e-a1d2-9a3b4c5d6e7f'},'result':{'duration':'PT42S'}}"), "TinCanModule.saveStatement",
				"body " + file(inRoot, "{'id':'6b1d5f2e-1d66-4b1f-8e4f-4f2d3c8b0f02','actor':{'mbox':'mailto:carol@example.com','name':'Carol'},"
						+ "'verb':{'id':'http://adlnet.gov/expapi/verbs/answered'},'object':{'id':'http://'}}"), "TinCanModule.saveStatement");
		Searcher statements = runner.getSearcherManager().getSearcher("testbench", "lrsactivities");
		Data experienced = (Data) statements.searchById("5a0c4f1e-0c55-4a0e-9d3e-3f1c2b7a9e01");
		// g1, c1 and deck come from the classes/g1/courses/c1/deck object id, the uuid comes from
		// context.registration, and the period 42 is the seconds in PT42S.
		assertEquals("g1 deck c1 0f6c8e52-7d7b-4f0e-a1d2-9a3b4c5d6e7f 42", experienced.get("learningGroup") + " " + experienced.get("testplan") + " "
				+ experienced.get("course") + " " + experienced.get("registrationuuid") + " " + experienced.get("period"));
		Data answered = (Data) statements.searchById("6b1d5f2e-1d66-4b1f-8e4f-4f2d3c8b0f02");
		// The unknown actor's mbox address becomes a user record found by email, and the
		// statement's userid points to that user.
		assertEquals(runner.getSearcherManager().getSearcher("testbench", "user").query().exact("email", "carol@example.com").searchOne().getId(), answered.get("userid"));

		// the page statements go through the record store in the background
		Scripts.waitFor(() -> statements.getAllHits().size() >= 4);
		// For sendStatement the activity URL is built from the searchtype and data id. For
		// trackStatement it uses the event path, with null in the segment no parameter filled.
		assertEquals("http://localhost:8080/testbench/tincan/data/question/q1", statements.query().exact("activitydefinition", "Two plus two").searchOne().get("activity"));
		assertEquals("http://localhost:8080/testbench/tincan/event/null/viewed", statements.query().exact("activitydefinition", "Intro").searchOne().get("activity"));

		// an actor and an instructor named by account, with no mbox, are kept too
		Scripts.play(runner, "body " + file(inRoot, "{'id':'7c2e6a3f-2e77-4c2a-9f5a-5a3e4d9c1a03','actor':{'account':{'homePage':'http://localhost','name':'dave'}},"
				+ "'verb':{'id':'http://adlnet.gov/expapi/verbs/answered'},'object':{'id':'http://classes/g1/courses/c1/deck'},"
				+ "'context':{'instructor':{'account':{'homePage':'http://localhost','name':'erin'}}}}"), "TinCanModule.saveStatement");
		assertNotNull(statements.searchById("7c2e6a3f-2e77-4c2a-9f5a-5a3e4d9c1a03"));
	}

	@Test
	void stateRoundTripsThroughLzw(@TempDir File inRoot) throws Exception
	{
		Runner runner = Scripts.start(inRoot, "property testbenchid=testbench", "property applicationid=testbench", "user bob", "user alice",
				"data testbenchsetting id=default lrs-endpoint=http://127.0.0.1/states/", "TestBenchModule.getTestBench",
				"data testplan id=deck name=Slides testmode=presentation", "data moduleactivities course=c1 testplan=deck order=1",
				"data classmodules learninggroup=g1 course=c1 order=1", "data course id=c1 name=Course", "data learningGroup id=g1 name=Group",
				"data studentclasses learninggroup=g1 userprofile=alice", "data studentclasses learninggroup=g1 userprofile=bob");
		// Every call reuses the same parameters, so all saves and loads address one state of the
		// same learner in class g1 and course c1.
		String params = " stateId=suspend_data activityId=http://classes/g1/courses/c1/deck agent={\"mbox\":\"mailto:alice@localhost\"} courseid=c1 classid=g1";
		// The state body wraps LZW-compressed progress JSON under "d". This second state reports
		// 80 percent with three lessons flagged c=1, against one lesson in the first.
		String second = "{'d':" + Lzw.compress("{'progress':{'p':80,'lessons':{'0':{'c':1},'1':{'c':1},'2':{'c':1}}}}".replace('\'', '"')) + "}";
		// Each save leaves its own lrsstate record, as the lookups by progress 40 and 80 below
		// show, and loadState then returns the newest body as saved.
		Scripts.play(runner, "body " + file(inRoot, "{'d':" + Lzw.compress("{'progress':{'p':40,'lessons':{'0':{'c':1}}}}".replace('\'', '"')) + "}"),
				"TinCanModule.saveState" + params, "wait 1", "body " + file(inRoot, second), "TinCanModule.saveState" + params,
				"TinCanModule.loadState" + params);
		assertEquals(second.replace('\'', '"'), runner.getLastRequest().getOutput());
		Searcher states = runner.getSearcherManager().getSearcher("testbench", "lrsstate");
		Data first = states.query().exact("progress", "40").searchOne();
		// lessonscompleted counts the lessons in the decompressed progress: one in the first
		// state, three in the second.
		assertEquals("1 g1", first.get("lessonscompleted") + " " + first.get("learningGroup"));
		assertEquals("3", states.query().exact("progress", "80").searchOne().get("lessonscompleted"));

		// the first state goes back to the record store; a snapshot finds it differs from the newest kept one, once
		Scripts.play(runner, "TinCanModule.restoreState stateid=" + first.getId(), "wait 1", "TinCanModule.snapshotState", "TinCanModule.snapshotState");
		// Three records: the two saves plus one snapshot.
		assertEquals(3, states.getAllHits().size());
		// The snapshot record carries the restored state's values: progress 40, one lesson, and
		// the learner as user.
		Data snapshot = states.query().exact("testplan", "deck").searchOne();
		assertEquals("40 1 alice", snapshot.get("progress") + " " + snapshot.get("lessonscompleted") + " " + snapshot.get("user"));
		// getProgress for that learner, group, course and plan reads back the restored 40.
		assertEquals("40", Scripts.bench(runner).getTinCan().getProgress("alice", "g1", "c1", "deck"));
	}

	@Test
	void stateIsTheLoggedInUsersOwn(@TempDir File inRoot) throws Exception
	{
		Runner runner = Scripts.start(inRoot, "property testbenchid=testbench", "user bob", "user alice",
				"data testbenchsetting id=default lrs-endpoint=http://localhost/owners/");
		// The agent is left empty here, so each call appends its own agent JSON.
		String params = " stateId=bookmark activityId=http://classes/g1/courses/c1/deck agent=";
		String alice = params + "{\"mbox\":\"mailto:alice@localhost\"}";
		// an agent named by account is the logged in user
		Scripts.play(runner, "body " + file(inRoot, "{'page':3}"), "TinCanModule.saveState" + params + "{\"account\":{\"name\":\"alice\"}}",
				"TinCanModule.loadState" + alice);
		// Loading by mbox returns the body saved under the account agent, so both forms of agent
		// reach one state.
		assertEquals("{\"page\":3}", runner.getLastRequest().getOutput());
		// another learner can neither read nor write alice's state
		Scripts.play(runner, "user bob", "body " + file(inRoot, "{'page':9}"));
		assertThrows(OpenEditException.class, () -> runner.step("TinCanModule.saveState" + alice));
		assertThrows(OpenEditException.class, () -> runner.step("TinCanModule.loadState" + alice));
		Searcher states = runner.getSearcherManager().getSearcher("testbench", "lrsstate");
		// Bob's rejected save added nothing; the single bookmark state still belongs to the first
		// learner.
		assertEquals("1 alice", states.getAllHits().size() + " " + states.query().exact("stateid", "bookmark").searchOne().get("user"));
	}

	/**
	 * Creates a uniquely named .json file under the web root and writes the text with single
	 * quotes turned into double quotes. It returns the file's path for a "body" script line.
	 */
	protected String file(File inRoot, String inText) throws Exception
	{
		File file = File.createTempFile("body", ".json", inRoot);
		Files.writeString(file.toPath(), inText.replace('\'', '"'));
		return file.getPath();
	}
}
