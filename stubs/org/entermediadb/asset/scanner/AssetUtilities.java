// Stand-in for the host framework's asset helpers: the source path of an uploaded file, from the
// catalog setting "catalogassetupload" (default "receivedfiles/${guid}") with ${filename},
// ${extension}, ${guid}, ${userid}, ${formatteddate} and ${formattedmonth} filled in.
package org.entermediadb.asset.scanner;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.entermediadb.asset.MediaArchive;
import org.openedit.WebPageRequest;
import org.openedit.util.DateStorageUtil;
import org.openedit.util.PathUtilities;

public class AssetUtilities
{
	public String createSourcePath(WebPageRequest inReq, MediaArchive inArchive, String inFileName)
	{
		String template = inArchive.getCatalogSettingValue("catalogassetupload");
		if (template == null || template.isEmpty())
		{
			template = "receivedfiles/${guid}";
		}
		Map<String, String> values = new HashMap<String, String>();
		values.put("filename", inFileName);
		values.put("extension", PathUtilities.extractPageType(inFileName));
		values.put("guid", UUID.randomUUID().toString());
		values.put("userid", inReq.getUserName());
		values.put("formatteddate", DateStorageUtil.getStorageUtil().formatDateObj(new Date(), "yyyyMM"));
		values.put("formattedmonth", DateStorageUtil.getStorageUtil().formatDateObj(new Date(), "yyyy/MM"));
		return inArchive.getSearcherManager().getValue(inArchive.getCatalogId(), template, values);
	}
}
