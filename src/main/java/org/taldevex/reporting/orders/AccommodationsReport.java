package org.taldevex.reporting.orders;

import org.openedit.Data;

/**
 * Orders grouped by the accommodation booked; orders without one are left out.
 */
public class AccommodationsReport extends BaseOrderReport
{
	@Override
	protected String getGroupLabel(Data inOrder)
	{
		return inOrder.get("accommodation");
	}
}
