// Stand-in for the host framework's field definition of a record type.
package org.openedit.data;

public class PropertyDetail
{
	protected String fieldId;

	public PropertyDetail(String inId)
	{
		fieldId = inId;
	}

	public String getId()
	{
		return fieldId;
	}
}
