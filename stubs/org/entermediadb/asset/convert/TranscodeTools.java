// Stand-in for the host framework's converter registry: the converter of a render type ("image",
// "video", ...); the stand-in's one converter copies the input for every type.
package org.entermediadb.asset.convert;

public class TranscodeTools
{
	protected ConversionManager fieldConversionManager = new ConversionManager();

	public ConversionManager getManagerByRenderType(String inRenderType)
	{
		return fieldConversionManager;
	}
}
