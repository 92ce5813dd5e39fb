// Stand-in for the host framework's searcher registry: one searcher per catalog and type, the bean
// "<type>Searcher" of the wiring when there is one, else an in-memory searcher whose records are of
// the host type that the type names. Users and groups are shared by all catalogs.
package org.openedit.data;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.entermediadb.asset.Asset;
import org.entermediadb.asset.search.AssetSearcher;
import org.entermediadb.elasticsearch.categories.ElasticCategorySearcher;
import org.openedit.Data;
import org.openedit.ModuleManager;
import org.openedit.profile.UserProfile;
import org.openedit.store.orders.OrderSearcher;
import org.openedit.store.search.ProductSearcher;
import org.openedit.users.Group;
import org.openedit.users.UserSearcher;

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
		return searcher;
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
