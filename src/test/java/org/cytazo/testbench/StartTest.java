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
				"data testbenchsetting id=default passmark=0.6", "data question id=q1 name=One", "data question id=q2 name=Two",
				"data testplan id=sample name=Sample", "VideoModule.addPlanEntry planid=sample questionid=q1",
				"VideoModule.addPlanEntry planid=sample questionid=q2");
		org.cytazo.testbench.Test test = (org.cytazo.testbench.Test) runner.step("TestBenchModule.createTest planid=sample");
		assertEquals(2, test.getNodes().size());
		assertEquals(0.6, test.getPassMark(), 0.001);
		assertTrue(new File(inRoot, "WEB-INF/data/testbench/tests/alice/" + test.getId() + ".xml").exists());
		assertSame(test, runner.step("TestBenchModule.createTest planid=sample"));
		assertNull(Scripts.play(runner, "user bob", "TestBenchModule.createTest planid=nosuchplan"));
	}
}
