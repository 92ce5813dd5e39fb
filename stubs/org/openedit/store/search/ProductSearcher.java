// Stand-in for the host framework's product searcher: products kept in memory.
package org.openedit.store.search;

import org.openedit.data.BaseSearcher;
import org.openedit.store.Product;

public class ProductSearcher extends BaseSearcher
{
	public ProductSearcher()
	{
		setDataClass(Product.class);
	}
}
