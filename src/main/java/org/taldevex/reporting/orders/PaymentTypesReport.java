package org.taldevex.reporting.orders;

import org.openedit.Data;

/**
 * Orders grouped by how they were paid.
 */
public class PaymentTypesReport extends BaseOrderReport
{
	@Override
	protected String getGroupLabel(Data inOrder)
	{
		return inOrder.get("paymenttype");
	}
}
