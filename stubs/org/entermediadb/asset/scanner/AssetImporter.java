// Stand-in for the host framework's asset importer: makes the asset of a file stored under the
// catalog's originals folder (source path = the file's folder there, primary file = its name) and
// saves assets.
package org.entermediadb.asset.scanner;

import java.util.Date;

import org.entermediadb.asset.Asset;
import org.entermediadb.asset.MediaArchive;
import org.openedit.page.Page;
import org.openedit.users.User;
import org.openedit.util.DateStorageUtil;

public class AssetImporter
{
	protected AssetUtilities fieldAssetUtilities = new AssetUtilities();

	public AssetUtilities getAssetUtilities()
	{
		return fieldAssetUtilities;
	}

	public Asset createAssetFromPage(MediaArchive inArchive, boolean inFolder, User inUser, Page inPage, String inId)
	{
		String originals = "/WEB-INF/data/" + inArchive.getCatalogId() + "/originals/";
		String folder = inPage.getParentPath();
		String sourcepath = folder.startsWith(originals) ? folder.substring(originals.length()) : folder.substring(1);
		Asset asset = inId == null ? inArchive.getAssetBySourcePath(sourcepath) : null;
		if (asset == null)
		{
			asset = inArchive.createAsset(inId, sourcepath);
		}
		asset.setFolder(inFolder);
		asset.setPrimaryFile(inPage.getName());
		asset.setName(inPage.getName());
		asset.setValue("owner", inUser == null ? null : inUser.getId());
		asset.setValue("assetaddeddate", DateStorageUtil.getStorageUtil().formatForStorage(new Date()));
		MetaDataReader reader = (MetaDataReader) inArchive.getModuleManager().getBean("metaDataReader");
		reader.populateAsset(inArchive, inPage.getContentItem(), asset);
		return asset;
	}

	public void saveAsset(MediaArchive inArchive, User inUser, Asset inAsset)
	{
		inArchive.saveAsset(inAsset, inUser);
	}
}
