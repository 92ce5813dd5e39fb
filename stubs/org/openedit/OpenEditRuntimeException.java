/*
 * Stand-in for the host framework: an unchecked exception that wraps a cause.
 */
package org.openedit;

public class OpenEditRuntimeException extends RuntimeException
{
	public OpenEditRuntimeException(Throwable inCause)
	{
		super(inCause);
	}
}
