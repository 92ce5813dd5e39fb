// Stand-in for the host framework's background runner; the plug-in only hands it on.
package org.openedit.util;

public class ExecutorManager
{
}
