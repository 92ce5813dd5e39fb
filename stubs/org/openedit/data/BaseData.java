// Stand-in for the host framework's plain record: an id field and a map of named values. get() gives
// every value as text (dates in the storage format, lists joined by " | ").
package org.openedit.data;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.openedit.MultiValued;
import org.openedit.util.DateStorageUtil;

public class BaseData implements MultiValued, SaveableData
{
	protected String fieldId;
	protected Map fieldProperties;

	public String getId()
	{
		return fieldId;
	}

	public void setId(String inId)
	{
		fieldId = inId;
	}

	public String getName()
	{
		return get("name");
	}

	public void setName(String inName)
	{
		setValue("name", inName);
	}

	public String getSourcePath()
	{
		return get("sourcepath");
	}

	public void setSourcePath(String inSourcePath)
	{
		setValue("sourcepath", inSourcePath);
	}

	public String get(String inKey)
	{
		return toText(getValue(inKey));
	}

	public static String toText(Object inValue)
	{
		if (inValue == null)
		{
			return null;
		}
		if (inValue instanceof Date)
		{
			return DateStorageUtil.getStorageUtil().formatForStorage((Date) inValue);
		}
		if (inValue instanceof Collection)
		{
			StringBuffer out = new StringBuffer();
			for (Iterator iterator = ((Collection) inValue).iterator(); iterator.hasNext();)
			{
				out.append(iterator.next());
				if (iterator.hasNext())
				{
					out.append(" | ");
				}
			}
			return out.toString();
		}
		if (inValue instanceof Object[])
		{
			return toText(java.util.Arrays.asList((Object[]) inValue));
		}
		return String.valueOf(inValue);
	}

	public Object getValue(String inKey)
	{
		if ("id".equals(inKey))
		{
			return getId();
		}
		return getProperties().get(inKey);
	}

	public void setValue(String inKey, Object inValue)
	{
		if ("id".equals(inKey))
		{
			fieldId = inValue == null ? null : String.valueOf(inValue);
			return;
		}
		if (inValue == null)
		{
			getProperties().remove(inKey);
		}
		else
		{
			getProperties().put(inKey, inValue);
		}
	}

	public void setProperty(String inKey, String inValue)
	{
		setValue(inKey, inValue);
	}

	public Map getProperties()
	{
		if (fieldProperties == null)
		{
			fieldProperties = new LinkedHashMap();
		}
		return fieldProperties;
	}

	public void setProperties(Map inProperties)
	{
		for (Iterator iterator = inProperties.entrySet().iterator(); iterator.hasNext();)
		{
			Map.Entry entry = (Map.Entry) iterator.next();
			setValue(String.valueOf(entry.getKey()), entry.getValue());
		}
	}

	public boolean getBoolean(String inKey)
	{
		return Boolean.parseBoolean(get(inKey));
	}

	public int getInt(String inKey)
	{
		Double value = getDouble(inKey);
		return value == null ? 0 : value.intValue();
	}

	public long getLong(String inKey)
	{
		Double value = getDouble(inKey);
		return value == null ? 0 : value.longValue();
	}

	public Double getDouble(String inKey)
	{
		String value = get(inKey);
		if (value == null || value.trim().isEmpty())
		{
			return null;
		}
		return Double.valueOf(value.trim());
	}

	public Date getDate(String inKey)
	{
		return toDate(getValue(inKey));
	}

	/** A date kept as a Date or as text in the storage format. */
	public static Date toDate(Object inValue)
	{
		if (inValue instanceof Date)
		{
			return (Date) inValue;
		}
		return DateStorageUtil.getStorageUtil().parseFromStorage(toText(inValue));
	}

	public Collection<String> getValues(String inKey)
	{
		List<String> values = new ArrayList<String>();
		Object value = getValue(inKey);
		if (value instanceof Collection)
		{
			for (Object one : (Collection) value)
			{
				values.add(String.valueOf(one));
			}
		}
		else if (value instanceof Object[])
		{
			for (Object one : (Object[]) value)
			{
				values.add(String.valueOf(one));
			}
		}
		else if (value != null && !String.valueOf(value).isEmpty())
		{
			for (String one : VALUEDELMITER.split(String.valueOf(value)))
			{
				values.add(one);
			}
		}
		return values;
	}

	public String toString()
	{
		String name = getName();
		return name != null ? name : String.valueOf(getId());
	}
}
