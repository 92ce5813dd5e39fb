/*
 * Holds one response with its text, id and media URL in fields. The generic property accessors
 * send the keys "text" and "responsetext" to the text field and pass all other keys to the base
 * data.
 */
package org.cytazo.testbench;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

import org.openedit.MultiValued;
import org.openedit.data.BaseData;

public class Response extends BaseData 
{
	
	protected String fieldMediaURL;
	protected String fieldId;
	protected String fieldText;

	public String getId() 
	{
		return fieldId;
	}
	public void setText(String inText) 
	{
		fieldText = inText;
	}
	public void setId(String inId) 
	{
		fieldId = inId;
	}
	
	public String getText()
	{
		return fieldText;
	}

	public String getMediaURL()
	{
		return fieldMediaURL;
	}

	public void setMediaURL(final String inMediaURL)
	{
		fieldMediaURL = inMediaURL;
	}
	
	@Override
	public String get(final String inId)
	{
		if ("text".equals(inId) || "responsetext".equals(inId))
		{
			return getText();
		}
		return super.get(inId);
	}
	
	@Override
	public void setProperty(final String inId, final String inValue)
	{
		// Unlike get, this calls equals on the key itself, so a null key throws
		// NullPointerException.
		if ( inId.equals("text") || inId.equals("responsetext") )
		{
			setText(inValue);
		}
		else
		{
			super.setProperty(inId, inValue);
		}
	}
	
	public Collection getResponseValues(){
		String text = getText();
		if (text == null)
		{
			// Null text yields the shared immutable empty list.
			return Collections.EMPTY_LIST;
		}
		// The text is split on the shared multi-value delimiter; the list from Arrays.asList is
		// fixed-size and backed by the split array.
		String[] values = MultiValued.VALUEDELMITER.split(text);
		return Arrays.asList(values);
	}
	
}
