// Stand-in for the host framework's category archive of a media archive: makes category chains by
// path and saves the categories.
package org.entermediadb.asset;

import org.entermediadb.elasticsearch.categories.ElasticCategorySearcher;

public class CategoryArchive
{
	protected MediaArchive fieldMediaArchive;

	public CategoryArchive(MediaArchive inMediaArchive)
	{
		fieldMediaArchive = inMediaArchive;
	}

	public Category createCategoryTree(String inPath)
	{
		return fieldMediaArchive.createCategoryPath(inPath);
	}

	public void saveAll()
	{
		ElasticCategorySearcher searcher = fieldMediaArchive.getCategorySearcher();
		searcher.saveAllData(searcher.getAllHits(), null);
	}
}
