// Stand-in for the host framework's record interface: a record with an id, a name, a source path and
// named values.
package org.openedit;

import java.util.Map;

public interface Data
{
	String getId();
	void setId(String inId);
	String getName();
	void setName(String inName);
	String get(String inKey);
	Object getValue(String inKey);
	void setValue(String inKey, Object inValue);
	void setProperty(String inKey, String inValue);
	String getSourcePath();
	void setSourcePath(String inSourcePath);
	Map getProperties();
	void setProperties(Map inProperties);
}
