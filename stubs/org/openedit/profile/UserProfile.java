// Stand-in for the host framework's user profile: a record kept with the id of its user, holding that
// user's settings and permissions.
package org.openedit.profile;

import org.openedit.data.BaseData;
import org.openedit.users.User;

public class UserProfile extends BaseData
{
	protected User fieldUser;

	public User getUser()
	{
		return fieldUser;
	}

	public void setUser(User inUser)
	{
		fieldUser = inUser;
	}

	public boolean hasPermission(String inPermission)
	{
		return getValues("permissions").contains(inPermission) || (getUser() != null && getUser().hasPermission(inPermission));
	}
}
