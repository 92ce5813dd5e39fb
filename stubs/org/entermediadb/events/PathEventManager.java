// Stand-in for the host framework's path events of a catalog: an event is a page whose path actions
// run (through the page engine) when the event happens, given a request made for that page.
package org.entermediadb.events;

import org.openedit.ModuleManager;
import org.openedit.WebPageRequest;
import org.openedit.page.manage.PageManager;
import org.openedit.servlet.OpenEditEngine;
import org.openedit.util.RequestUtils;

public class PathEventManager
{
	protected ModuleManager fieldModuleManager;
	protected PageManager fieldPageManager;
	protected RequestUtils fieldRequestUtils;

	public void setModuleManager(ModuleManager inModuleManager)
	{
		fieldModuleManager = inModuleManager;
	}

	public void setPageManager(PageManager inPageManager)
	{
		fieldPageManager = inPageManager;
	}

	public RequestUtils getRequestUtils()
	{
		return fieldRequestUtils;
	}

	public void setRequestUtils(RequestUtils inRequestUtils)
	{
		fieldRequestUtils = inRequestUtils;
	}

	/** Runs the path actions of the event page, on the request or on a copy of it for that page. */
	public void runPathEvent(String inPath, WebPageRequest inReq)
	{
		WebPageRequest req = inPath.equals(inReq.getPath()) ? inReq : inReq.copy(fieldPageManager.getPage(inPath));
		((OpenEditEngine) fieldModuleManager.getBean("OpenEditEngine")).executePathActions(req);
	}
}
