// Stand-in for the host framework's page: a file or folder of the web root with its settings. A page
// is shown by rendering its text with Velocity, the request's page values in the context; a page
// shown inside a request for another page first runs its own path actions on a copy of it.
package org.openedit.page;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.openedit.BaseWebPageRequest;
import org.openedit.OpenEditException;
import org.openedit.WebPageRequest;
import org.openedit.generators.Output;
import org.openedit.page.manage.PageManager;
import org.openedit.repository.ContentItem;
import org.openedit.servlet.OpenEditEngine;
import org.openedit.util.PathUtilities;

public class Page
{
	protected static VelocityEngine sEngine;
	protected String fieldPath;
	protected PageManager fieldPageManager;
	protected ContentItem fieldContentItem;

	public Page(String inPath, PageManager inPageManager)
	{
		fieldPath = inPath;
		fieldPageManager = inPageManager;
		fieldContentItem = inPageManager.getRepository().get(inPath);
	}

	public String getPath()
	{
		return fieldPath;
	}

	public String getName()
	{
		return PathUtilities.extractFileName(fieldPath.endsWith("/") ? fieldPath.substring(0, fieldPath.length() - 1) : fieldPath);
	}

	public String getPageName()
	{
		return PathUtilities.extractPageName(getName());
	}

	public String getParentPath()
	{
		String path = fieldPath.endsWith("/") ? fieldPath.substring(0, fieldPath.length() - 1) : fieldPath;
		return path.substring(0, Math.max(path.lastIndexOf('/'), 0));
	}

	public ContentItem getContentItem()
	{
		return fieldContentItem;
	}

	public boolean exists()
	{
		return fieldContentItem.exists();
	}

	public boolean isFolder()
	{
		return fieldContentItem.isFolder();
	}

	public long length()
	{
		return fieldContentItem.getLength();
	}

	public String getCharacterEncoding()
	{
		return "UTF-8";
	}

	public InputStream getInputStream()
	{
		return fieldContentItem.getInputStream();
	}

	public Reader getReader()
	{
		return new InputStreamReader(getInputStream(), StandardCharsets.UTF_8);
	}

	public String getContent()
	{
		try (InputStream in = getInputStream())
		{
			return IOUtils.toString(in, StandardCharsets.UTF_8);
		}
		catch (Exception ex)
		{
			throw new OpenEditException(ex);
		}
	}

	public PageSettings getPageSettings()
	{
		return fieldPageManager.getPageSettings(fieldPath);
	}

	/** A page property, from this page's settings or a folder above. */
	public String get(String inName)
	{
		PageProperty property = getPageSettings().getProperty(inName);
		return property == null ? null : property.getValue();
	}

	public Permission getPermission(String inName)
	{
		return getPageSettings().getPermission(inName, true);
	}

	public void generate(WebPageRequest inReq, Output inOut)
	{
		try
		{
			if (!getPath().equals(inReq.getPath()) && !getPageSettings().getPathActions().isEmpty())
			{
				// shown inside a request for another page (a virtual request): runs its own path actions first
				inReq = inReq.copy(this);
				((OpenEditEngine) inReq.getPageStreamer().getModuleManager().getBean("OpenEditEngine")).executePathActions(inReq);
			}
			VelocityContext context = new VelocityContext();
			if (inReq instanceof BaseWebPageRequest)
			{
				for (java.util.Map.Entry<String, Object> entry : ((BaseWebPageRequest) inReq).getPageValues().entrySet())
				{
					context.put(entry.getKey(), entry.getValue());
				}
			}
			context.put("context", inReq);
			Writer writer = inOut.getWriter();
			getEngine().evaluate(context, writer, getPath(), getContent());
			writer.flush();
		}
		catch (Exception ex)
		{
			throw new OpenEditException(ex);
		}
	}

	protected static synchronized VelocityEngine getEngine()
	{
		if (sEngine == null)
		{
			sEngine = new VelocityEngine();
			sEngine.init();
		}
		return sEngine;
	}

	public String toString()
	{
		return getPath();
	}
}
