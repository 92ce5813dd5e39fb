package org.cytazo.testbench;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.openedit.runner.Runner;
import org.openedit.runner.Scripts;

class StartTest
{
	@Test
	void startsTestFromPlan(@TempDir File inRoot) throws Exception
	{
		Runner runner = Scripts.start(inRoot, "property testbenchid=testbench", "user alice",
				"data testbenchsetting id=default passmark=0.6", "data question id=q1 name=One questiontype=multiplechoice",
				"data question id=q2 name=Two questiontype=textfield",
				"data testplan id=sample name=Sample", "VideoModule.addPlanEntry planid=sample questionid=q1",
				"VideoModule.addPlanEntry planid=sample questionid=q2");
		org.cytazo.testbench.Test test = (org.cytazo.testbench.Test) runner.step("TestBenchModule.createTest planid=sample");
		assertEquals(2, test.getNodes().size());
		assertEquals(0.6, test.getPassMark(), 0.001);
		assertTrue(new File(inRoot, "WEB-INF/data/testbench/tests/alice/" + test.getId() + ".xml").exists());
		assertSame(test, runner.step("TestBenchModule.createTest planid=sample"));
		// node ids carry the test id from the start, so an answer finds its node before and after a reload
		assertEquals("1-0-q1 1-1-q2", ((TestNode) test.getNodes().get(0)).getId() + " " + ((TestNode) test.getNodes().get(1)).getId());
		Scripts.play(runner, "TestBenchModule.recordResponse questionid=1-0-q1 response=a response.value=four", "TestBenchModule.clear",
				"TestBenchModule.recordResponse questionid=1-1-q2 response=a response.value=two");
		assertNull(runner.getLastRequest().getPageValue("error"));
		org.cytazo.testbench.Test loaded = (org.cytazo.testbench.Test) runner.step("TestBenchModule.loadTest testid=1");
		assertEquals("four two", loaded.getNode("1-0-q1").getResponse().getText() + " " + loaded.getNode("1-1-q2").getResponse().getText());
		assertNull(runner.step("TestBenchModule.loadTest testid=999"));
		assertNull(runner.getLastRequest().getPageValue("test"));
		assertNull(Scripts.play(runner, "user bob", "TestBenchModule.createTest planid=nosuchplan"));
	}
}
