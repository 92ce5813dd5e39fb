/*
 * Handles video requests for the test bench. It adds entries to test plans, mirrors the dacast
 * manager's live channel and VOD listings into the dacast searcher, and imports VOD files as video
 * assets. syncDacast pages through both listings and hands each page to populate, which upserts
 * records by id and tags each with a streamtype. downloadVODS reads the vod records back and
 * downloads only the originals that are missing. It then runs metadata reading, import status and
 * the imported event on every one of those assets.
 */
package org.cytazo.testbench.modules;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.entermediadb.asset.Asset;
import org.entermediadb.asset.MediaArchive;
import org.entermediadb.asset.scanner.MetaDataReader;
import org.entermediadb.modules.update.Downloader;
import org.cytazo.testbench.PlanEntry;
import org.cytazo.testbench.Question;
import org.cytazo.testbench.QuestionSearcher;
import org.cytazo.testbench.TestBench;
import org.cytazo.testbench.TestPlan;
import org.cytazo.testbench.test.TestPlanSearcher;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.taldevex.dacast.DacastManager;
import org.openedit.Data;
import org.openedit.WebPageRequest;
import org.openedit.data.Searcher;
import org.openedit.data.SearcherManager;
import org.openedit.hittracker.HitTracker;
import org.openedit.page.Page;

public class VideoModule extends BaseTestingModule
{
	protected SearcherManager fieldSearcherManager;
	private static final Log log = LogFactory.getLog(VideoModule.class);


	
	/**
	 * Returns the field exactly as set; it stays null until setSearcherManager is called.
	 */
	@Override
	public SearcherManager getSearcherManager()
	{
		return fieldSearcherManager;
	}

	public void setSearcherManager(SearcherManager inSearcherManager)
	{
		 fieldSearcherManager = inSearcherManager;
	}

	
	/**
	 * Creates a plan entry in the plan named by planid, or by id when planid is absent. The entry
	 * is inserted at index when given, otherwise appended. Its id is the plan id plus the testplan
	 * searcher's nextId; for example, plan p1 and next id 42 give p1_42. The plan is put on the
	 * page even when it was not found, in which case it is null.
	 */
	public void addPlanEntry(WebPageRequest inReq) throws Exception
	{
		String planid = inReq.getRequestParameter("planid");
		
		String index = inReq.getRequestParameter("index");
		if (planid == null)
		{
			planid = inReq.getRequestParameter("id");
		}
		TestBench bench = getTestBench(inReq);
		TestPlanSearcher searcher = (TestPlanSearcher) bench.getSearcherManager().getSearcher(bench.getCatalogId(), "testplan");
	
		TestPlan plan = bench.getTestPlanArchive().getTestPlan(planid);

		QuestionSearcher qsearcher = bench.getQuestionSearcher();
		if (plan != null)
		{
			log.info("size: " + plan.getPlanEntries().size());
			String type = inReq.getRequestParameter("nodetype");
			if (type == null)
			{
				type = "question";
			}
			PlanEntry entry = new PlanEntry();
			entry.setProperty("type", type);

			entry.setId(plan.getId() + "_" + searcher.nextId());

			if (index != null)
			{
				int ind = Integer.parseInt(index);
				// Index is a position in the plan's entry list; a non-numeric value makes parseInt
				// throw NumberFormatException.
				plan.addPlanEntry(ind, entry);
			}
			else
			{
				plan.addPlanEntry(entry);
			}

			// Question is the default entry type. Such an entry links either to the given
			// questionid or to a newly saved question of questiontype, which defaults to info.
			if ("question".equals(type))
			{
				String questionid = inReq.getRequestParameter("questionid");
				if (questionid != null)
				{
					entry.setProperty("questionid", questionid);
				}
				else
				{

					Question q = (Question) qsearcher.createNewData();
					
					String questiontype = inReq.getRequestParameter("questiontype");
					if (questiontype == null)
					{
						questiontype = "info";
					}
					q.setProperty("questiontype", questiontype);
					qsearcher.saveData(q);
					entry.setProperty("questionid", q.getId());
				}
			}
			String[] fields = inReq.getRequestParameters("field");
			// Only the fields named in the request's field parameters are copied onto the entry,
			// using the question searcher's field handling.
			qsearcher.updateData(inReq, fields, entry);
			inReq.putPageValue("planentry", entry);
			inReq.putPageValue("data", entry);
			bench.getTestPlanArchive().saveTestPlan(plan, inReq.getUser());
		
			log.info("size: " + plan.getPlanEntries().size());
		}
		inReq.putPageValue("testplan", plan);

	}
	
	
	/**
	 * Syncs live channels first, then VODs. Each listing starts with a null page argument and
	 * follows paging.next until it is null. Every page is saved as it arrives, so a failure
	 * partway through leaves the earlier pages already stored.
	 */
	public void syncDacast(WebPageRequest inReq)
	{
		TestBench bench = getTestBench(inReq);
		DacastManager manager = (DacastManager)getTestBench(inReq).getBean("dacastManager");
		Searcher dacast = bench.getSearcher("dacast");

		JSONObject list = manager.listLiveChannels(null);
		JSONObject paging = (JSONObject)list.get("paging");
		JSONArray videos = (JSONArray)list.get("data");
		
		populate(dacast, videos, "live");
		while(paging.get("next") != null)
		{
			String next = (String)paging.get("next");
			list = manager.listLiveChannels(next);
			videos = (JSONArray)list.get("data");
			paging = (JSONObject)list.get("paging");
			populate(dacast, videos, "live");
		}
		
		list = manager.listVOD(null);
		videos = (JSONArray)list.get("data");
		paging = (JSONObject)list.get("paging");
		populate(dacast, videos, "vod");
		while(paging.get("next") != null)
		{
			String next = (String)paging.get("next");
			list = manager.listVOD(next);
			videos = (JSONArray)list.get("data");
			paging = (JSONObject)list.get("paging");
			populate(dacast, videos, "vod");
		}
	
	
	}
	
