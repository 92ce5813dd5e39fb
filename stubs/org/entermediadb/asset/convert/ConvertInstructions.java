// Stand-in for the host framework's conversion order: the input and output files of one conversion
// and its settings (e.g. "prefwidth").
package org.entermediadb.asset.convert;

import java.util.HashMap;
import java.util.Map;

import org.entermediadb.asset.MediaArchive;
import org.openedit.repository.ContentItem;

public class ConvertInstructions
{
	protected MediaArchive fieldMediaArchive;
	protected Map<String, String> fieldProperties = new HashMap<String, String>();
	protected ContentItem fieldInputFile;
	protected ContentItem fieldOutputFile;

	public ConvertInstructions(MediaArchive inMediaArchive)
	{
		fieldMediaArchive = inMediaArchive;
	}

	public void setProperty(String inName, String inValue)
	{
		fieldProperties.put(inName, inValue);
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
