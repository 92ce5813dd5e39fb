// Stand-in for the host framework's page streamer of one request: renders its page into the
// request's writer and answers permission and existence checks on other paths.
package org.openedit.servlet;

import org.openedit.WebPageRequest;
import org.openedit.generators.Output;
import org.openedit.page.Page;
import org.openedit.page.Permission;
import org.openedit.page.manage.PageManager;

public class PageStreamer
{
	protected Page fieldPage;
	protected WebPageRequest fieldRequest;
	protected PageManager fieldPageManager;

	public PageStreamer(Page inPage, WebPageRequest inReq, PageManager inPageManager)
	{
		fieldPage = inPage;
		fieldRequest = inReq;
		fieldPageManager = inPageManager;
	}

	public void render()
	{
		fieldPage.generate(fieldRequest, new Output(fieldRequest.getWriter(), fieldRequest.getOutputStream()));
	}

	/** True when the page's permission of that name is missing or passes; the path has no leading "/". */
	public boolean canDo(String inPermission, String inPath)
	{
		Permission permission = fieldPageManager.getPage("/" + inPath).getPermission(inPermission);
		return permission == null || permission.passes(fieldRequest);
	}

	public boolean doesExist(String inPath)
	{
		return fieldPageManager.getPage(inPath).exists();
	}
}
