// Stand-in for the host framework's list of field definitions of one record type.
package org.openedit.data;

import java.util.ArrayList;

public class PropertyDetails extends ArrayList<PropertyDetail>
{
	public PropertyDetail getDetail(String inId)
	{
		for (PropertyDetail detail : this)
		{
			if (detail.getId().equals(inId))
			{
				return detail;
			}
		}
		return null;
	}
}
