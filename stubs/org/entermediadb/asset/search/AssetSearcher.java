// Stand-in for the host framework's asset searcher: the in-memory searcher of a catalog's assets.
package org.entermediadb.asset.search;

import org.entermediadb.asset.Asset;
import org.openedit.data.BaseSearcher;

public class AssetSearcher extends BaseSearcher
{
	public AssetSearcher()
	{
		setDataClass(Asset.class);
	}
}
