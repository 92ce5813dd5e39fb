/*
 * Wraps a ConvertInstructions object in a fluent setter, so a call such as width(200) stores "200"
 * in its prefwidth property and returns the same builder for chaining; the instructions must be
 * set first.
 */
package org.cytazo.testbench;

import org.entermediadb.asset.MediaArchive;
import org.entermediadb.asset.convert.ConvertInstructions;

public class ConversionBuilder
{

	public ConvertInstructions getConvertInstructions()
	{
		return fieldConvertInstructions;
	}
	public void setConvertInstructions(ConvertInstructions inConvertInstructions)
	{
		fieldConvertInstructions = inConvertInstructions;
	}
	protected ConvertInstructions fieldConvertInstructions;
	protected MediaArchive fieldMediaArchive;
	
	public MediaArchive getMediaArchive()
	{
		return fieldMediaArchive;
	}
	public void setMediaArchive(MediaArchive inMediaArchive)
	{
		fieldMediaArchive = inMediaArchive;
	}

	
	public ConversionBuilder width(int width)
	{
		getConvertInstructions().setProperty("prefwidth", String.valueOf(width));
		return this;
	}
	
	
}
