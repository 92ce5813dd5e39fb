/*
 * Narrows test queries to the class given by the classid request value; without a classid the
 * query passes through unchanged.
 */
package org.cytazo.testbench;

import org.openedit.WebPageRequest;
import org.openedit.data.SearchSecurity;
import org.openedit.data.Searcher;
import org.openedit.hittracker.SearchQuery;

public class testSearchSecurity implements SearchSecurity
{

	public SearchQuery attachSecurity(WebPageRequest inPageRequest, Searcher inSearcher, SearchQuery inQuery)
	{
		//Use learning group
		String learninggroup = inPageRequest.findValue("classid");
		
		if(learninggroup != null)
		{
			inQuery.addExact("class", learninggroup);
		}
		return inQuery;	
	}

}
