/*
 * When the request carries a classid, limits product queries to the organization of that learning
 * group. Otherwise the query is returned unchanged.
 */
package org.cytazo.testbench;

import org.cytazo.testbench.learninggroup.LearningGroup;
import org.cytazo.testbench.learninggroup.LearningGroupSearcher;
import org.openedit.WebPageRequest;
import org.openedit.data.SearchSecurity;
import org.openedit.data.Searcher;
import org.openedit.hittracker.SearchQuery;

public class productSearchSecurity implements SearchSecurity
{
	public SearchQuery attachSecurity(WebPageRequest inPageRequest, Searcher inSearcher, SearchQuery inQuery)
	{
		String learninggroup = inPageRequest.findValue("classid");
		
		if(learninggroup != null)
		{
			
			LearningGroupSearcher lgsearcher = (LearningGroupSearcher)inSearcher.getSearcherManager().getSearcher(inSearcher.getCatalogId(), "learningGroup");
			LearningGroup group = lgsearcher.loadLearningGroup(learninggroup);
			String organization = group.get("organization");
			// A group with no organization leaves the query unrestricted.
			if(organization != null)
			{
				inQuery.addExact("organization", organization);
			}
		}
		return inQuery;
	}
}
