package org.taldevex.reporting.orders;

import org.openedit.Data;

/**
 * Orders grouped by their status, so refunds are totalled apart from paid orders.
 */
public class FinancialReport extends BaseOrderReport
{
	@Override
	protected String getGroupLabel(Data inOrder)
	{
		return inOrder.get("orderstatus");
	}
}
