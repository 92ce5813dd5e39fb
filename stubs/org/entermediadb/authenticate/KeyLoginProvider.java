// Stand-in for the host framework's sign-in by key: request parameter "entermedia.key" is a user's
// key as the string encryption makes it ("<user name>md5<hex hash>"); the user named before the
// last "md5" is logged in when the whole key matches that user's key.
package org.entermediadb.authenticate;

import org.openedit.ModuleManager;
import org.openedit.WebPageRequest;
import org.openedit.users.User;
import org.openedit.users.UserManager;

public class KeyLoginProvider implements AutoLoginProvider
{
	protected ModuleManager fieldModuleManager;

	public KeyLoginProvider(ModuleManager inModuleManager)
	{
		fieldModuleManager = inModuleManager;
	}

	public AutoLoginResult autoLogin(WebPageRequest inReq)
	{
		String key = inReq.getRequestParameter("entermedia.key");
		if (key == null || !key.contains("md5"))
		{
			return null;
		}
		UserManager users = (UserManager) fieldModuleManager.getBean(inReq.findValue("catalogid"), "userManager");
		User user = users.getUser(key.substring(0, key.lastIndexOf("md5")));
		if (user == null || !key.equals(users.getStringEncryption().getEnterMediaKey(user)))
		{
			return null;
		}
		return new AutoLoginResult(user);
	}
}
