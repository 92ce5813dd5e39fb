// Stand-in for the host framework's filter: a condition that a request (or other object) passes or
// not, such as the root condition of a page permission.
package org.openedit.util.strainer;

public interface Filter
{
	boolean passes(Object inObj) throws FilterException;

	/** A filter of the same kind and properties, for a permission of the given name. */
	Filter copy(FilterReader inReader, String inName);
}
