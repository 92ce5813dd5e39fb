package org.taldevex.reporting.orders;

import java.util.Iterator;

import org.openedit.Data;
import org.openedit.money.Money;
import org.taldevex.reporting.BaseReportGroup;

/**
 * The orders of one report group with their money: "total" of the paid orders' totalprice,
 * "refunds" of the refunded ones, "cost", and "profit" as the paid total less the cost.
 */
public class OrderGroup extends BaseReportGroup
{
	public static boolean isRefunded(Data inOrder)
	{
		return "refunded".equals(inOrder.get("orderstatus"));
	}

	public void addTotals()
	{
		Iterator<Data> itr = getHitTracker().iterator();
		while (itr.hasNext())
		{
			Data order = itr.next();
			Money price = getMoney(order.get("totalprice"));
			Money cost = getMoney(order.get("cost"));
			if (isRefunded(order))
			{
				addMoney("refunds", price);
			}
			else
			{
				addMoney("total", price);
				addMoney("profit", price);
			}
			addMoney("cost", cost);
			addMoney("profit", new Money(-cost.doubleValue()));
		}
	}
}
