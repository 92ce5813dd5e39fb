/*
 * Covers the video module. It adds plan entries to a test plan, creating a question of the
 * requested type when one is asked for. It syncs channels and on-demand videos from the local
 * DacastServer, then downloads the videos into originals with asset records. DacastServer is
 * stopped after each test.
 */
package org.cytazo.testbench.modules;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;

import org.cytazo.testbench.PlanEntry;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.openedit.Data;
import org.openedit.data.Searcher;
import org.openedit.runner.Runner;
import org.openedit.runner.Scripts;

import standins.DacastServer;

class VideoTest
{
	@AfterEach
	void stopServer()
	{
		DacastServer.stop();
	}

	@Test
	void planEntriesAreAddedWithNewQuestions(@TempDir File inRoot) throws Exception
	{
		// The first entry sets a start time, the second asks for a new multiple choice question at
		// index 0, and the third names a plan that doesn't exist.
		Runner runner = Scripts.start(inRoot, "property testbenchid=testbench", "user alice", "data testplan id=vp name=Video", "VideoModule.addPlanEntry planid=vp field=starttime starttime.value=10",
				"VideoModule.addPlanEntry planid=vp questiontype=multiplechoice index=0", "VideoModule.addPlanEntry planid=nosuchplan");
		// The unknown plan id leaves no testplan value on the page.
		assertNull(runner.getLastRequest().getPageValue("testplan"));
		// Entry 0 holds the new question, so the index=0 entry went ahead of the start-time entry.
		PlanEntry first = (PlanEntry) ((org.cytazo.testbench.TestPlan) Scripts.play(runner, "TestBenchModule.loadTestPlan planid=vp")).getPlanEntries().get(0);
		assertEquals("multiplechoice", runner.getSearcherManager().getData("testbench", "question", first.get("questionid")).get("questiontype"));
		// The new question is also written as an XML file under the testbench data folder.
		assertTrue(new File(inRoot, "WEB-INF/data/testbench/questions/" + first.get("questionid") + ".xml").exists());
	}

	@Test
	void dacastVideosAreListedAndDownloaded(@TempDir File inRoot) throws Exception
	{
		// The served JSON lists one channel and three on-demand videos; each filename matches a
		// file written below.
		Files.writeString(new File(inRoot, "dacast.json").toPath(), "{\"apikey\":\"k1\",\"channels\":[{\"id\":501,\"title\":\"Main stage\",\"description\":\"Keynotes\"}],"
				+ "\"vods\":[{\"id\":901,\"title\":\"Intro\",\"filename\":\"intro.mp4\"},{\"id\":902,\"title\":\"Two\",\"filename\":\"two.mp4\"},{\"id\":903,\"title\":\"Three\",\"filename\":\"three.mp4\"}]}");
		for (String name : new String[] { "intro", "two", "three" })
		{
			Files.writeString(new File(inRoot, name + ".mp4").toPath(), "video " + name);
		}
		Runner runner = Scripts.start(inRoot, "property testbenchid=testbench", "user alice", "serve dacast dacastManager.apiRoot " + new File(inRoot, "dacast.json"),
				"data testbenchsetting id=default dacastkey=k1", "VideoModule.syncDacast");
		Searcher dacast = runner.getSearcherManager().getSearcher("testbench", "dacast");
		// Four records: the channel and the three videos.
		assertEquals(4, dacast.getAllHits().size());
		Data channel = (Data) dacast.searchById("501");
		// A channel is stored with streamtype live, with its title as the name and its description
		// as descrip.
		assertEquals("live Main stage Keynotes", channel.get("streamtype") + " " + channel.getName() + " " + channel.get("descrip"));
		runner.step("VideoModule.downloadVODS");
		// Video 903 lands under originals/vod2/<id>/<filename>.
		File three = new File(inRoot, "WEB-INF/data/testbench/originals/vod2/903/three.mp4");
		assertEquals("video three", Files.readString(three.toPath()));
		// The asset is found by its sourcepath, vod2/903, and takes its title from the video
		// record.
		Data asset = runner.getSearcherManager().getSearcher("testbench", "asset").query().exact("sourcepath", "vod2/903").searchOne();
		assertEquals("Three video imported three.mp4", asset.get("assettitle") + " " + asset.get("assettype") + " " + asset.get("importstatus") + " " + asset.get("primaryfile"));
		// The downloaded file is overwritten and the download runs again; "kept" shows an existing
		// file is not fetched again.
		Files.writeString(three.toPath(), "kept");
		runner.step("VideoModule.downloadVODS");
		assertEquals("kept", Files.readString(three.toPath()));
	}
}
