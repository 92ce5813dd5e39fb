// Stand-in for the host framework's filter exception: a filter could not be evaluated.
package org.openedit.util.strainer;

public class FilterException extends Exception
{
}
