// Stand-in for the host framework's XML file store base: a page manager and the XML tools.
package org.openedit.xml;

import org.openedit.page.manage.PageManager;
import org.openedit.util.XmlUtil;

public class XmlArchive
{
	protected PageManager fieldPageManager;
	protected XmlUtil fieldXmlUtil;

	public PageManager getPageManager()
	{
		return fieldPageManager;
	}

	public void setPageManager(PageManager inPageManager)
	{
		fieldPageManager = inPageManager;
	}

	public XmlUtil getXmlUtil()
	{
		if (fieldXmlUtil == null)
		{
			fieldXmlUtil = new XmlUtil();
		}
		return fieldXmlUtil;
	}
}
