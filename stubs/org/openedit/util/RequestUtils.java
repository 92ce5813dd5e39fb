// Stand-in for the host framework's request maker: requests for a path as a user, outside any
// browser, with "url_util", a writer to render into and the path's query string as parameters.
package org.openedit.util;

import java.nio.charset.StandardCharsets;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.openedit.BaseWebPageRequest;
import org.openedit.ModuleManager;
import org.openedit.WebPageRequest;
import org.openedit.page.manage.PageManager;
import org.openedit.profile.UserProfile;
import org.openedit.servlet.OpenEditEngine;
import org.openedit.servlet.WebServer;
import org.openedit.users.User;
import org.springframework.mock.web.MockHttpServletRequest;

public class RequestUtils
{
	protected PageManager fieldPageManager;
	protected ModuleManager fieldModuleManager;

	public void setPageManager(PageManager inPageManager)
	{
		fieldPageManager = inPageManager;
	}

	public void setModuleManager(ModuleManager inModuleManager)
	{
		fieldModuleManager = inModuleManager;
	}

	public WebServer getWebServer()
	{
		return new WebServer((OpenEditEngine) fieldModuleManager.getBean("OpenEditEngine"));
	}

	public BaseWebPageRequest createPageRequest(String inPath, User inUser)
	{
		MockHttpServletRequest servlet = new MockHttpServletRequest("GET", inPath);
		if (inPath.contains("?"))
		{
			for (NameValuePair pair : URLEncodedUtils.parse(inPath.substring(inPath.indexOf('?') + 1), StandardCharsets.UTF_8))
			{
				servlet.addParameter(pair.getName(), pair.getValue());
			}
		}
		return createPageRequest(servlet, inPath, inUser);
	}

	/** A request for the path, on the given servlet request, as the user. */
	public BaseWebPageRequest createPageRequest(MockHttpServletRequest inServlet, String inPath, User inUser)
	{
		BaseWebPageRequest req = new BaseWebPageRequest(inServlet);
		req.setPage(fieldPageManager.getPage(inPath));
		req.setUser(inUser);
		req.putPageValue("url_util", new URLUtilities());
		getWebServer().getOpenEditEngine().createPageStreamer(req.getPage(), req);
		return req;
	}

	public WebPageRequest createVirtualPageRequest(String inPath, User inUser, UserProfile inProfile)
	{
		BaseWebPageRequest req = createPageRequest(inPath, inUser);
		req.setUserProfile(inProfile);
		return req;
	}
}
