// Stand-in for the host framework's search hit: a record read back from the search index.
package org.entermediadb.elasticsearch;

import org.openedit.data.BaseData;

public class SearchHitData extends BaseData
{
}
