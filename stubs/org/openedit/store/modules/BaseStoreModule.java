// Stand-in for the host framework's base of store modules: the shared managers, and the catalog's
// media archive, user manager and store for a request (catalog from "catalogid", else "testbenchid").
package org.openedit.store.modules;

import org.entermediadb.asset.MediaArchive;
import org.openedit.Data;
import org.openedit.ModuleManager;
import org.openedit.WebPageRequest;
import org.openedit.data.SearcherManager;
import org.openedit.page.manage.PageManager;
import org.openedit.store.Store;
import org.openedit.users.UserManager;

public class BaseStoreModule
{
	protected ModuleManager fieldModuleManager;
	protected SearcherManager fieldSearcherManager;
	protected PageManager fieldPageManager;

	public ModuleManager getModuleManager()
	{
		return fieldModuleManager;
	}

	public void setModuleManager(ModuleManager inModuleManager)
	{
		fieldModuleManager = inModuleManager;
	}

	public SearcherManager getSearcherManager()
	{
		return fieldSearcherManager;
	}

	public void setSearcherManager(SearcherManager inSearcherManager)
	{
		fieldSearcherManager = inSearcherManager;
	}

	public PageManager getPageManager()
	{
		return fieldPageManager;
	}

	public void setPageManager(PageManager inPageManager)
	{
		fieldPageManager = inPageManager;
	}

	public Object getModule(String inName)
	{
		return getModuleManager().getModule(inName);
	}

	protected String catalogId(WebPageRequest inReq)
	{
		String catalogid = inReq.findValue("catalogid");
		return catalogid != null ? catalogid : inReq.findValue("testbenchid");
	}

	public MediaArchive getMediaArchive(WebPageRequest inReq)
	{
		MediaArchive archive = (MediaArchive) getModuleManager().getBean(catalogId(inReq), "mediaArchive");
		inReq.putPageValue("mediaarchive", archive);
		return archive;
	}

	public UserManager getUserManager(WebPageRequest inReq)
	{
		return (UserManager) getModuleManager().getBean(catalogId(inReq), "userManager");
	}

	public Store getStore(WebPageRequest inReq)
	{
		Store store = (Store) getModuleManager().getBean(catalogId(inReq), "store");
		inReq.putPageValue("store", store);
		return store;
	}

	/** The record a page is about, as an earlier action left it in page value "data". */
	public Data loadModule(WebPageRequest inReq)
	{
		return (Data) inReq.getPageValue("data");
	}
}
