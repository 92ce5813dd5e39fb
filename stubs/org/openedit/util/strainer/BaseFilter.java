// Stand-in for the host framework's base filter: keeps the named properties of a filter (its value
// among them) and copies itself with them.
package org.openedit.util.strainer;

import java.util.LinkedHashMap;
import java.util.Map;

import org.openedit.OpenEditException;

public abstract class BaseFilter implements Filter, Cloneable
{
	protected Map<String, String> fieldProperties = new LinkedHashMap<String, String>();

	public BaseFilter()
	{
	}

	public String get(String inName)
	{
		return fieldProperties.get(inName);
	}

	public void setProperty(String inName, String inValue)
	{
		fieldProperties.put(inName, inValue);
	}

	public void setValue(String inValue)
	{
		setProperty("value", inValue);
	}

	public Filter copy(FilterReader inReader, String inName)
	{
		try
		{
			BaseFilter copy = (BaseFilter) clone();
			copy.fieldProperties = new LinkedHashMap<String, String>(fieldProperties);
			return copy;
		}
		catch (CloneNotSupportedException ex)
		{
			throw new OpenEditException(ex);
		}
	}
}
