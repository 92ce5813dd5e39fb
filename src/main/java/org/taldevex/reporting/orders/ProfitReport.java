package org.taldevex.reporting.orders;

import org.openedit.Data;

/**
 * All orders in one group, whose profit is the paid total less the cost.
 */
public class ProfitReport extends BaseOrderReport
{
	@Override
	protected String getGroupLabel(Data inOrder)
	{
		return "profit";
	}
}
