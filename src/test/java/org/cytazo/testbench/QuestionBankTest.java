package org.cytazo.testbench;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;

import org.cytazo.testing.importers.ImportsTest;
import org.junit.jupiter.api.io.TempDir;
import org.openedit.data.Searcher;
import org.openedit.hittracker.HitTracker;
import org.openedit.runner.Runner;
import org.openedit.runner.Scripts;

class QuestionBankTest
{
	/** The question ids of a test built the way a page builds it, with the builder that the plan's test type names. */
	static String build(Runner inRunner, String inPlan, String inType) throws Exception
	{
		inRunner.step("data testplan id=" + inPlan + " testtype=" + inType);
		return ((String) inRunner.step("page /testbench/build.html planid=" + inPlan)).trim();
	}

	@org.junit.jupiter.api.Test
	void buildsTestsFromPlansAndKeepsBank(@TempDir File inRoot) throws Exception
	{
		Runner runner = ImportsTest.bank(inRoot);
		Files.writeString(new File(inRoot, "testbench/build.xconf").toPath(), "<page><path-action name=\"TestBenchModule.loadTestPlan\"/></page>");
		Files.writeString(new File(inRoot, "testbench/build.html").toPath(),
				"#foreach( $node in $testbench.buildTest($testplan.testType, $testplan).nodes )$!node.question.id #end");
		assertEquals(5, build(runner, "mathgeo", "category").split(" ").length);
		assertTrue(build(runner, "mathgeo", "default").contains("q3 q5"));
		assertEquals(4, build(runner, "mathgeo", "random").split(" ").length);
		assertEquals(2, build(runner, "mathgeo", "randomcategory").split(" ").length);
		runner.step("data testplan id=mathgeo questioncount=2");
		assertEquals("q2 q1", build(runner, "mathgeo", "internal"));

		Scripts.play(runner, "data testplan id=essays name=Essays", "VideoModule.addPlanEntry planid=essays questionid=q4",
				"VideoModule.addPlanEntry planid=essays questionid=q5", "VideoModule.addPlanEntry planid=essays nodetype=video",
				"VideoModule.addPlanEntry planid=essays nodetype=category field=questioncategory questioncategory.value=math field=count count.value=1");
		assertTrue(build(runner, "essays", "planentry").startsWith("q4 q5  q"));

		runner.step("TestBenchModule.getAllQuestions");
		assertEquals(5, ((HitTracker) runner.getLastRequest().getPageValue("hits")).size());
		runner.step("TestBenchModule.saveSorts searchtype=question sortfield=ordering order=q3 order=q1");
		assertEquals("1", ((Question) runner.step("TestBenchModule.loadQuestion questionid=q1")).get("ordering"));

		Scripts.play(runner, "user alice", "TestBenchModule.createTest planid=essays");
		Test test = (Test) runner.step("TestBenchModule.getActiveTest");
		runner.step("TestBenchModule.recordResponse questionid=" + ((TestNode) test.getNodes().get(0)).getId() + " response=a response.value=A+river");
		runner.step("TestBenchModule.recordResponse questionid=" + ((TestNode) test.getNodes().get(1)).getId() + " response=a response.value=");
		runner.step("TestBenchModule.createSampleReponseFromTest testid=" + test.getId());
		assertEquals(1, runner.getLastRequest().getPageValue("copycount"));
		assertEquals("A river", ((Question) runner.step("TestBenchModule.loadQuestion questionid=q4")).get("sampleresponse"));

		Scripts.play(runner, "data category id=book name=Book parentid=index", "data category id=ch1 name=One parentid=book pagenumber=3",
				"TestBenchModule.loadCatgeoryJson id=book");
		assertTrue(((String) runner.getLastRequest().getPageValue("json")).matches(".*\"children\":\\[\\{.*\"pagenumber\":\"3\".*"));

		TestPlan cached = (TestPlan) runner.step("TestBenchModule.loadTestPlan planid=essays");
		runner.step("TestBenchModule.clear");
		assertNotSame(cached, runner.step("TestBenchModule.loadTestPlan planid=essays"));
		Searcher plans = runner.getSearcherManager().getSearcher("testbench", "testplan");
		plans.delete((TestPlan) plans.searchById("essays"), null);
		assertNull(runner.step("TestBenchModule.loadTestPlan planid=essays"));

		QuestionSearcher questions = (QuestionSearcher) runner.getSearcherManager().getSearcher("testbench", "question");
		questions.deleteData(questions.searchById("q5"));
		assertNull(questions.searchById("q5"));
		runner.step("TestBenchModule.getAllQuestions");
		assertEquals(4, ((HitTracker) runner.getLastRequest().getPageValue("hits")).size());
	}
}
