// Stand-in for the host framework's search filter of asset queries: leaves the query as it is;
// subclasses narrow it, reaching a catalog's media archive through the module manager.
package org.entermediadb.asset.search;

import org.entermediadb.asset.MediaArchive;
import org.openedit.ModuleManager;
import org.openedit.WebPageRequest;
import org.openedit.data.SearchSecurity;
import org.openedit.data.Searcher;
import org.openedit.hittracker.SearchQuery;

public class assetSearchSecurity implements SearchSecurity
{
	protected ModuleManager fieldModuleManager;

	public ModuleManager getModuleManager()
	{
		return fieldModuleManager;
	}

	public void setModuleManager(ModuleManager inModuleManager)
	{
		fieldModuleManager = inModuleManager;
	}

	public MediaArchive getMediaArchive(String inCatalogId)
	{
		return (MediaArchive) getModuleManager().getBean(inCatalogId, "mediaArchive");
	}

	public SearchQuery attachSecurity(WebPageRequest inReq, Searcher inSearcher, SearchQuery inQuery)
	{
		return inQuery;
	}
}
