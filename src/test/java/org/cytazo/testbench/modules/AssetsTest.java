/*
 * Checks how assets enter the catalog: from pasted web links, from class uploads, from a zipped
 * presentation attached to a course, and from remote embeds. Each test starts a fresh site in a
 * temporary folder. Upload files are written first and then named in "file" script lines, so the
 * next action receives them as the request's upload. Results are read back from page values, from
 * searchers of the testbench catalog, or from the originals folder on disk.
 */
package org.cytazo.testbench.modules;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.openedit.Data;
import org.openedit.hittracker.HitTracker;
import org.openedit.runner.Runner;
import org.openedit.runner.Scripts;

class AssetsTest
{
	/**
	 * Puts the fixture under in/ of the temporary root and returns the file, so a "file" line can
	 * name its full path.
	 */
	static File file(File inRoot, String inName, String inText) throws Exception
	{
		return Scripts.write(inRoot, "in/" + inName, inText);
	}

	/**
	 * Turns a page value that holds a list of Data into the text of its ids, such as "[2]", so a
	 * whole list can be compared as one string.
	 */
	static String ids(Object inHits)
	{
		return ((List<Data>) inHits).stream().map(Data::getId).toList().toString();
	}

	@Test
	void webLinksBecomeAssetsOnce(@TempDir File inRoot) throws Exception
	{
		// The %0A between links is an encoded newline, so the first call gets three links. The
		// second call repeats the second link.
		Runner runner = Scripts.start(inRoot, "property testbenchid=testbench", "user alice", "data category id=links name=Links",
				"TestBenchModule.handleWebResources categoryid=links weblinks=https://www.youtube.com/watch?v=dQw4w9WgXcQ%0Ahttps://vimeo.com/76979871%0Ahttp://127.0.0.1:9/page.html",
				"TestBenchModule.handleWebResources categoryid=links weblinks=https://vimeo.com/76979871");
		// The repeated link makes no new asset: newassets holds the existing asset 2 made by the
		// first call, and the table still has three rows.
		assertEquals("[2]", ids(runner.getLastRequest().getPageValue("newassets")));
		HitTracker all = runner.getSearcherManager().getSearcher("testbench", "asset").getAllHits();
		assertEquals(3, all.size());
		// The video id is taken from the watch link, and the thumbnail URL is built from that id.
		assertEquals("dQw4w9WgXcQ //i.ytimg.com/vi/dQw4w9WgXcQ/hqdefault.jpg", all.get(0).get("youtubeid") + " " + all.get(0).get("thumburl"));
		assertEquals("76979871", all.get(1).get("vimeoid"));
		// The local page link matches neither video pattern, so it is stored as an embedded asset
		// filed under the given category.
		assertEquals("embedded [links]", all.get(2).get("assettype") + " " + all.get(2).getValue("category"));
	}

	@Test
	void classFilesAreSeenInTheirClassOnly(@TempDir File inRoot) throws Exception
	{
		Runner runner = Scripts.start(inRoot, "property testbenchid=testbench", "user alice", "data learningGroup id=g1 name=One", "data learningGroup id=g2 name=Two",
				"file file=" + file(inRoot, "notes.txt", "notes"), "LearningGroupModule.handleAssetUpload classid=g1 field=assettitle assettitle.value=Notes",
				"file file=" + file(inRoot, "handout.pdf", "pdf"), "LearningGroupModule.handleAssetUpload classid=g2", "TestBenchModule.trackUserLocation classid=g1");
		// trackUserLocation put the user in class g1, so the asset search sees only g1's upload
		// and not g2's handout.
		List<Data> found = (List<Data>) runner.step("search asset");
		assertEquals(1, found.size());
		assertEquals("Notes notes.txt", found.get(0).get("assettitle") + " " + found.get(0).get("primaryfile"));
		// The uploaded file is kept under the originals folder at the asset's sourcepath.
		assertTrue(new File(inRoot, "WEB-INF/data/testbench/originals/" + found.get(0).get("sourcepath") + "/notes.txt").exists());
		// Moving the location to a test plan hides both class files.
		Scripts.play(runner, "data testplan id=p1 name=Readings", "TestBenchModule.trackUserLocation planid=p1");
		assertEquals("[]", ids(runner.step("search asset")));
		// With no class or plan id, the location is cleared and the search sees both uploads.
		assertEquals(2, ((List) Scripts.play(runner, "TestBenchModule.trackUserLocation", "search asset")).size());
	}

	@Test
	void aZippedPresentationIsUnpackedInTheCourse(@TempDir File inRoot) throws Exception
	{
		// Builds a two-entry zip, one entry in a subfolder, to check that nested paths are
		// recreated when it is unpacked.
		File zip = new File(inRoot, "content.zip");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip)))
		{
			out.putNextEntry(new ZipEntry("index.html"));
			out.write("<title>Lesson</title>".getBytes());
			out.putNextEntry(new ZipEntry("css/style.css"));
			out.write("body{}".getBytes());
		}
		Scripts.start(inRoot, "property testbenchid=testbench", "property applicationid=testbench", "user alice", "file file=" + zip, "CourseModule.attachHtml courseid=c1");
		File presentation = new File(inRoot, "testbench/courses/c1/presentation");
		assertEquals("<title>Lesson</title>", Files.readString(new File(presentation, "index.html").toPath()));
		assertTrue(new File(presentation, "css/style.css").exists());
		// The uploaded zip is also kept next to the unpacked files at its full size.
		assertEquals(zip.length(), new File(presentation, "content.zip").length());
	}

	@Test
	void eachEmbedKeepsItsOwnUpload(@TempDir File inRoot) throws Exception
	{
		Runner runner = Scripts.start(inRoot, "property testbenchid=testbench", "user alice");
		Data first = (Data) runner.step("EmbedModule.loadOrCreateRemoteAsset remoteid=widget-7");
		// A second load for the same remoteid returns the very same object, and a load with no
		// remoteid gives null.
		assertSame(first, runner.step("EmbedModule.loadOrCreateRemoteAsset remoteid=widget-7"));
		assertNull(runner.step("EmbedModule.loadOrCreateRemoteAsset"));
		Scripts.play(runner, "file upload=" + file(inRoot, "handout.pdf", "pdf"), "EmbedModule.handleUpload remoteid=widget-9 field=caption caption.value=Intro+slides",
				"file upload=" + file(inRoot, "notes.txt", "notes"), "EmbedModule.handleUpload remoteid=widget-7");
		Data second = (Data) runner.getSearcherManager().getSearcher("testbench", "embeddedassets").query().exact("remoteid", "widget-9").searchOne();
		Data handout = runner.getSearcherManager().getData("testbench", "asset", second.get("assetid"));
		Data notes = runner.getSearcherManager().getData("testbench", "asset", first.get("assetid"));
		// Each embed's file goes under RemoteEmbeds/<embed id>. The caption value's plus sign is
		// read as a space.
		assertEquals("RemoteEmbeds/" + second.getId() + " Intro slides", handout.get("sourcepath") + " " + handout.get("caption"));
		// No uploads are recorded under the assetsearcher type; they are looked up in the asset
		// table.
		assertEquals(0, runner.getSearcherManager().getSearcher("testbench", "assetsearcher").getAllHits().size());
		assertEquals("RemoteEmbeds/" + first.getId(), notes.get("sourcepath"));
		assertTrue(new File(inRoot, "WEB-INF/data/testbench/originals/RemoteEmbeds/" + first.getId() + "/notes.txt").exists());
	}
}
