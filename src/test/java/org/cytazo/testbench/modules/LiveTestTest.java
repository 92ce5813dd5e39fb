/*
 * Checks live polls and broadcasts pushed over the bench web-socket server to connected browsers.
 * startClass seeds class g1 and a two-entry live plan on a question with a vote class, and connect
 * opens a client per user whose messages queue up for polling. Each action runs through the
 * Runner, and its pushes are read from the queues with timeouts. Vote tests then read totals and
 * slot info back from the liveTestManager bean.
 */
package org.cytazo.testbench.modules;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.net.URI;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.cytazo.testbench.livetest.LiveTestManager;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;
import org.openedit.Data;
import org.openedit.runner.Runner;
import org.openedit.runner.Scripts;
import org.taldevex.websocket.BenchServer;

/**
 * Bounds each test at 60 seconds, since connect waits in a loop and each poll blocks on the
 * socket.
 */
@Timeout(60)
class LiveTestTest
{
	/** A class g1 of alice (3 votes) and bob (1), and a live poll of two entries on a question with a vote class. */
	static Runner startClass(File inRoot) throws Exception
	{
		// Response ids r1 and r2 are the names that later votes use, and voteclass board ties the
		// question to uservoteclass rows.
		Scripts.write(inRoot, "WEB-INF/data/testbench/questions/q1.xml", "<question id=\"q1\" name=\"Chair\"><property id=\"voteclass\">board</property>"
				+ "<responses><response id=\"r1\">Ann</response><response id=\"r2\">Ben</response></responses></question>");
		return Scripts.start(inRoot, "property testbenchid=testbench", "user alice", "user bob", "user carol", "user teacher",
				"data learningGroup id=g1 name=Class+One", "data studentclasses userprofile=alice learninggroup=g1 grouprole=student proxycount=3",
				"data studentclasses userprofile=bob learninggroup=g1 grouprole=student proxycount=1", "data testplan id=live name=Live+poll splitvotes=true",
				"VideoModule.addPlanEntry planid=live questionid=q1", "VideoModule.addPlanEntry planid=live questionid=q1");
	}

	/** A browser of the user, connected to the bench server, keeping the commands it is sent. */
	static BlockingQueue<JSONObject> connect(Runner inRunner, String inUser) throws Exception
	{
		// The server runs inside the site, and its port is read to build the client URL.
		BenchServer server = (BenchServer) inRunner.getModuleManager().getBean("benchServer");
		BlockingQueue<JSONObject> messages = new LinkedBlockingQueue<JSONObject>();
		// The user id is passed in the query string, so the server can tie this socket to a user.
		WebSocketClient client = new WebSocketClient(new URI("ws://127.0.0.1:" + server.getPort() + "/?userid=" + inUser))
		{
			public void onOpen(ServerHandshake inHandshake)
			{
			}

			public void onMessage(String inMessage)
			{
				// Every message is parsed as JSON and queued, so tests can wait for it with poll.
				messages.add((JSONObject) JSONValue.parse(inMessage));
			}

			public void onClose(int inCode, String inReason, boolean inRemote)
			{
			}

			public void onError(Exception inError)
			{
			}
		};
		assertTrue(client.connectBlocking(10, TimeUnit.SECONDS));
		// The handshake can finish before the server records the user. Waiting here keeps a push
		// sent right after connect from missing this user.
		while (!server.isUserConnected(inUser))
		{
			Thread.sleep(10);
		}
		return messages;
	}

