// Stand-in for the host framework's stored file: a web path kept under the web root, read from the
// plug-in's shipped web folder while the web root has no such file.
package org.openedit.repository;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.openedit.OpenEditException;

public class ContentItem
{
	protected String fieldPath;
	protected File fieldFile;
	protected File fieldWritable;

	public ContentItem(String inPath, File inFile, File inWritable)
	{
		fieldPath = inPath;
		fieldFile = inFile;
		fieldWritable = inWritable;
	}

	public String getPath()
	{
		return fieldPath;
	}

	/** The path below the web root. */
	public String getActualPath()
	{
		return fieldPath;
	}

	public String getAbsolutePath()
	{
		return fieldFile.getAbsolutePath();
	}

	public File getFile()
	{
		return fieldFile;
	}

	public boolean exists()
	{
		return fieldFile.exists();
	}

	public boolean isFolder()
	{
		return fieldFile.isDirectory() || fieldPath.endsWith("/");
	}

	public long getLength()
	{
		return fieldFile.length();
	}

	public InputStream getInputStream()
	{
		try
		{
			return new FileInputStream(fieldFile);
		}
		catch (Exception ex)
		{
			throw new OpenEditException(ex);
		}
	}

	public OutputStream getOutputStream()
	{
		try
		{
			fieldWritable.getParentFile().mkdirs();
			return new FileOutputStream(fieldWritable);
		}
		catch (Exception ex)
		{
			throw new OpenEditException(ex);
		}
	}
}
