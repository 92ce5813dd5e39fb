// Stand-in for the host framework's search filter hook: a bean "<type>SearchSecurity" narrows the
// queries that a page runs on that type.
package org.openedit.data;

import org.openedit.WebPageRequest;
import org.openedit.hittracker.SearchQuery;

public interface SearchSecurity
{
	SearchQuery attachSecurity(WebPageRequest inReq, Searcher inSearcher, SearchQuery inQuery);
}
