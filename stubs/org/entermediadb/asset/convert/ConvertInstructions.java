// Stand-in for the host framework's conversion order: the input and output files of one conversion.
// The copy that stands in for the conversion takes no settings, so setProperty keeps none.
package org.entermediadb.asset.convert;

import org.entermediadb.asset.MediaArchive;
import org.openedit.repository.ContentItem;

public class ConvertInstructions
{
	protected ContentItem fieldInputFile;
	protected ContentItem fieldOutputFile;

	public ConvertInstructions(MediaArchive inMediaArchive)
	{
	}

	public void setProperty(String inName, String inValue)
	{
	}

	public ContentItem getInputFile()
	{
		return fieldInputFile;
	}

	public void setInputFile(ContentItem inInputFile)
	{
		fieldInputFile = inInputFile;
	}

	public ContentItem getOutputFile()
	{
		return fieldOutputFile;
	}

	public void setOutputFile(ContentItem inOutputFile)
	{
		fieldOutputFile = inOutputFile;
	}
}
