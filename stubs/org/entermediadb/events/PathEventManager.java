// Stand-in for the host framework's path events of a catalog: an event is a page whose path actions
// run (through the page engine) when the event happens, given a request made for that page.
package org.entermediadb.events;

import org.openedit.ModuleManager;
import org.openedit.WebPageRequest;
import org.openedit.servlet.OpenEditEngine;
import org.openedit.util.RequestUtils;

public class PathEventManager
{
	protected ModuleManager fieldModuleManager;
	protected RequestUtils fieldRequestUtils;

	public void setModuleManager(ModuleManager inModuleManager)
	{
		fieldModuleManager = inModuleManager;
	}

	public RequestUtils getRequestUtils()
	{
		return fieldRequestUtils;
	}

	public void setRequestUtils(RequestUtils inRequestUtils)
	{
		fieldRequestUtils = inRequestUtils;
	}

	/** Runs the path actions of the event page on the request, which every caller makes for that page. */
	public void runPathEvent(String inPath, WebPageRequest inReq)
	{
		((OpenEditEngine) fieldModuleManager.getBean("OpenEditEngine")).executePathActions(inReq);
	}
}
