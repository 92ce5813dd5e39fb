/*
 * Stand-in for the host framework: thrown when the content of a page cannot be read.
 */
package org.openedit.error;

import org.openedit.OpenEditException;

public class ContentNotAvailableException extends OpenEditException
{
	public ContentNotAvailableException(String inMessage)
	{
		super(inMessage);
	}
}
