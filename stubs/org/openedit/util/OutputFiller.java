/*
 * Stand-in for the host framework: copies everything from a reader to a writer.
 */
package org.openedit.util;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;

import org.apache.commons.io.IOUtils;

public class OutputFiller
{
	public void fill(Reader inReader, Writer inWriter) throws IOException
	{
		IOUtils.copy(inReader, inWriter);
		inWriter.flush();
	}
}
