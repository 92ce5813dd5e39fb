// Stand-in for the host framework's user: a record whose user name is its id, with a password, an
// enabled flag and the groups it is in.
package org.openedit.users;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.openedit.data.BaseData;

public class User extends BaseData
{
	protected List<Group> fieldGroups = new ArrayList<Group>();
	protected String fieldPassword;
	protected boolean fieldEnabled = true;

	/** The stored name, else the display name. */
	public String getName()
	{
		String name = super.getName();
		return name != null ? name : toString();
	}

	public String getUserName()
	{
		return getId();
	}

	public String getEmail()
	{
		return get("email");
	}

	public void setEmail(String inEmail)
	{
		setValue("email", inEmail);
	}

	public String getFirstName()
	{
		return get("firstName");
	}

	public void setFirstName(String inName)
	{
		setValue("firstName", inName);
	}

	public String getLastName()
	{
		return get("lastName");
	}

	public String getPassword()
	{
		return fieldPassword;
	}

	public void setPassword(String inPassword)
	{
		fieldPassword = inPassword;
	}

	public boolean isEnabled()
	{
		return fieldEnabled;
	}

	public void setEnabled(boolean inEnabled)
	{
		fieldEnabled = inEnabled;
	}

	public Collection<Group> getGroups()
	{
		return fieldGroups;
	}

	public void addGroup(Group inGroup)
	{
		if (!isInGroup(inGroup))
		{
			fieldGroups.add(inGroup);
		}
	}

	public boolean isInGroup(Group inGroup)
	{
		return inGroup != null && isInGroup(inGroup.getId());
	}

	public boolean isInGroup(String inGroupId)
	{
		for (Group group : fieldGroups)
		{
			if (group.getId().equals(inGroupId))
			{
				return true;
			}
		}
		return false;
	}

	public boolean hasPermission(String inPermission)
	{
		for (Group group : fieldGroups)
		{
			if (group.getValues("permissions").contains(inPermission))
			{
				return true;
			}
		}
		return false;
	}

	public String toString()
	{
		String first = getFirstName();
		String last = getLastName();
		if (first == null && last == null)
		{
			return getUserName();
		}
		return ((first == null ? "" : first) + " " + (last == null ? "" : last)).trim();
	}
}
