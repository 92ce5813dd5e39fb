// Stand-in for the host framework's generator that sends a page's file as it is.
package org.openedit.generators;

import java.io.InputStream;

import org.apache.commons.io.IOUtils;
import org.openedit.OpenEditException;
import org.openedit.WebPageRequest;
import org.openedit.page.Page;

public class FileGenerator extends BaseGenerator
{
	public void generate(WebPageRequest inReq, Page inPage, Output inOut) throws OpenEditException
	{
		try (InputStream in = inPage.getInputStream())
		{
			IOUtils.copy(in, inOut.getStream());
		}
		catch (Exception ex)
		{
			throw new OpenEditException(ex);
		}
	}
}
