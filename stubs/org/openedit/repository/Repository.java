// Stand-in for the host framework's file store: the web root, with the plug-in's shipped web folder
// beneath it for reading.
package org.openedit.repository;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

public class Repository
{
	protected File fieldRoot;
	protected File fieldFallback;

	public Repository(File inRoot, File inFallback)
	{
		fieldRoot = inRoot;
		fieldFallback = inFallback;
	}

	public File getRoot()
	{
		return fieldRoot;
	}

	public ContentItem get(String inPath)
	{
		File written = new File(fieldRoot, inPath);
		File shipped = new File(fieldFallback, inPath);
		File file = !written.exists() && shipped.exists() ? shipped : written;
		return new ContentItem(inPath, file, written);
	}

	/** Names of the files and folders in a folder, of the web root and the shipped folder together. */
	public List<String> getChildrenNames(String inPath)
	{
		TreeSet<String> names = new TreeSet<String>();
		for (File folder : new File[] { new File(fieldRoot, inPath), new File(fieldFallback, inPath) })
		{
			String[] found = folder.list();
			if (found != null)
			{
				for (String name : found)
				{
					names.add(name);
				}
			}
		}
		return new ArrayList<String>(names);
	}
}
