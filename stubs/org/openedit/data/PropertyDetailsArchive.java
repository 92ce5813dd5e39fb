// Stand-in for the host framework's field definitions: the fields of a type are the <property id="" type=""/>
// lines of /WEB-INF/data/<catalog>/fields/<type>.xml, read once and kept until clearCache().
package org.openedit.data;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.dom4j.Element;
import org.openedit.CatalogEnabled;
import org.openedit.page.Page;
import org.openedit.page.manage.PageManager;
import org.openedit.util.XmlUtil;

public class PropertyDetailsArchive implements CatalogEnabled
{
	protected String fieldCatalogId;
	protected PageManager fieldPageManager;
	protected Map<String, PropertyDetails> fieldCache = new HashMap<String, PropertyDetails>();

	public String getCatalogId()
	{
		return fieldCatalogId;
	}

	public void setCatalogId(String inCatalogId)
	{
		fieldCatalogId = inCatalogId;
	}

	public void setPageManager(PageManager inPageManager)
	{
		fieldPageManager = inPageManager;
	}

	public synchronized PropertyDetails getPropertyDetails(String inType)
	{
		PropertyDetails details = fieldCache.get(inType);
		if (details == null)
		{
			details = new PropertyDetails();
			Page page = fieldPageManager.getPage("/WEB-INF/data/" + getCatalogId() + "/fields/" + inType + ".xml");
			if (page.exists())
			{
				Element root = new XmlUtil().getXml(page.getReader(), "UTF-8");
				for (Iterator iterator = root.elementIterator("property"); iterator.hasNext();)
				{
					Element property = (Element) iterator.next();
					details.add(new PropertyDetail(property.attributeValue("id"), property.attributeValue("type")));
				}
			}
			fieldCache.put(inType, details);
		}
		return details;
	}

	public synchronized void clearCache()
	{
		fieldCache.clear();
	}
}