	/**
	 * Upserts one page of videos, looking records up by the video id turned into a string. New
	 * records get descrip from description. Every scalar top-level field is copied under its own
	 * key, while nested objects and arrays are skipped. The record name comes from the copied
	 * title, and the whole page is written in one saveAllData call.
	 */
	private void populate(Searcher dacast, JSONArray videos, String type) 
	{
		ArrayList tosave = new ArrayList();
		for(Iterator videoIterator = videos.iterator(); videoIterator.hasNext();)
		{
			JSONObject videoinfo = (JSONObject)videoIterator.next();
			String id = String.valueOf(videoinfo.get("id"));
			Data videorecord = (Data)dacast.searchById(id);
			if(videorecord == null)
			{
				videorecord = dacast.createNewData();
				videorecord.setId(id);
				videorecord.setValue("descrip", videoinfo.get("description"));
			}
			// Existing records are retagged too, so a video present in both listings ends with the
			// type of whichever listing is synced last.
			videorecord.setProperty("streamtype", type);
		
			for(Iterator keyIterator = videoinfo.keySet().iterator(); keyIterator.hasNext();)
			{
				String key = (String)keyIterator.next();
				Object val = videoinfo.get(key);
				if(val instanceof JSONObject || val instanceof JSONArray) continue;
				videorecord.setValue(key, val);
			}
			videorecord.setName(videorecord.get("title"));				
			tosave.add(videorecord);
		}
		dacast.saveAllData(tosave, null);
	}

	/**
	 * For each vod record, finds or creates the asset at source path vod2/<id>. The file is
	 * downloaded from the API root's v2 vod download URL, using the bench's dacastkey, only when
	 * the original is not already on disk. Because the remaining steps run for every record,
	 * re-running refreshes existing assets without downloading them again.
	 */
	public void downloadVODS(WebPageRequest inReq)
	{
		MediaArchive archive = getMediaArchive(inReq);
		Searcher dacast = archive.getSearcher("dacast");
		HitTracker allhits = dacast.query().match("streamtype", "vod").search();
		Downloader dl = new Downloader();
		TestBench bench = getTestBench(inReq);
		DacastManager manager = (DacastManager)getTestBench(inReq).getBean("dacastManager");
		for(Iterator hitIterator = allhits.iterator(); hitIterator.hasNext();)
		{
			Data hit = (Data)hitIterator.next();
			String id = hit.getId();
			Asset asset = archive.getAssetBySourcePath("vod2/" + id);
			if(asset == null)
			{
				asset = archive.createAsset(null, "vod2/" + id);				
			}


			
				String filename = hit.get("filename");
				asset.setValue("assettitle", hit.getName());
				// For example, catalog c, id 7 and filename a.mp4 give
				// /WEB-INF/data/c/originals/vod2/7/a.mp4.
				String path = "/WEB-INF/data/" + archive.getCatalogId() + "/originals/" + asset.getSourcePath() + "/" + filename;
				Page finalfile = archive.getPageManager().getPage(path);
				if(!finalfile.exists())
				{
					//Save Original
							
	
					File image = new File(finalfile.getContentItem().getAbsolutePath());
			
					String fetchurl = manager.getApiRoot() + "/v2/vod/" + hit.getId() + "/download?apikey=" + bench.get("dacastkey");
		
					dl.download(fetchurl, image);				
					log.info("Downloaded " + fetchurl);
					
					// The primary file is the name of the downloaded file, which is the record's
					// filename value.
					asset.setPrimaryFile(image.getName());
					
							
				}
				
				
				asset.setValue("assettype", "video");
				// The asset is a folder because its source path vod2/<id> is the directory that
				// holds the downloaded file.
				asset.setFolder(true);
				MetaDataReader reader = (MetaDataReader) archive.getModuleManager().getBean("metaDataReader");
				reader.populateAsset(archive, finalfile.getContentItem(), asset);
				asset.setValue("importstatus", "imported");
				archive.saveAsset(asset, inReq.getUser());
				archive.fireMediaEvent("assetimported",inReq.getUser(),asset);
		}
	}
}
