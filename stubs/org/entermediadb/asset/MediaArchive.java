// Stand-in for the host framework's media archive of one catalog: the catalog's searchers, assets
// and asset categories (in memory), catalog settings (records of "catalogsettings" whose id is the
// setting name), and media events, run as the path event page /<catalog>/events/<name>.html and
// handed to the event listeners. Originals are kept under /WEB-INF/data/<catalog>/originals/.
package org.entermediadb.asset;

import org.entermediadb.asset.convert.TranscodeTools;
import org.entermediadb.asset.scanner.AssetImporter;
import org.entermediadb.asset.search.AssetSearcher;
import org.entermediadb.elasticsearch.categories.ElasticCategorySearcher;
import org.entermediadb.events.PathEventManager;
import org.openedit.Data;
import org.openedit.ModuleManager;
import org.openedit.WebPageRequest;
import org.openedit.cache.CacheManager;
import org.openedit.data.PropertyDetailsArchive;
import org.openedit.data.Searcher;
import org.openedit.data.SearcherManager;
import org.openedit.event.EventManager;
import org.openedit.event.WebEvent;
import org.openedit.page.manage.PageManager;
import org.openedit.users.User;

public class MediaArchive
{
	protected String fieldCatalogId;
	protected ModuleManager fieldModuleManager;
	protected AssetImporter fieldAssetImporter;
	protected CategoryArchive fieldCategoryArchive;
	protected TranscodeTools fieldTranscodeTools;

	public String getCatalogId()
	{
		return fieldCatalogId;
	}

	public void setCatalogId(String inCatalogId)
	{
		fieldCatalogId = inCatalogId;
	}

	public String getMediaDbId()
	{
		return getCatalogId();
	}

	public ModuleManager getModuleManager()
	{
		return fieldModuleManager;
	}

	public void setModuleManager(ModuleManager inModuleManager)
	{
		fieldModuleManager = inModuleManager;
	}

	public SearcherManager getSearcherManager()
	{
		return (SearcherManager) getModuleManager().getBean("searcherManager");
	}

	public PageManager getPageManager()
	{
		return (PageManager) getModuleManager().getBean("pageManager");
	}

	public CacheManager getCacheManager()
	{
		return (CacheManager) getModuleManager().getBean("cacheManager");
	}

	public PropertyDetailsArchive getPropertyDetailsArchive()
	{
		return (PropertyDetailsArchive) getBean("propertyDetailsArchive");
	}

	/** A bean of this catalog. */
	public Object getBean(String inName)
	{
		return getModuleManager().getBean(getCatalogId(), inName);
	}

	public Searcher getSearcher(String inType)
	{
		return getSearcherManager().getSearcher(getCatalogId(), inType);
	}

	public Data getData(String inType, String inId)
	{
		return getSearcherManager().getData(getCatalogId(), inType, inId);
	}

	public void saveData(String inType, Data inData)
	{
		getSearcher(inType).saveData(inData);
	}

	public String getCatalogSettingValue(String inName)
	{
		Data setting = getData("catalogsettings", inName);
		return setting == null ? null : setting.get("value");
	}

	public AssetSearcher getAssetSearcher()
	{
		return (AssetSearcher) getSearcher("asset");
	}

	public Asset getAsset(String inId)
	{
		return (Asset) getAssetSearcher().searchById(inId);
	}

	public Asset getAssetBySourcePath(String inSourcePath)
	{
		return (Asset) getAssetSearcher().query().exact("sourcepath", inSourcePath).searchOne();
	}

	public Asset createAsset(String inSourcePath)
	{
		return createAsset(null, inSourcePath);
	}

	/** A new, not yet saved asset; it gets the next id when none is given. */
	public Asset createAsset(String inId, String inSourcePath)
	{
		Asset asset = (Asset) getAssetSearcher().createNewData();
		asset.setId(inId == null ? getAssetSearcher().nextId() : inId);
		asset.setSourcePath(inSourcePath);
		return asset;
	}

	public void saveAsset(Asset inAsset)
	{
		saveAsset(inAsset, null);
	}

	public void saveAsset(Asset inAsset, User inUser)
	{
		getAssetSearcher().saveData(inAsset, inUser);
	}

