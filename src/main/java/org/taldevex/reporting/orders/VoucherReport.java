package org.taldevex.reporting.orders;

import org.openedit.Data;

/**
 * Orders grouped by the voucher code used; orders without one are left out.
 */
public class VoucherReport extends BaseOrderReport
{
	@Override
	protected String getGroupLabel(Data inOrder)
	{
		return inOrder.get("couponcode");
	}
}
