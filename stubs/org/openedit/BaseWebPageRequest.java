// Stand-in for the host framework's request of one page, over a servlet mock request and session.
// findValue looks at the parameters, then the page values, then the page's properties.
package org.openedit;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.json.simple.parser.JSONParser;
import org.openedit.page.Page;
import org.openedit.profile.UserProfile;
import org.openedit.servlet.PageStreamer;
import org.openedit.users.User;
import org.springframework.mock.web.MockHttpServletRequest;

public class BaseWebPageRequest implements WebPageRequest
{
	protected MockHttpServletRequest fieldRequest;
	protected Map<String, Object> fieldPageValues = new HashMap<String, Object>();
	protected Page fieldPage;
	protected PageStreamer fieldPageStreamer;
	protected String fieldRedirectPath;
	protected String fieldForwardPath;
	protected boolean fieldCancelActions;
	protected Writer fieldWriter = new StringWriter();
	protected ByteArrayOutputStream fieldOutputStream = new ByteArrayOutputStream();

	public BaseWebPageRequest(MockHttpServletRequest inRequest)
	{
		fieldRequest = inRequest;
	}

	public String getRequestParameter(String inName)
	{
		return fieldRequest.getParameter(inName);
	}

	public String[] getRequestParameters(String inName)
	{
		return fieldRequest.getParameterValues(inName);
	}

	public void setRequestParameter(String inName, String inValue)
	{
		if (inValue == null)
		{
			fieldRequest.removeParameter(inName);
		}
		else
		{
			fieldRequest.setParameter(inName, inValue);
		}
	}

	public void setRequestParameter(String inName, String[] inValues)
	{
		fieldRequest.setParameter(inName, inValues);
	}

	public List getRequestParamsAsList()
	{
		return new ArrayList(fieldRequest.getParameterMap().keySet());
	}

	public Map getParameterMap()
	{
		Map<String, String> params = new HashMap<String, String>();
		for (Map.Entry<String, String[]> entry : fieldRequest.getParameterMap().entrySet())
		{
			params.put(entry.getKey(), entry.getValue()[0]);
		}
		return params;
	}

	/** The request body as a JSON object, or null when the body is not one. */
	public Map getJsonRequest()
	{
		try
		{
			String body = fieldRequest.getContentAsString();
			if (body == null || !body.trim().startsWith("{"))
			{
				return null;
			}
			return (Map) new JSONParser().parse(body);
		}
		catch (Exception ex)
		{
			throw new OpenEditException(ex);
		}
	}

	public String findValue(String inName)
	{
		String value = getRequestParameter(inName);
		if (value == null)
		{
			Object pagevalue = getPageValue(inName);
			if (pagevalue instanceof String)
			{
				value = (String) pagevalue;
			}
		}
		if (value == null && getPage() != null)
		{
			value = getPage().get(inName);
		}
		return value;
	}

	public Map<String, Object> getPageValues()
	{
		return fieldPageValues;
	}

	public Object getPageValue(String inName)
	{
		return fieldPageValues.get(inName);
	}

	public void putPageValue(String inName, Object inValue)
	{
		if (inValue == null)
		{
			fieldPageValues.remove(inName);
		}
		else
		{
			fieldPageValues.put(inName, inValue);
		}
	}

	public void putProtectedPageValue(String inName, Object inValue)
	{
		putPageValue(inName, inValue);
	}

	public void removePageValue(String inName)
	{
		fieldPageValues.remove(inName);
	}

	public HttpSession getSession()
	{
		return fieldRequest.getSession();
	}

	public Object getSessionValue(String inName)
	{
		return getSession().getAttribute(inName);
	}

	public void putSessionValue(String inName, Object inValue)
	{
		getSession().setAttribute(inName, inValue);
	}

	public void removeSessionValue(String inName)
	{
		getSession().removeAttribute(inName);
	}

	public HttpServletRequest getRequest()
	{
		return fieldRequest;
	}

	public User getUser()
	{
		return (User) getPageValue("user");
	}

	public void setUser(User inUser)
	{
		putPageValue("user", inUser);
	}

	public String getUserName()
	{
		return getUser() == null ? null : getUser().getUserName();
	}

	public UserProfile getUserProfile()
	{
		return (UserProfile) getPageValue("userprofile");
	}

	public void setUserProfile(UserProfile inProfile)
	{
		putPageValue("userprofile", inProfile);
	}

	public Page getPage()
	{
		return fieldPage;
	}

	public void setPage(Page inPage)
	{
		fieldPage = inPage;
		putPageValue("page", inPage);
	}

	public String getPath()
	{
		return getPage() == null ? null : getPage().getPath();
	}

	public String getReferringPage()
	{
		return fieldRequest.getHeader("Referer");
	}

	/** A request for another page that shares this one's parameters, session, user and page values. */
	public WebPageRequest copy(Page inPage)
	{
		BaseWebPageRequest copy = new BaseWebPageRequest(fieldRequest);
		copy.getPageValues().putAll(getPageValues());
		copy.setPage(inPage);
		copy.setPageStreamer(getPageStreamer());
		return copy;
	}

	public PageStreamer getPageStreamer()
	{
		return fieldPageStreamer;
	}

	public void setPageStreamer(PageStreamer inStreamer)
	{
		fieldPageStreamer = inStreamer;
	}

	/**
	 * This stub only records the path, unlike the host framework's request, which sends the
	 * redirect to the browser through the servlet response.
	 */
	public void redirect(String inUrl)
	{
		fieldRedirectPath = inUrl;
	}

	public String getRedirectPath()
	{
		return fieldRedirectPath;
	}

	public void forward(String inPath)
	{
		fieldForwardPath = inPath;
	}

	public String getForwardPath()
	{
		return fieldForwardPath;
	}

	/**
	 * This stub's empty body keeps no record that the request was forwarded, unlike the host
	 * framework's request, which stores that flag.
	 */
	public void setHasForwarded(boolean inForwarded)
	{
	}

	public void setCancelActions(boolean inCancel)
	{
		fieldCancelActions = inCancel;
	}

	public boolean isCancelActions()
	{
		return fieldCancelActions;
	}

	public Writer getWriter()
	{
		return fieldWriter;
	}

	public void setWriter(Writer inWriter)
	{
		fieldWriter = inWriter;
	}

	public OutputStream getOutputStream()
	{
		return fieldOutputStream;
	}

	public String getOutput()
	{
		return fieldOutputStream.toString() + fieldWriter.toString();
	}
}
