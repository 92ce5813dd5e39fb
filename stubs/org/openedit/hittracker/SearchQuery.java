// Stand-in for the host framework's search query: terms that are all ANDed, sort fields ("Down" for
// descending, "random" to shuffle) and facets, run by the in-memory searcher.
package org.openedit.hittracker;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class SearchQuery
{
	protected List<Term> fieldTerms = new ArrayList<Term>();
	protected List<String> fieldSorts = new ArrayList<String>();
	protected List<String> fieldFacets = new ArrayList<String>();

	public List<Term> getTerms()
	{
		return fieldTerms;
	}

	public List<String> getSorts()
	{
		return fieldSorts;
	}

	public List<String> getFacets()
	{
		return fieldFacets;
	}

	/**
	 * This always gives "hits" in this stub, while the host framework's query keeps a hits name
	 * that callers can set.
	 */
	public String getHitsName()
	{
		return "hits";
	}

	public Term addTerm(String inField, String inOperation, Object... inValues)
	{
		Term term = new Term(inField, inOperation, inValues);
		getTerms().add(term);
		return term;
	}

	public void addMatches(String inValue)
	{
		addMatches("id", inValue);
	}

	public void addMatches(String inField, String inValue)
	{
		addTerm(inField, "*".equals(inValue) ? "all" : "matches", inValue);
	}

	public void addExact(String inField, String inValue)
	{
		addTerm(inField, "exact", inValue);
	}

	public void addContains(String inField, String inValue)
	{
		addTerm(inField, "contains", inValue);
	}

	public void addOrsGroup(String inField, String inValues)
	{
		addTerm(inField, "orsgroup", (Object[]) inValues.split("\\s+"));
	}

	public void addOrsGroup(String inField, Collection inValues)
	{
		addTerm(inField, "orsgroup", inValues.toArray());
	}

	public void addSortBy(String inField)
	{
		getSorts().add(inField);
	}

	public void addFacet(String inField)
	{
		getFacets().add(inField);
	}

	public Term getTermByDetailId(String inField)
	{
		for (Term term : getTerms())
		{
			if (inField.equals(term.getDetailId()))
			{
				return term;
			}
		}
		return null;
	}

	protected void copyInto(SearchQuery inCopy)
	{
		inCopy.getTerms().addAll(getTerms());
		inCopy.getSorts().addAll(getSorts());
		inCopy.getFacets().addAll(getFacets());
	}
}
