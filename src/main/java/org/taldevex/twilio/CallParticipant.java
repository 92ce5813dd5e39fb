package org.taldevex.twilio;

import org.openedit.data.BaseData;
import org.openedit.users.User;

/**
 * A caller on the phone line: the call sid as id, the caller's number ("phone"), the activity the
 * call follows ("planid") and the user the number belongs to.
 */
public class CallParticipant extends BaseData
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
}