	@Test
	void slideReachesEachConnectedUserOfTheClass(@TempDir File inRoot) throws Exception
	{
		Runner runner = startClass(inRoot);
		// The last step of startClass was the second addPlanEntry, so node is that entry's id.
		String node = ((Data) runner.getLastRequest().getPageValue("planentry")).getId();
		BlockingQueue<JSONObject> alice = connect(runner, "alice");
		BlockingQueue<JSONObject> carol = connect(runner, "carol");
		runner.step("LiveTestModule.loadTestStatus classid=g1 planid=live");
		JSONObject status = (JSONObject) runner.getLastRequest().getPageValue("livetest");
		// Alice is connected and bob is not; carol is connected but is not a class member, so she
		// is not counted.
		assertEquals(1, status.get("onlinecount"));
		assertEquals(1, status.get("offlinecount"));

		// The slide page is rendered per user and pushed only to connected class members, tagged
		// with the card slot.
		runner.step("LiveTestModule.updateActiveNode classid=g1 planid=live cardslot=left pathroot=/testbench/livetest/slide.html planentry=" + node);
		JSONObject slide = alice.poll(10, TimeUnit.SECONDS);
		assertEquals("slidechange", slide.get("command"));
		assertEquals(node, slide.get("nodeid"));
		assertEquals("<div class=\"slide\" data-cardslot=\"left\">Live poll: alice</div>", ((String) slide.get("content")).trim());
		runner.step("LiveTestModule.triggerPageReload classid=g1 planid=live");
		assertEquals("reload", alice.poll(10, TimeUnit.SECONDS).get("command"));
		// Carol is not in g1, so nothing reaches her within 300 ms.
		assertNull(carol.poll(300, TimeUnit.MILLISECONDS));
		runner.step("LiveTestModule.loadTestStatus classid=g1 planid=live cardslot=left");
		assertEquals(node, ((JSONObject) runner.getLastRequest().getPageValue("livetest")).get("currentnode"));
		assertEquals(node + " left", runner.getLastRequest().getPageValue("node") + " " + runner.getLastRequest().getPageValue("cardslot"));
	}

	@Test
	void proxyVotesAreSplitWithinTheVotesHeld(@TempDir File inRoot) throws Exception
	{
		Runner runner = startClass(inRoot);
		// Alice's board vote class gives her proxycount 5, and the split asks for 4 + 2 = 6. The
		// vote is cancelled, and the 5 allowed votes are reported.
		Scripts.play(runner, "data uservoteclass voteclass=board userid=alice proxycount=5", "user alice",
				"LiveTestModule.validateVote questionid=q1 classid=g1 planid=live response=r1 response=r2 r1.value=4 r2.value=2");
		assertTrue(runner.getLastRequest().isCancelActions());
		assertEquals(5, runner.getLastRequest().getPageValue("proxycount"));
		LiveTestManager manager = (LiveTestManager) runner.getModuleManager().getBean("testbench", "liveTestManager");
		// Alice splits exactly 5 votes, 2 and 3, and bob then votes r1.
		Scripts.play(runner, "LiveTestModule.recordResponse questionid=q1 classid=g1 planid=live response=r1 response=r2 r1.value=2 r2.value=3 trackascount=true",
				"user bob", "LiveTestModule.recordResponse questionid=q1 classid=g1 planid=live response=r1 r1.value=1 trackascount=true");
		assertEquals(2, manager.getTotalsForResponse("live", "q1", "r1"));
		assertEquals(3, manager.getTotalsForResponse("live", "q1", "r2"));
		// a vote with no class records nothing
		Scripts.play(runner, "user alice", "LiveTestModule.recordResponse questionid=q1 planid=live response=r1 r1.value=1 trackascount=true");
		assertEquals(3, manager.getTotalsForResponse("live", "q1", "r2"));

		// Bob is marked online without a socket, so loadClassStatus sets him back to offline.
		Scripts.play(runner, "data activityparticipanttracking learninggroup=g1 testplan=live userid=bob onlinestatus=online",
				"LearningGroupModule.loadClassStatus classid=g1 planid=live", "LiveTestModule.loadVotePackage classid=g1 planid=pkg");
		assertEquals("offline", runner.getSearcherManager().getSearcher("testbench", "activityparticipanttracking").query().exact("userid", "bob").searchOne().get("onlinestatus"));
		assertEquals("Class One", ((Data) runner.getLastRequest().getPageValue("livetestplan")).getName());
		// the slot of a plan without entries is made once
		assertEquals(manager.getSlotInfo("g1", "pkg", null).getId(), manager.getSlotInfo("g1", "pkg", null).getId());
	}

	@Test
	void broadcastReachesEveryConnection(@TempDir File inRoot) throws Exception
	{
		Runner runner = Scripts.start(inRoot, "property testbenchid=testbench", "user teacher");
		BlockingQueue<JSONObject> alice = connect(runner, "alice");
		BlockingQueue<JSONObject> carol = connect(runner, "carol");
		// A broadcast needs no class: both connected users get the notify command.
		runner.step("ConferenceModule.sendBroadcast");
		assertEquals("notify", alice.poll(10, TimeUnit.SECONDS).get("command"));
		assertEquals("notify", carol.poll(10, TimeUnit.SECONDS).get("command"));
	}
}
