// Stand-in for the host framework's page streamer of one request: renders its page into the
// request's writer (through the generator bean its settings name, else with Velocity) and answers
// permission and existence checks on other paths.
package org.openedit.servlet;

import org.openedit.ModuleManager;
import org.openedit.WebPageRequest;
import org.openedit.generators.BaseGenerator;
import org.openedit.generators.Output;
import org.openedit.page.Page;
import org.openedit.page.Permission;
import org.openedit.page.manage.PageManager;

public class PageStreamer
{
	protected Page fieldPage;
	protected WebPageRequest fieldRequest;
	protected PageManager fieldPageManager;
	protected ModuleManager fieldModuleManager;

	public PageStreamer(Page inPage, WebPageRequest inReq, PageManager inPageManager)
	{
		fieldPage = inPage;
		fieldRequest = inReq;
		fieldPageManager = inPageManager;
	}

	public ModuleManager getModuleManager()
	{
		return fieldModuleManager;
	}

	public void setModuleManager(ModuleManager inModuleManager)
	{
		fieldModuleManager = inModuleManager;
	}

	public void render()
	{
		Output out = new Output(fieldRequest.getWriter(), fieldRequest.getOutputStream());
		String name = fieldPage.getPageSettings().getGenerator();
		BaseGenerator generator = name == null ? null : (BaseGenerator) getModuleManager().getBean(name);
		if (generator != null && generator.canGenerate(fieldRequest))
		{
			generator.generate(fieldRequest, fieldPage, out);
		}
		else
		{
			fieldPage.generate(fieldRequest, out);
		}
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
