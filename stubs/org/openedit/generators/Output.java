// Stand-in for the host framework's page output: a writer over the response stream.
package org.openedit.generators;

import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

public class Output
{
	protected Writer fieldWriter;
	protected OutputStream fieldStream;

	public Output(Writer inWriter, OutputStream inStream)
	{
		fieldWriter = inWriter;
		fieldStream = inStream;
	}

	public Writer getWriter()
	{
		if (fieldWriter == null)
		{
			fieldWriter = new OutputStreamWriter(fieldStream, StandardCharsets.UTF_8);
		}
		return fieldWriter;
	}

	public OutputStream getStream()
	{
		return fieldStream;
	}
}
