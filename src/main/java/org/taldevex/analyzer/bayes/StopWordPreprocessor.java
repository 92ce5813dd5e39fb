/*
 * Turns text into lowercase, letters-only words that are not listed in the catalog's stopword
 * table, using one stopword lookup per word.
 */
package org.taldevex.analyzer.bayes;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.StringTokenizer;

import org.openedit.data.Searcher;
import org.openedit.data.SearcherManager;

public class StopWordPreprocessor<T> implements LearningPreprocessor<T>
{
	public SearcherManager getSearcherManager()
	{
		return fieldSearcherManager;
	}

	public void setSearcherManager(SearcherManager searcherManager)
	{
		this.fieldSearcherManager = searcherManager;
	}

	protected SearcherManager fieldSearcherManager;

	@Override
	public Collection<T> getFeatures(String inCatalogId, String inInput)
	{
		Searcher searcher = getSearcherManager().getSearcher(inCatalogId, "stopword");
		return (Collection<T>) getNonStopWords(searcher, inInput);
	}

	protected List<String> getNonStopWords(Searcher inSearcher, String inEntry)
	{
		return getNonStopWords(inSearcher, inEntry, " ");
	}
	
	/**
	 * Splits on the given delimiters, so runs of spaces never yield empty tokens.
	 */
	protected List<String> getNonStopWords(Searcher inSearcher, String inEntry, String inDelimiters)
	{
		StringTokenizer tokens = new StringTokenizer(inEntry, inDelimiters);
		List<String> list = new ArrayList<String>();
		while (tokens.hasMoreTokens())
		{
			String word = tokens.nextToken();
			word = word.toLowerCase().trim();
			// A word is kept only when no stopword record has that name and the whole word is
			// letters, since matches tests the full string; for "The Cat's 2 dogs" with "the"
			// listed as a stopword, only "dogs" is kept.
			if (inSearcher.searchByField("name", word) == null && word.matches("^[a-zA-Z]*"))
			{
				list.add(word);
			}
		}
		return list;
	}

}
