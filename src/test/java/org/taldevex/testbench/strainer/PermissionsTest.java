/*
 * Tests the testbench permission checks by playing script lines on a runner built by start, which
 * writes questions and a filtered plan page, seeds alice, plans, courses and class g1, then plays
 * each test's own lines. The tests check the expected answers of course gating and entry filters
 * around answering and submitting a test, of the score, statement, attempt-limit and bench-mode
 * checks, and of searches narrowed by class, course, organization, publishing and admin role.
 */
package org.taldevex.testbench.strainer;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.util.List;

import org.cytazo.testbench.Test;
import org.cytazo.testbench.TestBench;
import org.cytazo.testbench.TestNode;
import org.junit.jupiter.api.io.TempDir;
import org.openedit.WebPageRequest;
import org.openedit.runner.Runner;
import org.openedit.runner.Scripts;

class PermissionsTest
{
	/**
	 * Verb IRI used both to seed a completed statement and as the tincanverb the statement check
	 * is given.
	 */
	static final String COMPLETED = "http://adlnet.gov/expapi/verbs/completed";

	/** Class g1 of courses c1 (plan p1: q1, q2) then c2 (plan p2); entry p1_2 is shown only when q1 was answered r1. */
	static Runner start(File inRoot, String... inLines) throws Exception
	{
		// Each question is written as XML with two responses and r1 marked correct, which the
		// scoring in gatesCoursesAndEntriesOnAnswers depends on.
		for (String q : new String[] { "q1", "q2" })
		{
			Scripts.write(inRoot, "WEB-INF/data/testbench/questions/" + q + ".xml", "<question id=\"" + q + "\" name=\"" + q + "\"><property id=\"questiontype\">multiplechoice"
					+ "</property><responses correct=\"r1\"><response id=\"r1\">Yes</response><response id=\"r2\">No</response></responses></question>");
		}
		// The plan's page config names permission p1_2 with a QuestionFilter testing q1 against
		// r1; it is written before the runner starts.
		Scripts.write(inRoot, "WEB-INF/data/testbench/testplans/p1.xconf", "<page><permission name=\"p1_2\"><filter class=\"" + QuestionFilter.class.getName()
				+ "\" id=\"q1\" value=\"r1\"/></permission></page>");
		// The classmodules order values 1 and 2 put c1 before c2 in class g1, the order the gating
		// test relies on.
		Runner runner = Scripts.start(inRoot, "property testbenchid=testbench", "property applicationid=testbench", "user alice",
				"TestbenchPermissionModule.checkBenchMode", "data testbenchsetting id=default passmark=0.5",
				"data testplan id=p1 name=One", "data testplan id=p2 name=Two", "VideoModule.addPlanEntry planid=p1 questionid=q1",
				"VideoModule.addPlanEntry planid=p1 questionid=q2", "VideoModule.addPlanEntry planid=p2 questionid=q2", "data course id=c1 name=Intro",
				"data course id=c2 name=Advanced", "data moduleactivities course=c1 testplan=p1 order=1", "data moduleactivities course=c2 testplan=p2 order=1",
				"data learningGroup id=g1 name=Morning uselaunchrules=true", "data classmodules learninggroup=g1 course=c1 order=1",
				"data classmodules learninggroup=g1 course=c2 order=2");
		Scripts.play(runner, inLines);
		return runner;
	}

	static void answer(Runner inRunner, TestNode inNode, String inResponse) throws Exception
	{
		inRunner.step("TestBenchModule.recordResponse questionid=" + inNode.getId() + " response=" + inResponse + " response.value=" + inResponse);
	}

	@org.junit.jupiter.api.Test
	void gatesCoursesAndEntriesOnAnswers(@TempDir File inRoot) throws Exception
	{
		Runner runner = start(inRoot, "TestbenchPermissionModule.resetPermissions groupid=g1 percentage=0.5");
		WebPageRequest req = runner.getLastRequest();
		// Before any work in c1, starting c2 and viewing its plan p2 are both refused.
		assertFalse(req.getPageStreamer().canDo("start", "testbench/classes/g1/courses/c2/"));
		assertFalse(req.getPageStreamer().canDo("viewplan-p2", "testbench/classes/g1/courses/c2/"));
		Test test = (Test) runner.step("TestBenchModule.createTest planid=p1 classid=g1 courseid=c1");
		TestBench bench = (TestBench) runner.getLastRequest().getPageValue("testbench");
		List<TestNode> nodes = test.getNodes();
		// The second entry of p1 stays hidden until q1 is answered r1, and shows right after.
		assertFalse(bench.showEntry(runner.getLastRequest(), test.getTestPlan(), nodes.get(1)));
		answer(runner, nodes.get(0), "r1");
		assertTrue(bench.showEntry(runner.getLastRequest(), test.getTestPlan(), nodes.get(1)));
		// q1 got r1 (correct) and q2 gets r2 (wrong), so the submitted score is 1 of 2 = 0.5.
		answer(runner, nodes.get(1), "r2");
		runner.step("TestBenchModule.submitTest");
		// 0.5 is under 0.75, so the check gives false and puts the description, Too+low decoded to
		// Too low, in the page's message.
		assertEquals(false, runner.step("TestbenchPermissionModule.checkMinimumScore testplan=p1 minscore=0.75 description=Too+low"));
		assertEquals("Too low", runner.getLastRequest().getPageValue("message"));
		req = runner.getLastRequest();
		// The test still expects c2 to launch with that 0.5 score, which equals the percentage
		// given to resetPermissions.
		assertTrue(bench.canLaunchCourse(req, req.getUser(), bench.getLearningGroup("g1"), bench.getCourse("c2")));
	}

