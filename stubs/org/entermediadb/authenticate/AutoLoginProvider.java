// Stand-in for the host framework's automatic sign-in hook: logs a request's user in without a form.
package org.entermediadb.authenticate;

import org.openedit.WebPageRequest;

public interface AutoLoginProvider
{
	/** The user the request proves to be, or null. */
	AutoLoginResult autoLogin(WebPageRequest inReq);
}
