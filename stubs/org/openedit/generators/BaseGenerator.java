// Stand-in for the host framework's page generator: turns a page into output.
package org.openedit.generators;

import org.openedit.OpenEditException;
import org.openedit.WebPageRequest;
import org.openedit.page.Page;

public abstract class BaseGenerator
{
	public boolean canGenerate(WebPageRequest inReq)
	{
		return true;
	}

	public abstract void generate(WebPageRequest inReq, Page inPage, Output inOut) throws OpenEditException;
}
