/*
 * Checks where the test bench's actions send users. Profile, home and shop redirects depend on
 * whether anyone is logged in. The shop's buy page goes to a product page or to course selection.
 * launchActivity picks a video room, an embed page, a fresh test or the existing test by the
 * plan's testmode and the class's settings. redirect() plays one script line and returns the
 * redirect path that step left on the last request.
 */
package org.cytazo.testbench.modules;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.openedit.runner.Runner;
import org.openedit.runner.Scripts;

class WhereUsersGoTest
{
	static String redirect(Runner inRunner, String inLine) throws Exception
	{
		inRunner.step(inLine);
		return inRunner.getLastRequest().getRedirectPath();
	}

	@Test
	void usersGoToTheirProfileOrTheShopOrTheProduct(@TempDir File inRoot) throws Exception
	{
		// the store's pages load the store before the plug-in's action
		Scripts.write(inRoot, "testbench/shop/buy.xconf",
				"<page><path-action name=\"TestBenchModule.getStore\"/><path-action name=\"TestBenchModule.redirectToProduct\"/></page>");
		Runner runner = Scripts.start(inRoot, "property testbenchid=testbench", "property applicationid=testbench");
		// With no user logged in, the profile redirect falls back to the shop index.
		assertEquals("/testbench/shop/index.html", redirect(runner, "TestBenchModule.redirectToProfile"));
		runner.step("user alice");
		assertEquals("/testbench/views/modules/userprofile/edit/index.html?id=alice", redirect(runner, "TestBenchModule.redirectToProfile"));
		assertEquals("/testbench/index.html", redirect(runner, "TestBenchModule.redirectHome"));
		// p1 has apprequired=true, so buying it goes to that product's cart page.
		Scripts.play(runner, "data product id=p1 apprequired=true", "data product id=p2", "page /testbench/shop/buy.html productid=p1");
		assertEquals("/testbench/views/cart/products/p1.html", runner.getLastRequest().getRedirectPath());
		runner.step("page /testbench/shop/buy.html productid=p2 lgid=g1 paylater=true");
		// p2 goes to course selection, carrying productid, lgid, the same class again as lg, and
		// paylater.
		assertEquals("/testbench/views/cart/checkout/selectcourse.html?productid=p2&lgid=g1&lg=g1&paylater=true", runner.getLastRequest().getRedirectPath());
		// isOwner is true for the logged-in user's own id and false for another id.
		assertEquals(Boolean.TRUE, runner.step("TestBenchModule.isOwner id=alice"));
		assertEquals(Boolean.FALSE, runner.step("TestBenchModule.isOwner id=bob"));
		runner.step("TestBenchModule.setRecentActivity lg=g2 courseid=c2 target=p8");
		// setRecentActivity joins lg, courseid and target into a classes/g2/courses/c2/p8 path
		// kept in the session.
		assertEquals("classes/g2/courses/c2/p8", runner.getLastRequest().getSessionValue("last-tincan-activityid"));
	}

	@Test
	void anActivityOpensByItsMode(@TempDir File inRoot) throws Exception
	{
		// pres1 gets a story.html and pres2 gets none; that decides the two presentation launches
		// below.
		Scripts.write(inRoot, "testbench/activities/presentations/pres1/story.html", "story");
		Runner runner = Scripts.start(inRoot, "property testbenchid=testbench", "property applicationid=testbench", "user alice", "data learningGroup id=g1",
				"data learningGroup id=g2 alwaysresumeactivities=true", "data testplan id=vc1 testmode=videoconference", "data testplan id=pres1 testmode=presentation",
				"data testplan id=pres2 testmode=presentation", "data testplan id=sv1 testmode=survey",
				"data question id=q1 name=One", "VideoModule.addPlanEntry planid=sv1 questionid=q1");
		// A videoconference plan opens the video room; the room id joins class, course and plan
		// ids, g1 + c1 + vc1.
		assertEquals("/testbench/classes/g1/courses/c1/videoroom/index.html?planid=vc1&courseid=c1&classid=g1&roomid=g1c1vc1",
				redirect(runner, "TestBenchModule.launchActivity planid=vc1 classid=g1 courseid=c1"));
		// A presentation with a story file opens the class's embed page, passing asuser through.
		assertEquals("/testbench/classes/g1/embed/index.html?target=pres1&classid=g1&asuser=bob", redirect(runner, "TestBenchModule.launchActivity planid=pres1 classid=g1 asuser=bob"));
		// pres2 has no story file, so the launch sets no redirect.
		assertNull(redirect(runner, "TestBenchModule.launchActivity planid=pres2 classid=g1"));
		// In g1 a survey starts fresh with reset=true.
		assertEquals("/testbench/test/fullpage/index.html?reset=true&planid=sv1&courseid=c1&classid=g1", redirect(runner, "TestBenchModule.launchActivity planid=sv1 classid=g1 courseid=c1"));
		org.cytazo.testbench.Test test = (org.cytazo.testbench.Test) runner.step("TestBenchModule.createTest planid=sv1");
		// g2 has alwaysresumeactivities=true, so once a test exists for sv1 the launch loads that
		// test by id instead of resetting.
		assertEquals("/testbench/test/fullpage/loadtest.html?id=" + test.getId(), redirect(runner, "TestBenchModule.launchActivity planid=sv1 classid=g2"));
	}
}
