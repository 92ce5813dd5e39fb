// Stand-in for the host framework's asset category searcher: the in-memory searcher of a catalog's
// asset categories, with the root category "index" and a sort used when a query names none.
package org.entermediadb.elasticsearch.categories;

import org.entermediadb.asset.Category;
import org.openedit.Data;
import org.openedit.data.BaseSearcher;
import org.openedit.hittracker.HitTracker;
import org.openedit.hittracker.SearchQuery;

public class ElasticCategorySearcher extends BaseSearcher
{
	protected String fieldSort;

	public ElasticCategorySearcher()
	{
		setDataClass(Category.class);
	}

	public void setSort(String inSort)
	{
		fieldSort = inSort;
	}

	public Data createNewData()
	{
		Category category = (Category) super.createNewData();
		category.setCategorySearcher(this);
		return category;
	}

	public HitTracker search(SearchQuery inQuery)
	{
		if (inQuery.getSorts().isEmpty() && fieldSort != null)
		{
			inQuery.addSortBy(fieldSort);
		}
		return super.search(inQuery);
	}

	/** The category "index" above all others, made the first time it is asked for. */
	public synchronized Category getRootCategory()
	{
		Category root = (Category) searchById("index");
		if (root == null)
		{
			root = (Category) createNewData();
			root.setId("index");
			root.setName(getCatalogId());
			saveCategory(root);
		}
		return root;
	}

	public void saveCategory(Category inCategory)
	{
		saveData(inCategory, null);
	}
}
