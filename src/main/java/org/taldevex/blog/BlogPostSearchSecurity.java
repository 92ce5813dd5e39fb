/*
 * Limits blog post searches so that only administrators see unpublished posts.
 */
package org.taldevex.blog;

import org.openedit.WebPageRequest;
import org.openedit.data.SearchSecurity;
import org.openedit.data.Searcher;
import org.openedit.hittracker.SearchQuery;
import org.openedit.users.User;

public class BlogPostSearchSecurity implements SearchSecurity
{

	@Override
	public SearchQuery attachSecurity(WebPageRequest inReq, Searcher inSearcher, SearchQuery inQuery)
	{
		User user = inReq.getUser();
		if( user != null && user.isInGroup("administrators") )
		{
			return inQuery;
		}
		// Anonymous users and non-administrators get an exact publish=true term added to the
		// passed query itself.
		inQuery.addExact("publish", "true");
		return inQuery;		
	}

}
