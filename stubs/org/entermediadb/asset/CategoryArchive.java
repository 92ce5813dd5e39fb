// Stand-in for the host framework's category archive of a media archive: makes category chains by
// path; each category is saved as it is made.
package org.entermediadb.asset;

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
	}
}
