// Stand-in for the host framework's page engine: runs a page's path actions ("Module.method", each
// given the request) and renders it.
package org.openedit.servlet;

import org.openedit.BaseWebPageRequest;
import org.openedit.ModuleManager;
import org.openedit.WebPageRequest;
import org.openedit.page.Page;
import org.openedit.page.manage.PageManager;

public class OpenEditEngine
{
	protected PageManager fieldPageManager;
	protected ModuleManager fieldModuleManager;

	public void setPageManager(PageManager inPageManager)
	{
		fieldPageManager = inPageManager;
	}

	public void setModuleManager(ModuleManager inModuleManager)
	{
		fieldModuleManager = inModuleManager;
	}

	public PageStreamer createPageStreamer(Page inPage, WebPageRequest inReq)
	{
		PageStreamer streamer = new PageStreamer(inPage, inReq, fieldPageManager);
		streamer.setModuleManager(fieldModuleManager);
		((BaseWebPageRequest) inReq).setPageStreamer(streamer);
		return streamer;
	}

	/** Runs the page's path actions in order, until one cancels the rest. */
	public void executePathActions(WebPageRequest inReq)
	{
		for (String action : inReq.getPage().getPageSettings().getPathActions())
		{
			if (((BaseWebPageRequest) inReq).isCancelActions())
			{
				break;
			}
			fieldModuleManager.execute(action, inReq);
		}
	}
}
