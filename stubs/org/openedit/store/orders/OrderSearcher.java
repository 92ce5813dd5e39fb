// Stand-in for the host framework's order searcher: orders kept in memory.
package org.openedit.store.orders;

import org.openedit.data.BaseSearcher;

public class OrderSearcher extends BaseSearcher
{
	public OrderSearcher()
	{
		setDataClass(Order.class);
	}
}
