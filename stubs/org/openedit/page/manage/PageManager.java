// Stand-in for the host framework's page manager over a web-root folder (system property "webroot",
// default target/run/webroot); reading falls back to the plug-in's shipped views in src/main/webapp.
// Page settings are kept in memory once read, so permissions set at run time hold for the process.
package org.openedit.page.manage;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.openedit.OpenEditException;
import org.openedit.page.Page;
import org.openedit.page.PageSettings;
import org.openedit.repository.Repository;
import org.openedit.util.PathUtilities;
import org.openedit.util.strainer.FilterReader;

public class PageManager
{
	protected Repository fieldRepository = new Repository(new File(System.getProperty("webroot", "target/run/webroot")), new File(System.getProperty("webapp", "src/main/webapp")));
	protected Map<String, PageSettings> fieldSettings = new HashMap<String, PageSettings>();
	protected FilterReader fieldFilterReader;

	public Repository getRepository()
	{
		return fieldRepository;
	}

	public FilterReader getFilterReader()
	{
		return fieldFilterReader;
	}

	public void setFilterReader(FilterReader inFilterReader)
	{
		fieldFilterReader = inFilterReader;
	}

	public Page getPage(String inPath)
	{
		String path = inPath;
		if (path.contains("?"))
		{
			path = path.substring(0, path.indexOf('?'));
		}
		path = path.replaceAll("/+", "/");
		if (!path.startsWith("/"))
		{
			path = "/" + path;
		}
		return new Page(path, this);
	}

	/**
	 * In this stub the flag is ignored and no pages are cached, so each call builds a fresh Page
	 * that reads the repository anew, unlike the framework's page manager, which can answer from
	 * its page cache.
	 */
	public Page getPage(String inPath, boolean inCheckCache)
	{
		return getPage(inPath);
	}

	/** Settings of a page from "<page>.xconf", or of a folder from "_site.xconf", above the folder's own. */
	public synchronized PageSettings getPageSettings(String inPath)
	{
		PageSettings settings = fieldSettings.get(inPath);
		if (settings == null)
		{
			boolean folder = getRepository().get(inPath).isFolder();
			String folderpath = folder ? (inPath.endsWith("/") ? inPath : inPath + "/") : inPath.substring(0, inPath.lastIndexOf('/') + 1);
			PageSettings parent = null;
			if (!folder)
			{
				parent = getPageSettings(folderpath);
			}
			else if (folderpath.length() > 1)
			{
				String above = folderpath.substring(0, folderpath.length() - 1);
				parent = getPageSettings(above.substring(0, above.lastIndexOf('/') + 1));
			}
			String xconf = folderpath + (folder ? "_site" : PathUtilities.extractPageName(inPath)) + ".xconf";
			settings = new PageSettings(getRepository().get(xconf), parent, this);
			fieldSettings.put(inPath, settings);
			if (folder)
			{
				fieldSettings.put(folderpath, settings);
			}
		}
		return settings;
	}

	public List<String> getChildrenPaths(String inPath)
	{
		String folder = inPath.endsWith("/") ? inPath : inPath + "/";
		List<String> paths = new ArrayList<String>();
		for (String name : getRepository().getChildrenNames(folder))
		{
			paths.add(folder + name);
		}
		return paths;
	}

	public List<String> getChildrenPaths(String inPath, boolean inIncludeFallback)
	{
		return getChildrenPaths(inPath);
	}

	public OutputStream saveToStream(Page inPage)
	{
		return inPage.getContentItem().getOutputStream();
	}

	public void putPage(Page inPage)
	{
		new File(getRepository().getRoot(), inPage.getPath()).mkdirs();
	}

	public void copyPage(Page inFrom, Page inTo)
	{
		try (InputStream in = inFrom.getInputStream(); OutputStream out = inTo.getContentItem().getOutputStream())
		{
			IOUtils.copy(in, out);
		}
		catch (Exception ex)
		{
			throw new OpenEditException(ex);
		}
	}

	public void movePage(Page inFrom, Page inTo)
	{
		try
		{
			File target = new File(getRepository().getRoot(), inTo.getPath());
			target.getParentFile().mkdirs();
			Files.move(inFrom.getContentItem().getFile().toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		catch (Exception ex)
		{
			throw new OpenEditException(ex);
		}
	}

	public void removePage(Page inPage)
	{
		FileUtils.deleteQuietly(new File(getRepository().getRoot(), inPage.getPath()));
	}

	public PageManager getPageSettingsManager()
	{
		return this;
	}

	public void saveSetting(PageSettings inSettings)
	{
		inSettings.save();
	}

	public void saveSettings(Page inPage)
	{
		inPage.getPageSettings().save();
	}

	/**
	 * Both clearCache overloads are empty in this stub, so settings kept in fieldSettings by
	 * getPageSettings are never dropped and an edited .xconf file is not reread while the process
	 * runs, whereas the framework's clearCache discards its cached entries.
	 */
	public synchronized void clearCache(Page inPage)
	{
	}

	public synchronized void clearCache()
	{
	}
}
