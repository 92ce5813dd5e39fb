/*
 * Builds Dacast API request URLs for listing live channels and video-on-demand entries and fetches
 * them as JSON over a shared HTTP connection created on first use. The API key is read from the
 * test bench's dacastkey property, and the test bench bean is looked up again on every call. The
 * media archive bean is loaded on first use and kept.
 */
package org.taldevex.dacast;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.entermediadb.asset.MediaArchive;
import org.entermediadb.net.HttpSharedConnection;
import org.cytazo.testbench.TestBench;
import org.json.simple.JSONObject;
import org.openedit.ModuleManager;
import org.openedit.util.OutputFiller;

public class DacastManager
{
	private static final Log log = LogFactory.getLog(DacastManager.class);
	protected String fieldCatalogId;
	protected MediaArchive fieldMediaArchive;
	protected ModuleManager fieldModuleManager;
	protected OutputFiller filler = new OutputFiller();
	protected HttpSharedConnection connection;

	/**
	 * Default API root; setApiRoot changes the host all requests go to.
	 */
	protected String fieldApiRoot = "http://api.dacast.com";
	
	public String getApiRoot()
	{
		return fieldApiRoot;
	}

	public void setApiRoot(String inApiRoot)
	{
		fieldApiRoot = inApiRoot;
	}
	public String getCatalogId()
	{
		return fieldCatalogId;
	}

	public void setCatalogId(String inCatalogId)
	{
		fieldCatalogId = inCatalogId;
	}

	protected MediaArchive getMediaArchive()
	{
		if (fieldMediaArchive == null)
		{
			fieldMediaArchive = (MediaArchive) getModuleManager().getBean(getCatalogId(), "mediaArchive");
		}
		return fieldMediaArchive;
	}

	public ModuleManager getModuleManager()
	{
		return fieldModuleManager;
	}
	
	protected TestBench getTestBench()
	{
		return (TestBench) getModuleManager().getBean(getCatalogId(), "testBench");
	}


	public void setModuleManager(ModuleManager inModuleManager)
	{
		fieldModuleManager = inModuleManager;
	}

	protected HttpSharedConnection getConnection()
	{
		if (connection == null)
		{
			connection = new HttpSharedConnection();
		}
		return connection;
	}
	
	public JSONObject listLiveChannels(String inEnd)
	{
		String url = null;
		if(inEnd == null)
		{
			// With no path given, the default channel listing path is used.
			url = getApiRoot() + "/v2/channel?apikey=" + getTestBench().get("dacastkey");
		}
		else
		{
			// A given path must already contain a query string, because the key is joined with an
			// ampersand; for /v2/vod?page=2 the request is the API root plus
			// /v2/vod?page=2&apikey= followed by the key.
			url = getApiRoot() + inEnd + "&apikey=" + getTestBench().get("dacastkey");
		}
		return getConnection().getJson(url);
	}
	
	public JSONObject listVOD(String inEnd)
	{
		String url = null;
		if(inEnd == null)
		{
			// With no path given, the default video-on-demand listing path is used.
			url = getApiRoot() + "/v2/vod?apikey=" + getTestBench().get("dacastkey");
		}
		else
		{
			url = getApiRoot() + inEnd + "&apikey=" + getTestBench().get("dacastkey");
		}
		return getConnection().getJson(url);
	}
}
