// Stand-in for the host framework's asset category: a record of the "category" searcher that names
// its parent in "parentid"; its children are the categories whose parentid is its id, in the
// searcher's sort order.
package org.entermediadb.asset;

import java.util.ArrayList;
import java.util.List;

import org.openedit.data.BaseData;
import org.openedit.data.Searcher;

public class Category extends BaseData
{
	protected Searcher fieldCategorySearcher;

	public void setCategorySearcher(Searcher inSearcher)
	{
		fieldCategorySearcher = inSearcher;
	}

	public void setParentCategory(Category inParent)
	{
		setValue("parentid", inParent == null ? null : inParent.getId());
	}

	public List getChildren()
	{
		if (fieldCategorySearcher == null || getId() == null)
		{
			return new ArrayList();
		}
		return fieldCategorySearcher.query().exact("parentid", getId()).search();
	}

	public boolean hasChildren()
	{
		return !getChildren().isEmpty();
	}
}