	@org.junit.jupiter.api.Test
	void countsStatementsAttemptsAndModes(@TempDir File inRoot) throws Exception
	{
		// p3 is a presentation plan with a completed statement from alice; the test on p1 is
		// created but never submitted.
		Runner runner = start(inRoot, "data testplan id=p3 name=Slides testmode=presentation",
				"data lrsactivities userid=alice verbid=" + COMPLETED + " testplan=p3", "TestBenchModule.createTest planid=p1");
		// Expected: p3 passes 0.5 with classid and courseid given, while p1, holding only an
		// unsubmitted test, fails it.
		assertEquals(true, runner.step("TestbenchPermissionModule.checkMinimumScore testplan=p3 minscore=0.5 classid=g1 courseid=c1"));
		assertEquals(false, runner.step("TestbenchPermissionModule.checkMinimumScore testplan=p1 minscore=0.5"));
		// The statement check passes with the completed verb named and fails with no tincanverb.
		assertEquals(true, runner.step("TestbenchPermissionModule.checkStatement testplan=p3 tincanverb=" + COMPLETED));
		assertEquals(false, runner.step("TestbenchPermissionModule.checkStatement testplan=p3"));
		// A limit of 1 with rule ever gives true for the one test on p1, a limit of 0 gives false
		// and sets the description as the message, while rule daily with 0 gives true.
		assertEquals(true, runner.step("TestbenchPermissionModule.checkExceededMaximumAttempts testplan=p1 maxattempts=1 rule=ever"));
		assertEquals(false, runner.step("TestbenchPermissionModule.checkExceededMaximumAttempts testplan=p1 maxattempts=0 rule=ever description=No+more"));
		assertEquals("No more", runner.getLastRequest().getPageValue("message"));
		assertEquals(true, runner.step("TestbenchPermissionModule.checkExceededMaximumAttempts testplan=p1 maxattempts=0 rule=daily"));
		// Setting permissions=ignorerules on alice's profile turns the same ever limit of 0 from
		// false to true.
		assertEquals(true, Scripts.play(runner, "data userprofile id=alice permissions=ignorerules",
				"TestbenchPermissionModule.checkExceededMaximumAttempts testplan=p1 maxattempts=0 rule=ever"));
		// With no modes given the bench-mode check gives false; matching targetbenchmode and
		// benchmode give true.
		assertEquals(false, runner.step("TestbenchPermissionModule.checkBenchMode"));
		assertEquals(true, runner.step("TestbenchPermissionModule.checkBenchMode targetbenchmode=exam benchmode=exam"));
		assertEquals(false, runner.step("TestbenchPermissionModule.setDefaultPermissions targetbenchmode=default"));
		// an anonymous visitor fails the statement check
		assertEquals(false, Scripts.start(inRoot, "property testbenchid=testbench").step("TestbenchPermissionModule.checkStatement testplan=p3 tincanverb=" + COMPLETED));
	}

	@org.junit.jupiter.api.Test
	void narrowsSearches(@TempDir File inRoot) throws Exception
	{
		// Fixture: g2 belongs to organization acme, as does product pa; asset a1 sits in category
		// c1assets and a2 in g1podassets; only b2 is published; alice studies in g1, and
		// statements exist for alice in g1 and for bob in g1 and g2.
		Runner runner = start(inRoot, "data learningGroup id=g2 name=Acme organization=acme", "data product id=pa organization=acme",
				"data product id=pb organization=other", "data asset id=a1 category=c1assets", "data asset id=a2 category=g1podassets",
				"data blogpost id=b1 publish=false", "data blogpost id=b2 publish=true", "data studentclasses userprofile=alice learninggroup=g1",
				"data lrsactivities userid=alice learningGroup=g1 verbid=" + COMPLETED, "data lrsactivities userid=bob learningGroup=g1",
				"data lrsactivities userid=bob learningGroup=g2");
		// a student finds the statements of their classes alone
		assertEquals(2, ((List) Scripts.play(runner, "TestbenchPermissionModule.checkBenchMode", "search lrsactivities")).size());
		assertEquals(2, ((List) Scripts.play(runner, "TestbenchPermissionModule.checkBenchMode classid=g1", "search lrsactivities")).size());
		// A student finds one post, matching the single published one.
		assertEquals(1, ((List) Scripts.play(runner, "search blogpost")).size());
		// With class g2 the product search yields pa, the product of g2's organization acme.
		assertEquals("pa", ((List<org.openedit.Data>) Scripts.play(runner, "TestbenchPermissionModule.checkBenchMode classid=g2", "search product")).get(0).getId());
		// With course c1 the asset search yields a1, filed under c1assets.
		assertEquals("a1", ((List<org.openedit.Data>) Scripts.play(runner, "TestbenchPermissionModule.checkBenchMode courseid=c1", "search asset")).get(0).getId());
		// Switching to an admin in administrators lifts the narrowing: all 3 statements here, and
		// both posts on the next line.
		assertEquals(3, ((List) Scripts.play(runner, "user admin administrators", "TestbenchPermissionModule.checkBenchMode", "search lrsactivities")).size());
		assertEquals(2, ((List) Scripts.play(runner, "search blogpost")).size());
	}
}
