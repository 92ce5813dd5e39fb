/*
 * Stand-in for the host framework: closes a reader and ignores any failure to close.
 */
package org.openedit.util;

import java.io.IOException;
import java.io.Reader;

public class FileUtils
{
	public static void safeClose(Reader inReader)
	{
		if (inReader == null)
		{
			return;
		}
		try
		{
			inReader.close();
		}
		catch (IOException ex)
		{
			// Nothing more to do with a reader that will not close.
		}
	}
}
