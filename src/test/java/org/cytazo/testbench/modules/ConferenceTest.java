/*
 * Checks the phone-conference and sponsor-report actions against local HTTP servers that "serve"
 * script lines start. The call test replays the webhook answer to the phone server and then mutes,
 * votes by keypad and closes a room through the same TwilioManager bean. The report test serves a
 * JSON file of places and runs the same report twice. Servers are stopped after every test.
 */
package org.cytazo.testbench.modules;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse.BodyHandlers;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.openedit.Data;
import org.openedit.data.Searcher;
import org.openedit.runner.Runner;
import org.openedit.runner.Scripts;
import org.taldevex.twilio.TwilioManager;

import standins.PlacesServer;
import standins.TwilioServer;

class ConferenceTest
{
	/**
	 * Stops both servers after every test, so a server started by one test does not carry into the
	 * next.
	 */
	@AfterEach
	void stopServers()
	{
		TwilioServer.stop();
		PlacesServer.stop();
	}

	/**
	 * Sends a form-encoded POST and ignores the response body; the server's state is checked later
	 * through the actions.
	 */
	static void post(String inUrl, String inForm) throws Exception
	{
		HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(inUrl)).header("Content-Type", "application/x-www-form-urlencoded")
				.POST(BodyPublishers.ofString(inForm)).build(), BodyHandlers.discarding());
	}

	@Test
	void callerIsMutedAndVotesByKeypad(@TempDir File inRoot) throws Exception
	{
		// Question q1 has two responses, so keypad digit 1 or 2 picks r1 or r2.
		Scripts.write(inRoot, "WEB-INF/data/testbench/questions/q1.xml", "<question id=\"q1\" name=\"Chair\"><responses><response id=\"r1\">Ann</response><response id=\"r2\">Ben</response></responses></question>");
		// The caller's number +15550100 is matched to alice's stored phone +1-555-0100. Alice
		// holds proxycount 3 in g1, and plan 7 asks q1.
		Runner runner = Scripts.start(inRoot, "property testbenchid=testbench", "user alice", "user teacher", "data user id=alice phone=+1-555-0100",
				"data testbenchsetting id=default twilioaccountsid=AC1", "serve twilio twiliovideourl", "data learningGroup id=g1 name=Class+One",
				"data studentclasses userprofile=alice learninggroup=g1 proxycount=3", "data testplan id=7 name=Phone+vote",
				"VideoModule.addPlanEntry planid=7 questionid=q1", "ConferenceModule.handleIncomingCall From=+15550100 CallSid=CA1 classid=g1 Digits=7");
		String twiml = runner.getLastRequest().getOutput();
		// The webhook answers by dialing the caller into a conference named after the class.
		assertEquals("<Response><Dial><Conference>g1</Conference></Dial></Response>", twiml);
		// the phone network puts the call through as the webhook answered
		String twilio = (String) runner.step("serve twilio twiliobaseurl");
		// Reports the call under account AC1 with the answered markup, so the server knows call
		// CA1 is in the conference before mute is toggled.
		post(twilio + "/2010-04-01/Accounts/AC1/Calls.json", "Sid=CA1&From=%2B15550100&Twiml=" + URLEncoder.encode(twiml, StandardCharsets.UTF_8));
		TwilioManager manager = (TwilioManager) runner.getModuleManager().getBean("testbench", "twilioManager");
		// Toggling twice checks that mute flips both ways.
		runner.step("ConferenceModule.toggleParticipantMute userid=alice");
		assertTrue(manager.isMuted("alice"));
		runner.step("ConferenceModule.toggleParticipantMute userid=alice");
		assertFalse(manager.isMuted("alice"));

		// Digit 9 matches neither response, so it is flagged notvalid and no vote is stored.
		runner.step("LiveTestModule.trackPhoneResponse From=+15550100 CallSid=CA1 Digits=9 classid=g1");
		assertEquals(true, runner.getLastRequest().getPageValue("notvalid"));
		// Digit 2 picks r2, and the stored count is alice's proxycount 3 in g1.
		runner.step("LiveTestModule.trackPhoneResponse From=+15550100 CallSid=CA1 Digits=2 classid=g1");
		Data vote = (Data) runner.getSearcherManager().getSearcher("testbench", "responsetracker").query().exact("class", "g1").searchOne();
		assertEquals("alice", vote.get("user"));
		assertEquals("r2", vote.get("responseid"));
		assertEquals("3", vote.get("responsecount"));

		// Creates room g1room on the server; closing it through the action leaves its status
		// completed.
		post(twilio + "/v1/Rooms", "UniqueName=g1room");
		Scripts.play(runner, "LearningGroupModule.closeTwilioRoom roomid=g1room planid=7", "ConferenceModule.getRoomStatus room=g1room");
		assertTrue(((String) runner.getLastRequest().getPageValue("state")).contains("\"status\":\"completed\""));
	}

	@Test
	void sponsorReportPagesThroughNearbyPlacesOnce(@TempDir File inRoot) throws Exception
	{
		// Builds 27 places. The first 26 step 0.0005° north from the search point, so the
		// farthest, p25, is 0.0125° ≈ 1.4 km away and inside the 2000 m range. p26 sits 1° ≈ 111
		// km north and is outside it.
		JSONArray places = new JSONArray();
		for (int i = 0; i < 27; i++)
		{
			JSONObject location = new JSONObject();
			location.put("lat", i < 26 ? 40.0 + i * 0.0005 : 41.0);
			location.put("lng", -75.0);
			JSONObject geometry = new JSONObject();
			geometry.put("location", location);
			JSONObject place = new JSONObject();
			place.put("place_id", "p" + i);
			// Only p25 is named Bakery, to match the sponsor category name.
			place.put("name", i == 25 ? "Bakery" : "Cafe " + i);
			place.put("geometry", geometry);
			place.put("website", "https://p" + i + ".example.org");
			places.add(place);
		}
		File file = new File(inRoot, "places.json");
		Files.writeString(file.toPath(), places.toJSONString());
		// The same report runs twice to check that the second run adds no duplicate rows.
		Runner runner = Scripts.start(inRoot, "property testbenchid=testbench", "user teacher", "serve places placesbaseurl " + file,
				"data sponsorcat id=sc1 name=bakery", "data sponsoroptions eventcat=wedding sponsorcat=sc1",
				"ConferenceModule.createSponsorReport latandlong=40.0,-75.0 eventcat.value=wedding extrakeywords.value=cafe range=2000",
				"ConferenceModule.createSponsorReport latandlong=40.0,-75.0 eventcat.value=wedding extrakeywords.value=cafe range=2000");
		Searcher report = runner.getSearcherManager().getSearcher("testbench", "sponsorreport");
		// 26 rows: the 26 nearby places, each stored once, and p26 is out of range.
		assertEquals(26, report.getAllHits().size());
		Data cafe = (Data) report.query().exact("place_id", "p24").searchOne();
		// Cafes are tagged with the extra keyword, and the website is copied from the place.
		assertEquals("cafe", cafe.get("keyword"));
		assertEquals("https://p24.example.org", cafe.get("website"));
		// The bakery is tagged with the name of sponsor category sc1, which is linked to the
		// wedding event category.
		assertEquals("bakery", report.query().exact("place_id", "p25").searchOne().get("keyword"));
	}
}
