// Stand-in for the host framework's store order: a record whose total is its "totalprice" value.
package org.openedit.store.orders;

import org.openedit.data.BaseData;
import org.openedit.money.Money;

public class Order extends BaseData
{
	public Money getTotalPrice()
	{
		return new Money(get("totalprice"));
	}
}
