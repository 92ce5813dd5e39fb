package org.taldevex.reporting.orders;

import org.openedit.Data;

/**
 * Orders grouped by their revenue type.
 */
public class RevenueTypesReport extends BaseOrderReport
{
	@Override
	protected String getGroupLabel(Data inOrder)
	{
		return inOrder.get("revenuetype");
	}
}
