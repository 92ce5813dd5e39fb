// Stand-in for the host framework's searcher of one record type in one catalog.
package org.openedit.data;

import java.util.Collection;

import org.openedit.Data;
import org.openedit.WebPageRequest;
import org.openedit.hittracker.HitTracker;
import org.openedit.hittracker.SearchQuery;
import org.openedit.users.User;

public interface Searcher
{
	String getCatalogId();
	void setCatalogId(String inCatalogId);
	void setSearchType(String inSearchType);
	SearcherManager getSearcherManager();
	void setSearcherManager(SearcherManager inSearcherManager);
	PropertyDetails getPropertyDetails();

	SearchQuery createSearchQuery();
	QueryBuilder query();
	HitTracker search(SearchQuery inQuery);
	HitTracker cachedSearch(org.openedit.WebPageRequest inReq, SearchQuery inQuery);
	HitTracker getAllHits();
	Object searchById(String inId);
	Object searchByField(String inField, String inValue);

	Data createNewData();
	String nextId();
	void saveData(Data inData);
	void saveData(Data inData, User inUser);
	void saveAllData(Collection<Data> inAll, User inUser);
	void updateData(WebPageRequest inReq, String[] inFields, Data inData);
	void delete(Data inData, User inUser);
	void deleteAll(HitTracker inHits, User inUser);
	void reIndexAll();
}
