// Stand-in for the host framework's search term: one field, an operation and its values.
package org.openedit.hittracker;

public class Term
{
	protected String fieldDetailId;
	protected String fieldOperation;
	protected Object[] fieldValues;

	public Term(String inDetailId, String inOperation, Object... inValues)
	{
		fieldDetailId = inDetailId;
		fieldOperation = inOperation;
		fieldValues = inValues;
	}

	public String getDetailId()
	{
		return fieldDetailId;
	}

	public String getOperation()
	{
		return fieldOperation;
	}

	public Object[] getValues()
	{
		return fieldValues;
	}

	public String getValue()
	{
		return fieldValues.length == 0 || fieldValues[0] == null ? null : String.valueOf(fieldValues[0]);
	}
}
