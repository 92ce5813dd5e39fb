/*
 * Stand-in for the host framework: takes apart page paths (file name, name without extension,
 * extension).
 */
package org.openedit.util;

public class PathUtilities
{
	/**
	 * The last segment of the path, e.g. "b.xml" for "/a/b.xml".
	 */
	public static String extractFileName(String inPath)
	{
		if (inPath == null)
		{
			return null;
		}
		int slash = Math.max(inPath.lastIndexOf('/'), inPath.lastIndexOf('\\'));
		return inPath.substring(slash + 1);
	}

	/**
	 * The file name without its extension, e.g. "b" for "/a/b.xml".
	 */
	public static String extractPageName(String inPath)
	{
		String name = extractFileName(inPath);
		if (name == null)
		{
			return null;
		}
		int dot = name.lastIndexOf('.');
		if (dot < 0)
		{
			return name;
		}
		return name.substring(0, dot);
	}

	/**
	 * The extension without the dot, e.g. "xml" for "/a/b.xml"; null when there is none.
	 */
	public static String extractPageType(String inPath)
	{
		String name = extractFileName(inPath);
		if (name == null)
		{
			return null;
		}
		int dot = name.lastIndexOf('.');
		if (dot < 0 || dot == name.length() - 1)
		{
			return null;
		}
		return name.substring(dot + 1);
	}
}
