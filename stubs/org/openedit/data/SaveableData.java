// Stand-in for the host framework's marker of records that a searcher can save.
package org.openedit.data;

import org.openedit.Data;

public interface SaveableData extends Data
{
}
