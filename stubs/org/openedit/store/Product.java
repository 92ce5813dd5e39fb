// Stand-in for the host framework's store product: a record whose prices are its "retailprice" and
// "yourprice" values (the price paid falls back to the retail price).
package org.openedit.store;

import org.openedit.data.BaseData;
import org.openedit.money.Money;

public class Product extends BaseData
{
	public Money getRetailPrice()
	{
		String price = get("retailprice");
		return price == null ? null : new Money(price);
	}

	public Money getYourPrice()
	{
		String price = get("yourprice");
		return price == null ? getRetailPrice() : new Money(price);
	}
}
