// Stand-in for the host framework's page permission: a named filter that a request must pass.
package org.openedit.page;

import org.openedit.WebPageRequest;
import org.openedit.util.strainer.Filter;

public class Permission
{
	protected String fieldName;
	protected String fieldPath;
	protected Filter fieldRootFilter;

	public String getName()
	{
		return fieldName;
	}

	public void setName(String inName)
	{
		fieldName = inName;
	}

	public String getPath()
	{
		return fieldPath;
	}

	public void setPath(String inPath)
	{
		fieldPath = inPath;
	}

	public Filter getRootFilter()
	{
		return fieldRootFilter;
	}

	public void setRootFilter(Filter inFilter)
	{
		fieldRootFilter = inFilter;
	}

	public boolean passes(WebPageRequest inReq)
	{
		try
		{
			return getRootFilter() == null || getRootFilter().passes(inReq);
		}
		catch (Exception ex)
		{
			throw new org.openedit.OpenEditException(ex);
		}
	}
}
