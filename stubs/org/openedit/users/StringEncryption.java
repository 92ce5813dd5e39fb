// Stand-in for the host framework's key maker: a user's sign-in key is "<userid>md5<hash of the user
// id and password>", checked again by the stand-in's auto-login provider.
package org.openedit.users;

import org.apache.commons.codec.digest.DigestUtils;

public class StringEncryption
{
	public String getEnterMediaKey(User inUser)
	{
		return inUser.getUserName() + "md5" + DigestUtils.md5Hex(inUser.getUserName() + ":" + inUser.getPassword());
	}
}
