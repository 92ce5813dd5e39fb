// Stand-in for the host framework's page output: a writer over the response stream.
package org.openedit.generators;

import java.io.OutputStream;
import java.io.Writer;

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
		return fieldWriter;
	}

	public OutputStream getStream()
	{
		return fieldStream;
	}
}
