// Stand-in for the host framework's request of one page: parameters, page values, session, user,
// page, redirects and the output.
package org.openedit;

import java.io.OutputStream;
import java.io.Writer;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.openedit.page.Page;
import org.openedit.profile.UserProfile;
import org.openedit.servlet.PageStreamer;
import org.openedit.users.User;

public interface WebPageRequest
{
	String getRequestParameter(String inName);
	String[] getRequestParameters(String inName);
	void setRequestParameter(String inName, String inValue);
	void setRequestParameter(String inName, String[] inValues);
	List getRequestParamsAsList();
	Map getParameterMap();
	Map getJsonRequest();
	String findValue(String inName);

	Object getPageValue(String inName);
	void putPageValue(String inName, Object inValue);
	void putProtectedPageValue(String inName, Object inValue);
	void removePageValue(String inName);

	HttpSession getSession();
	Object getSessionValue(String inName);
	void putSessionValue(String inName, Object inValue);
	void removeSessionValue(String inName);
	HttpServletRequest getRequest();

	User getUser();
	void setUser(User inUser);
	String getUserName();
	UserProfile getUserProfile();
	void setUserProfile(UserProfile inProfile);

	Page getPage();
	String getPath();
	String getReferringPage();
	WebPageRequest copy(Page inPage);
	PageStreamer getPageStreamer();

	void redirect(String inUrl);
	void forward(String inPath);
	void setHasForwarded(boolean inForwarded);
	void setCancelActions(boolean inCancel);

	Writer getWriter();
	void setWriter(Writer inWriter);
	OutputStream getOutputStream();
}
