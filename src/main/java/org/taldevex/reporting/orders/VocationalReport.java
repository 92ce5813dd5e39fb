package org.taldevex.reporting.orders;

import org.openedit.Data;

/**
 * Orders grouped by their vocational flag.
 */
public class VocationalReport extends BaseOrderReport
{
	@Override
	protected String getGroupLabel(Data inOrder)
	{
		return inOrder.get("vocational");
	}
}
