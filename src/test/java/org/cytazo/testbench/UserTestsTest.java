package org.cytazo.testbench;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;

import org.cytazo.testing.importers.ImportsTest;
import org.junit.jupiter.api.io.TempDir;
import org.openedit.data.Searcher;
import org.openedit.hittracker.HitTracker;
import org.openedit.runner.Runner;
import org.openedit.runner.Scripts;

class UserTestsTest
{
	static int hits(Runner inRunner, String inLine) throws Exception
	{
		inRunner.step(inLine);
		return ((HitTracker) inRunner.getLastRequest().getPageValue("hits")).size();
	}

	@org.junit.jupiter.api.Test
	void listsAndLoadsUsersTests(@TempDir File inRoot) throws Exception
	{
		Runner runner = ImportsTest.bank(inRoot);
		Scripts.play(runner, "user alice", "TestBenchModule.createTest planid=geoonly", "TestBenchModule.submitTest",
				"TestBenchModule.createTest planid=mathgeo reset=true", "user bob", "TestBenchModule.createTest planid=geoonly", "user alice");
		assertEquals(2, hits(runner, "TestBenchModule.getUserTests"));
		assertEquals(1, hits(runner, "TestBenchModule.getUserTests id=bob"));
		assertEquals(2, hits(runner, "TestBenchModule.loadUserTests"));
		assertEquals(1, hits(runner, "TestBenchModule.loadCompleteTests"));
		assertEquals(1, hits(runner, "TestBenchModule.loadIncompleteTests planid=mathgeo"));
		assertEquals(3, hits(runner, "TestBenchModule.findAllTests"));
		runner.step("TestBenchModule.reindexTests");
		assertEquals(3, hits(runner, "TestBenchModule.findAllTests"));

		Test bobs = (Test) runner.step("TestBenchModule.loadTest testid=3");
		assertEquals("bob", bobs.getUser().getId());
		assertSame(bobs, runner.step("TestBenchModule.getActiveTest"));

		Searcher tests = runner.getSearcherManager().getSearcher("testbench", "test");
		tests.delete(tests.query().exact("id", "1").searchOne(), null);
		assertTrue(new File(inRoot, "WEB-INF/data/testbench/tests/alice/1.archive").exists());
		assertEquals(2, hits(runner, "TestBenchModule.findAllTests"));
	}
}
