package org.taldevex.reporting.orders;

import org.openedit.Data;

/**
 * Orders from outside the store's home country (catalog setting "homecountry"), grouped by country.
 * With no home country set, every order with a country is listed.
 */
public class InternationalParticipantsReport extends BaseOrderReport
{
	@Override
	protected String getGroupLabel(Data inOrder)
	{
		String country = inOrder.get("country");
		String home = getMediaArchive() == null ? null : getMediaArchive().getCatalogSettingValue("homecountry");
		if (country == null || country.equalsIgnoreCase(home))
		{
			return null;
		}
		return country;
	}
}
