// Stand-in for the host framework's lock type; the plug-in only declares one.
package org.openedit.locks;

public class Lock
{
}
