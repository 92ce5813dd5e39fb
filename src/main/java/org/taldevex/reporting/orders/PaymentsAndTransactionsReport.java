package org.taldevex.reporting.orders;

import org.openedit.Data;

/**
 * One group per order: each payment or refund as its own row.
 */
public class PaymentsAndTransactionsReport extends BaseOrderReport
{
	@Override
	protected String getGroupLabel(Data inOrder)
	{
		return inOrder.getId();
	}
}