	/** The original's path below the catalog's originals folder. */
	public String asLinkToOriginal(Asset inAsset)
	{
		String primary = inAsset.get("primaryfile");
		return primary == null ? inAsset.getSourcePath() : inAsset.getSourcePath() + "/" + primary;
	}

	/** The path of a generated output of the asset, such as "image1500x1500.jpg". */
	public String asLinkToPreview(Asset inAsset, String inOutputName)
	{
		return inAsset.getSourcePath() + "/" + inOutputName;
	}

	public AssetImporter getAssetImporter()
	{
		if (fieldAssetImporter == null)
		{
			fieldAssetImporter = new AssetImporter();
		}
		return fieldAssetImporter;
	}

	/** "image", "video", "audio" or "document" from the extension's mime type, else "default". */
	public String getMediaRenderType(String inExtension)
	{
		String type = java.net.URLConnection.getFileNameMap().getContentTypeFor("file." + inExtension);
		if (type == null)
		{
			return "default";
		}
		if (type.startsWith("image/") || type.startsWith("video/") || type.startsWith("audio/"))
		{
			return type.substring(0, type.indexOf('/'));
		}
		return "application/pdf".equals(type) ? "document" : "default";
	}

	public TranscodeTools getTranscodeTools()
	{
		if (fieldTranscodeTools == null)
		{
			fieldTranscodeTools = new TranscodeTools();
		}
		return fieldTranscodeTools;
	}

	public ElasticCategorySearcher getCategorySearcher()
	{
		return (ElasticCategorySearcher) getSearcher("category");
	}

	public Category getCategory(String inId)
	{
		return (Category) getCategorySearcher().searchById(inId);
	}

	public CategoryArchive getCategoryArchive()
	{
		if (fieldCategoryArchive == null)
		{
			fieldCategoryArchive = new CategoryArchive(this);
		}
		return fieldCategoryArchive;
	}

	/** The category chain named by a path below the root, as "Pods/xpodassets"; missing ones are made. */
	public Category createCategoryPath(String inPath)
	{
		ElasticCategorySearcher searcher = getCategorySearcher();
		Category category = searcher.getRootCategory();
		for (String name : inPath.split("/"))
		{
			if (name.isEmpty())
			{
				continue;
			}
			Category child = (Category) searcher.query().exact("parentid", category.getId()).exact("name", name).searchOne();
			if (child == null)
			{
				child = (Category) searcher.createNewData();
				child.setName(name);
				child.setParentCategory(category);
				searcher.saveCategory(child);
			}
			category = child;
		}
		return category;
	}

	/** Tells the event listeners, then runs /<catalog>/events/<operation>.html for the asset. */
	public void fireMediaEvent(String inOperation, User inUser, Asset inAsset)
	{
		WebEvent event = new WebEvent();
		event.setCatalogId(getCatalogId());
		event.setSearchType("asset");
		event.setOperation(inOperation);
		event.setUser(inUser);
		event.setSource(inAsset);
		event.setSourcePath(inAsset.getSourcePath());
		event.setProperty("assetid", inAsset.getId());
		((EventManager) getModuleManager().getBean("eventManager")).fireEvent(event);

		WebPageRequest req = createEventRequest(inOperation, inUser);
		req.setRequestParameter("assetid", inAsset.getId());
		req.putPageValue("asset", inAsset);
		getPathEventManager().runPathEvent(req.getPath(), req);
	}

	/** Runs /<catalog>/events/<name>.html for the whole catalog. */
	public void fireSharedMediaEvent(String inName)
	{
		WebPageRequest req = createEventRequest(inName, null);
		getPathEventManager().runPathEvent(req.getPath(), req);
	}

	protected WebPageRequest createEventRequest(String inName, User inUser)
	{
		WebPageRequest req = getPathEventManager().getRequestUtils().createPageRequest("/" + getCatalogId() + "/events/" + inName + ".html", inUser);
		req.setRequestParameter("catalogid", getCatalogId());
		req.putPageValue("mediaarchive", this);
		return req;
	}

	protected PathEventManager getPathEventManager()
	{
		return (PathEventManager) getBean("pathEventManager");
	}

	public void clearCaches()
	{
		getCacheManager().clearAll();
	}

	public void clearAll()
	{
		clearCaches();
		getPageManager().clearCache();
		getPropertyDetailsArchive().clearCache();
	}
}
