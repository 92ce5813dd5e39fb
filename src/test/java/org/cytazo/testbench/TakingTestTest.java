package org.cytazo.testbench;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Date;
import java.util.List;

import org.cytazo.testing.importers.ImportsTest;
import org.junit.jupiter.api.io.TempDir;
import org.openedit.runner.Runner;
import org.openedit.runner.Scripts;

class TakingTestTest
{
	/** The imported bank, a plan "quiz" of q1, q2, a separator, q3 and q4 (pass mark 0.75), and alice's test on it. */
	static Runner quiz(File inRoot) throws Exception
	{
		Runner runner = ImportsTest.bank(inRoot);
		Scripts.play(runner, "data testplan id=quiz name=Quiz passmark=0.75", "VideoModule.addPlanEntry planid=quiz questionid=q1",
				"VideoModule.addPlanEntry planid=quiz questionid=q2", "VideoModule.addPlanEntry planid=quiz nodetype=seperator",
				"VideoModule.addPlanEntry planid=quiz questionid=q3", "VideoModule.addPlanEntry planid=quiz questionid=q4", "user alice",
				"TestBenchModule.createTest planid=quiz courseid=c1 classid=g1");
		return runner;
	}

	static Test active(Runner inRunner) throws Exception
	{
		return (Test) inRunner.step("TestBenchModule.getActiveTest");
	}

	static void answer(Runner inRunner, int inNode, String inValue) throws Exception
	{
		String node = ((TestNode) active(inRunner).getNodes().get(inNode)).getId();
		inRunner.step("TestBenchModule.recordResponse questionid=" + node + " response=a response.value=" + inValue);
	}

	@org.junit.jupiter.api.Test
	void startsPausesRestartsAndResets(@TempDir File inRoot) throws Exception
	{
		Runner runner = quiz(inRoot);
		Test test = active(runner);
		assertEquals(5, test.getNodes().size());
		assertEquals("c1", test.get("course"));
		runner.step("TestBenchModule.validateUser");
		runner.step("TestBenchModule.pauseActiveTest");
		assertTrue(test.isPaused());
		runner.step("TestBenchModule.resumeActiveTest");
		assertFalse(test.isPaused());
		answer(runner, 0, "r1");
		runner.step("TestBenchModule.restartTest");
		assertEquals(5, test.getRemainingNodes().size());
		runner.step("TestBenchModule.resetActiveTest");
		assertNull(active(runner));
		assertNotSame(test, runner.step("TestBenchModule.createTest planid=quiz"));
	}

	@org.junit.jupiter.api.Test
	void answersAndMovesThroughTest(@TempDir File inRoot) throws Exception
	{
		Runner runner = quiz(inRoot);
		Test test = active(runner);
		List<TestNode> nodes = test.getNodes();
		answer(runner, 0, "r1");
		answer(runner, 1, "r4");
		assertTrue(nodes.get(0).wasUserCorrect());
		assertFalse(nodes.get(1).wasUserCorrect());
		assertSame(nodes.get(2), test.getCurrentNode());
		runner.step("TestBenchModule.recordResponse questionid=nosuchnode response=a response.value=r5");
		assertEquals("multiple-tests", runner.getLastRequest().getPageValue("error"));

		runner.step("TestBenchModule.jumpToCategory categoryid=geo");
		assertSame(nodes.get(3), test.getCurrentNode());
		runner.step("TestBenchModule.jumpToQuestion questionid=" + nodes.get(1).getId());
		assertSame(nodes.get(1), test.getCurrentNode());

		File essay = new File(inRoot, "essay.txt");
		Files.writeString(essay.toPath(), "A long river");
		Scripts.play(runner, "file upload=" + essay, "page /testbench/test/active/actions/recordresponse.html questionid=" + nodes.get(4).getId()
				+ " response=a response.value=text");
		assertEquals("uploadcompleted", nodes.get(4).getResponse().getText());
		assertTrue(new File(inRoot, "WEB-INF/data/testbench/originals/userassets/alice/tests/" + test.getId() + "/" + nodes.get(4).getId() + "/essay.txt").exists());

		assertEquals("quiz", ((TestPlan) runner.step("TestBenchModule.getTestInstructions planid=quiz")).getId());
		runner.step("TestBenchModule.loadPlanEntry planid=quiz entryid=quiz_2");
		assertEquals("q2", ((PlanEntry) runner.getLastRequest().getPageValue("planentry")).get("questionid"));
		runner.step("TestBenchModule.loadNode questionid=q3 responseid=r6");
		assertFalse(((TestNode) runner.getLastRequest().getPageValue("node")).wasUserCorrect());

		test.pause();
		test.setTime(70);
		test.getTestTimer().setSeconds(5);
		assertEquals("1:05 ", test.getElapsedTimeAsString());
		test.getTestTimer().setSeconds(0);
		assertEquals("1:10 ", test.getElapsedTimeAsString());

		// a test that lost its nodes gets the plan's four questions back
		test.getNodes().clear();
		((TestManager) runner.getModuleManager().getBean("testbench", "testManager")).updateTest(Scripts.bench(runner), test, test.getTestPlan());
		assertEquals(4, test.getNodes().size());
	}

	@org.junit.jupiter.api.Test
	void submitsAndScores(@TempDir File inRoot) throws Exception
	{
		Runner runner = quiz(inRoot);
		Test test = active(runner);
		answer(runner, 0, "r1");
		answer(runner, 1, "r4");
		answer(runner, 3, "r5");
		// a required question after the separator still bars the submission
		((TestNode) test.getNodes().get(4)).getQuestion().setProperty("required", "true");
		assertFalse(Scripts.bench(runner).canSubmit(runner.getLastRequest(), test));
		runner.step("TestBenchModule.submitTest");
		assertEquals("false", test.get("passed"));
		assertTrue(test.isComplete());
		runner.step("TestBenchModule.analyzeTest testid=" + test.getId());
		Test loaded = (Test) runner.getLastRequest().getPageValue("test");
		assertTrue(loaded.isSubmitted());
		assertEquals("Quiz", loaded.get("name"));
		assertEquals(3, loaded.getCorrectResponses().size());

		Scripts.play(runner, "TestBenchModule.resetActiveTest", "TestBenchModule.submitTest");
	}

	@org.junit.jupiter.api.Test
	void formatsTimesAndVideoIds(@TempDir File inRoot) throws Exception
	{
		TestBench bench = Scripts.bench(Scripts.start(inRoot));
		assertEquals("1h30m", bench.getDifferenceFromNow(new Date(System.currentTimeMillis() - 90 * 60000 - 500)));
		assertEquals("abc123", bench.getYoutubeId("https://www.youtube.com/watch?v=abc123&t=4"));
	}
}
