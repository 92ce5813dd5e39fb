package org.cytazo.testbench.modules;

import java.util.HashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.entermediadb.asset.Asset;
import org.entermediadb.asset.upload.FileUpload;
import org.entermediadb.asset.upload.FileUploadItem;
import org.entermediadb.asset.upload.UploadRequest;
import org.cytazo.testbench.TestBench;
import org.openedit.Data;
import org.openedit.WebPageRequest;
import org.openedit.data.Searcher;
import org.openedit.page.Page;

/**
 * module for dealing with embedded objects such as images, etc.
 * 
 *
 */
public class EmbedModule extends BaseTestingModule
{
	private static final Log log = LogFactory.getLog(EmbedModule.class);

	
	/**
	 * loads or creates remote asset based on "remoteid" parameter
	 * 
	 * @param inReq
	 * @return Data, a remoteasset data record
	 */
	public Data loadOrCreateRemoteAsset(WebPageRequest inReq)
	{
		TestBench bench = getTestBench(inReq);
		
		Searcher embedsearcher = bench.getSearcher("embeddedassets");

		String remoteid = inReq.findValue("remoteid");
		if (remoteid == null)
		{
			return null;
		}
		Data targetdata = embedsearcher.query().exact("remoteid", remoteid).searchOne();
		if (targetdata == null)
		{
			targetdata = embedsearcher.createNewData();
			targetdata.setValue("remoteid", remoteid);
			embedsearcher.saveData(targetdata);
		}

		inReq.putPageValue("remoteasset", targetdata);
		return targetdata;
	}
	
	public void handleUpload(WebPageRequest inReq)
	{
		TestBench bench = getTestBench(inReq);

		Searcher embedsearcher = bench.getSearcher("embeddedassets");
		Searcher assetsearcher = bench.getSearcher("asset");

		FileUpload command = (FileUpload) bench.getSearcherManager().getModuleManager().getBean("fileUpload");
		UploadRequest properties = command.parseArguments(inReq);

		Data remote = loadOrCreateRemoteAsset(inReq);// this creates remote asset if needed
		if (remote == null)
		{
			return;
		}
		FileUploadItem firstItem = properties.getFirstItem();
		if (firstItem == null)
		{
			return;
		}
		String pathroot = "/WEB-INF/data/temp/" + bench.getCatalogId() + System.currentTimeMillis() + "/" + firstItem.getName();
		properties.saveFileAs(firstItem, pathroot, inReq.getUser());
		Page page = getPageManager().getPage(pathroot);

		HashMap vals = new HashMap();
		
		String sourcepath = "RemoteEmbeds/" + remote.getId();
		Asset newasset = bench.createAsset(page, vals,inReq.getUser(),sourcepath);

		String[] fields = inReq.getRequestParameters("field");
		//get metadata
//		overrides for original uploader to modify categories and anything else
		assetsearcher.updateData(inReq, fields, newasset);
	
		assetsearcher.saveData(newasset);
		//set the assetid field so we know there IS an associated asset with this remote asset
		remote.setValue("assetid", newasset.getId());
		embedsearcher.saveData(remote);
		inReq.putPageValue("remoteasset", remote);
	}

	
	
	}
