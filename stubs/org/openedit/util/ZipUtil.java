/*
 * Stand-in for the host framework: unpacks a zip file into a folder with java.util.zip,
 * refusing entries that would land outside that folder.
 */
package org.openedit.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.openedit.OpenEditException;

public class ZipUtil
{
	public void unzip(String inZipPath, String inDestDir)
	{
		Path root = new File(inDestDir).toPath().toAbsolutePath().normalize();
		try (ZipFile zip = new ZipFile(inZipPath))
		{
			Enumeration<? extends ZipEntry> entries = zip.entries();
			while (entries.hasMoreElements())
			{
				ZipEntry entry = entries.nextElement();
				Path target = root.resolve(entry.getName()).normalize();
				if (!target.startsWith(root))
				{
					throw new OpenEditException("Zip entry outside of " + inDestDir + ": " + entry.getName());
				}
				if (entry.isDirectory())
				{
					Files.createDirectories(target);
					continue;
				}
				Files.createDirectories(target.getParent());
				try (InputStream in = zip.getInputStream(entry))
				{
					Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
		catch (IOException ex)
		{
			throw new OpenEditException("Could not unzip " + inZipPath, ex);
		}
	}
}
