// Stand-in for the host framework's store of a catalog: its products are the "product" records.
package org.openedit.store;

import org.openedit.CatalogEnabled;
import org.openedit.data.SearcherManager;

public class Store implements CatalogEnabled
{
	protected String fieldCatalogId;
	protected SearcherManager fieldSearcherManager;

	public String getCatalogId()
	{
		return fieldCatalogId;
	}

	public void setCatalogId(String inCatalogId)
	{
		fieldCatalogId = inCatalogId;
	}

	public void setSearcherManager(SearcherManager inSearcherManager)
	{
		fieldSearcherManager = inSearcherManager;
	}

	public Product getProduct(String inId)
	{
		return (Product) fieldSearcherManager.getSearcher(getCatalogId(), "product").searchById(inId);
	}
}
