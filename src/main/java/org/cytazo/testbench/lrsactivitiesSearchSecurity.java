/*
 * Restricts activity-statement queries by learning group. If the request names a class that the
 * user belongs to, or the user is an administrator, the query is narrowed to that group. Otherwise
 * administrators see everything, and other users are limited to the learning groups of the courses
 * the test bench returns for them.
 */
package org.cytazo.testbench;

import java.util.ArrayList;
import java.util.Iterator;

import org.openedit.Data;
import org.openedit.WebPageRequest;
import org.openedit.data.SearchSecurity;
import org.openedit.data.Searcher;
import org.openedit.hittracker.HitTracker;
import org.openedit.hittracker.SearchQuery;
import org.openedit.users.User;

public class lrsactivitiesSearchSecurity implements SearchSecurity
{
	public SearchQuery attachSecurity(WebPageRequest inReq, Searcher inSearcher, SearchQuery inQuery)
	{
		User user = inReq.getUser();
		
		TestBench bench = (TestBench)inReq.getPageValue("testbench");
		//Check class
		String learninggroup = inReq.findValue("classid");
		
		// A classid that the user does not belong to, for a non-administrator, is ignored, and the
		// code falls through to the course-based filter.
		if(learninggroup != null && (user.isInGroup(learninggroup) || user.isInGroup("administrators")))
		{
			inQuery.addExact("learningGroup",learninggroup);
			return inQuery;
		}
		
		if(user.isInGroup("administrators"))
		{
			return inQuery;
		}
		
		// Needs the "testbench" page value to be set on the request.
		HitTracker courselist = bench.getCoursesForUser(user.getId());
		
		ArrayList ids = new ArrayList();
		for (Iterator iterator = courselist.iterator(); iterator.hasNext();)
		{
			Data course = (Data) iterator.next();
			ids.add(course.get("learninggroup"));
		}
		
		// Matches any one of the collected learning group ids.
		inQuery.addOrsGroup("learningGroup", ids);
		return inQuery;
		
	}

}
