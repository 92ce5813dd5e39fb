// Stand-in for the host framework's event: what happened (operation), to which record type, by whom,
// in which catalog, with named values.
package org.openedit.event;

import java.util.Map;

import org.openedit.data.BaseData;
import org.openedit.users.User;

public class WebEvent extends BaseData
{
	protected String fieldCatalogId;
	protected String fieldSearchType;
	protected String fieldOperation;
	protected Object fieldSource;
	protected User fieldUser;

	public String getCatalogId()
	{
		return fieldCatalogId;
	}

	public void setCatalogId(String inCatalogId)
	{
		fieldCatalogId = inCatalogId;
	}

	public String getSearchType()
	{
		return fieldSearchType;
	}

	public void setSearchType(String inSearchType)
	{
		fieldSearchType = inSearchType;
	}

	public String getOperation()
	{
		return fieldOperation;
	}

	public void setOperation(String inOperation)
	{
		fieldOperation = inOperation;
	}

	public Object getSource()
	{
		return fieldSource;
	}

	public void setSource(Object inSource)
	{
		fieldSource = inSource;
	}

	public User getUser()
	{
		return fieldUser;
	}

	public void setUser(User inUser)
	{
		fieldUser = inUser;
	}

	public Map getMap()
	{
		return getProperties();
	}
}
