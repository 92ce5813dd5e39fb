package org.taldevex.reporting.orders;

import org.openedit.Data;

/**
 * Orders grouped by the customer who placed them.
 */
public class ParticipantsReport extends BaseOrderReport
{
	@Override
	protected String getGroupLabel(Data inOrder)
	{
		return inOrder.get("customer");
	}
}
