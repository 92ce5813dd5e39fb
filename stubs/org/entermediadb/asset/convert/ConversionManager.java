// Stand-in for the host framework's converter of one render type. Rendering media is not rebuilt:
// the stand-in writes the input file unchanged as the output.
package org.entermediadb.asset.convert;

import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.io.IOUtils;
import org.openedit.OpenEditException;

public class ConversionManager
{
	public void createOutput(ConvertInstructions inInstructions)
	{
		try (InputStream in = inInstructions.getInputFile().getInputStream(); OutputStream out = inInstructions.getOutputFile().getOutputStream())
		{
			IOUtils.copy(in, out);
		}
		catch (Exception ex)
		{
			throw new OpenEditException(ex);
		}
	}
}
