// Stand-in for the host framework's field definition of a record type: its id and data type ("date",
// "double" or text), by which a value given as text is stored.
package org.openedit.data;

import org.openedit.util.DateStorageUtil;

public class PropertyDetail
{
	protected String fieldId;
	protected String fieldDataType;

	public PropertyDetail(String inId, String inDataType)
	{
		fieldId = inId;
		fieldDataType = inDataType;
	}

	/** The value of a text in this field's type. */
	public Object toValue(String inText)
	{
		if ("date".equals(fieldDataType))
		{
			return DateStorageUtil.getStorageUtil().parseFromStorage(inText);
		}
		if ("double".equals(fieldDataType))
		{
			return Double.valueOf(inText);
		}
		return inText;
	}

	public String getId()
	{
		return fieldId;
	}
}
