// Stand-in for the host framework's list of search hits: the hits in order, the searcher that found
// them, the session id it is kept under and the ids a user selected.
package org.openedit.hittracker;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.openedit.Data;
import org.openedit.data.Searcher;

public class HitTracker extends ArrayList<Data>
{
	protected Searcher fieldSearcher;
	protected SearchQuery fieldSearchQuery;
	protected String fieldSessionId;
	protected Set<String> fieldSelections = new HashSet<String>();

	public HitTracker()
	{
	}

	public HitTracker(Collection inHits)
	{
		super(inHits);
	}

	public Searcher getSearcher()
	{
		return fieldSearcher;
	}

	public void setSearcher(Searcher inSearcher)
	{
		fieldSearcher = inSearcher;
	}

	public SearchQuery getSearchQuery()
	{
		return fieldSearchQuery;
	}

	public void setSearchQuery(SearchQuery inSearchQuery)
	{
		fieldSearchQuery = inSearchQuery;
	}

	public String getSessionId()
	{
		return fieldSessionId;
	}

	public void setSessionId(String inSessionId)
	{
		fieldSessionId = inSessionId;
	}

	public void addSelection(String inId)
	{
		fieldSelections.add(inId);
	}

	public HitTracker getSelectedHitracker()
	{
		HitTracker selected = new ListHitTracker();
		selected.setSearcher(getSearcher());
		for (Data hit : this)
		{
			if (fieldSelections.contains(hit.getId()))
			{
				selected.add(hit);
			}
		}
		return selected;
	}
}
