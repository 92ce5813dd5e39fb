// Stand-in for the host framework's searcher registry: one searcher per catalog and type, the bean
// "<type>Searcher" of the wiring when there is one, else an in-memory searcher whose records are of
// the host type that the type names. Users and groups are shared by all catalogs. A type's list,
// /WEB-INF/data/<catalog>/lists/<type>.xml, is saved into its searcher when the searcher is made.
package org.openedit.data;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.dom4j.Attribute;
import org.dom4j.Element;
import org.entermediadb.asset.Asset;
import org.entermediadb.asset.search.AssetSearcher;
import org.entermediadb.elasticsearch.categories.ElasticCategorySearcher;
import org.openedit.Data;
import org.openedit.ModuleManager;
import org.openedit.page.Page;
import org.openedit.page.manage.PageManager;
import org.openedit.profile.UserProfile;
import org.openedit.store.orders.OrderSearcher;
import org.openedit.store.search.ProductSearcher;
import org.openedit.users.Group;
import org.openedit.users.UserSearcher;
import org.openedit.util.XmlUtil;

public class SearcherManager
{
	protected ModuleManager fieldModuleManager;
	protected Map<String, Searcher> fieldSearchers = new HashMap<String, Searcher>();

	public ModuleManager getModuleManager()
	{
		return fieldModuleManager;
	}

	public void setModuleManager(ModuleManager inModuleManager)
	{
		fieldModuleManager = inModuleManager;
	}

	public synchronized Searcher getSearcher(String inCatalogId, String inType)
	{
		if ("user".equals(inType) || "group".equals(inType))
		{
			inCatalogId = "system";
		}
		String key = inCatalogId + "/" + inType;
		Searcher searcher = fieldSearchers.get(key);
		if (searcher != null)
		{
			return searcher;
		}
		if (getModuleManager().hasBean(inType + "Searcher"))
		{
			searcher = (Searcher) getModuleManager().getBean(inCatalogId, inType + "Searcher");
		}
		else
		{
			searcher = createHostSearcher(inType);
		}
		searcher.setCatalogId(inCatalogId);
		searcher.setSearchType(inType);
		searcher.setSearcherManager(this);
		fieldSearchers.put(key, searcher);
		loadList(searcher, "/WEB-INF/data/" + inCatalogId + "/lists/" + inType + ".xml");
		return searcher;
	}

	/** Saves into a new searcher the records of its list file, if there is one: each element's attributes are one record's fields. */
	protected void loadList(Searcher inSearcher, String inPath)
	{
		Page page = ((PageManager) getModuleManager().getBean("pageManager")).getPage(inPath);
		if (!page.exists())
		{
			return;
		}
		Element root = new XmlUtil().getXml(page.getReader(), "UTF-8");
		for (Iterator iterator = root.elementIterator(); iterator.hasNext();)
		{
			Element element = (Element) iterator.next();
			Data data = inSearcher.createNewData();
			for (Iterator attributes = element.attributeIterator(); attributes.hasNext();)
			{
				Attribute attribute = (Attribute) attributes.next();
				data.setValue(attribute.getName(), attribute.getValue());
			}
			inSearcher.saveData(data);
		}
	}

	protected Searcher createHostSearcher(String inType)
	{
		if ("user".equals(inType))
		{
			return new UserSearcher();
		}
		if ("asset".equals(inType))
		{
			return new AssetSearcher();
		}
		if ("category".equals(inType))
		{
			return new ElasticCategorySearcher();
		}
		if ("product".equals(inType))
		{
			return new ProductSearcher();
		}
		if ("storeOrder".equals(inType))
		{
			return new OrderSearcher();
		}
		BaseSearcher searcher = new BaseSearcher();
		if ("group".equals(inType))
		{
			searcher.setDataClass(Group.class);
		}
		else if ("userprofile".equals(inType))
		{
			searcher.setDataClass(UserProfile.class);
		}
		return searcher;
	}

	public Data getData(String inCatalogId, String inType, String inId)
	{
		if (inId == null)
		{
			return null;
		}
		return (Data) getSearcher(inCatalogId, inType).searchById(inId);
	}

	/** Fills each ${key} of the template from the map. */
	public String getValue(String inCatalogId, String inTemplate, Map inValues)
	{
		if (inTemplate == null)
		{
			return null;
		}
		String value = inTemplate;
		for (Iterator iterator = inValues.entrySet().iterator(); iterator.hasNext();)
		{
			Map.Entry entry = (Map.Entry) iterator.next();
			value = value.replace("${" + entry.getKey() + "}", String.valueOf(entry.getValue()));
		}
		return value;
	}

	public void reloadLoadedSettings(String inCatalogId)
	{
		((PropertyDetailsArchive) getModuleManager().getBean(inCatalogId, "propertyDetailsArchive")).clearCache();
	}
}
