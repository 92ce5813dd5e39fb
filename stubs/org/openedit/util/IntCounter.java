/*
 * Stand-in for the host framework: a counter kept in a properties file under a label key.
 * Each increment reads the file, adds one and writes it back.
 */
package org.openedit.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import org.openedit.OpenEditException;

public class IntCounter
{
	protected String fieldLabelName;
	protected File fieldCounterFile;

	public void setLabelName(String inLabelName)
	{
		fieldLabelName = inLabelName;
	}

	public void setCounterFile(File inCounterFile)
	{
		fieldCounterFile = inCounterFile;
	}

	public synchronized int incrementCount()
	{
		Properties props = new Properties();
		try
		{
			if (fieldCounterFile.exists())
			{
				try (InputStream in = new FileInputStream(fieldCounterFile))
				{
					props.load(in);
				}
			}
			int count = Integer.parseInt(props.getProperty(fieldLabelName, "0").trim()) + 1;
			props.setProperty(fieldLabelName, String.valueOf(count));
			File parent = fieldCounterFile.getAbsoluteFile().getParentFile();
			if (parent != null)
			{
				parent.mkdirs();
			}
			try (OutputStream out = new FileOutputStream(fieldCounterFile))
			{
				props.store(out, null);
			}
			return count;
		}
		catch (IOException ex)
		{
			throw new OpenEditException("Could not count in " + fieldCounterFile, ex);
		}
	}
}
