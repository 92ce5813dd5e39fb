// Stand-in for the host framework's user searcher: users kept in memory, found by id or email.
package org.openedit.users;

import org.openedit.data.BaseSearcher;

public class UserSearcher extends BaseSearcher
{
	public UserSearcher()
	{
		setDataClass(User.class);
	}

	public User getUserByEmail(String inEmail)
	{
		return (User) query().match("email", inEmail).searchOne();
	}
}
