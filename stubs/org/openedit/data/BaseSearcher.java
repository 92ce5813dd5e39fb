// Stand-in for the host framework's searcher: keeps the records of one type and catalog in memory for
// the life of the process and answers the host's query terms, sorts and facets over them.
package org.openedit.data;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.entermediadb.elasticsearch.ElasticHitTracker;
import org.entermediadb.elasticsearch.ElasticSearchQuery;
import org.openedit.Data;
import org.openedit.ModuleManager;
import org.openedit.MultiValued;
import org.openedit.WebPageRequest;
import org.openedit.hittracker.HitTracker;
import org.openedit.hittracker.SearchQuery;
import org.openedit.hittracker.Term;
import org.openedit.page.manage.PageManager;
import org.openedit.users.User;

public class BaseSearcher implements Searcher
{
	protected String fieldCatalogId;
	protected String fieldSearchType;
	protected SearcherManager fieldSearcherManager;
	protected ModuleManager fieldModuleManager;
	protected PageManager fieldPageManager;
	protected Class fieldDataClass = BaseData.class;
	protected Map<String, Data> fieldRecords = Collections.synchronizedMap(new LinkedHashMap<String, Data>());
	protected long fieldLastId;

	public String getCatalogId()
	{
		return fieldCatalogId;
	}

	public void setCatalogId(String inCatalogId)
	{
		fieldCatalogId = inCatalogId;
	}

	public String getSearchType()
	{
		return fieldSearchType;
	}

	public void setSearchType(String inSearchType)
	{
		fieldSearchType = inSearchType;
	}

	public SearcherManager getSearcherManager()
	{
		return fieldSearcherManager;
	}

	public void setSearcherManager(SearcherManager inSearcherManager)
	{
		fieldSearcherManager = inSearcherManager;
	}

	public ModuleManager getModuleManager()
	{
		if (fieldModuleManager == null && getSearcherManager() != null)
		{
			return getSearcherManager().getModuleManager();
		}
		return fieldModuleManager;
	}

	public void setModuleManager(ModuleManager inModuleManager)
	{
		fieldModuleManager = inModuleManager;
	}

	public PageManager getPageManager()
	{
		return fieldPageManager;
	}

	public void setPageManager(PageManager inPageManager)
	{
		fieldPageManager = inPageManager;
	}

	public void setDataClass(Class inDataClass)
	{
		fieldDataClass = inDataClass;
	}

	public PropertyDetailsArchive getPropertyDetailsArchive()
	{
		return (PropertyDetailsArchive) getModuleManager().getBean(getCatalogId(), "propertyDetailsArchive");
	}

	public PropertyDetails getPropertyDetails()
	{
		return getPropertyDetailsArchive().getPropertyDetails(getSearchType());
	}

	public SearchQuery createSearchQuery()
	{
		return new ElasticSearchQuery();
	}

	public QueryBuilder query()
	{
		return new QueryBuilder(this, createSearchQuery());
	}

	public HitTracker search(SearchQuery inQuery)
	{
		List<Data> found = new ArrayList<Data>();
		synchronized (fieldRecords)
		{
			for (Data data : fieldRecords.values())
			{
				if (matches(data, inQuery))
				{
					found.add(data);
				}
			}
		}
		sort(found, inQuery.getSorts());
		ElasticHitTracker hits = new ElasticHitTracker(found);
		hits.setSearcher(this);
		hits.setSearchQuery(inQuery);
		return hits;
	}

	public HitTracker cachedSearch(WebPageRequest inReq, SearchQuery inQuery)
	{
		Object security = getModuleManager().getBean(getCatalogId(), getSearchType() + "SearchSecurity");
		if (security instanceof SearchSecurity)
		{
			inQuery = ((SearchSecurity) security).attachSecurity(inReq, this, inQuery);
		}
		HitTracker hits = search(inQuery);
		hits.setSessionId("hits" + getSearchType() + getCatalogId());
		inReq.putSessionValue(hits.getSessionId(), hits);
		inReq.putPageValue(inQuery.getHitsName(), hits);
		inReq.putPageValue("searcher", this);
		return hits;
	}

	public HitTracker fieldSearch(String inField, String inValue)
	{
		return query().exact(inField, inValue).search();
	}

	public HitTracker getAllHits()
	{
		return query().all().search();
	}

	public Object searchById(String inId)
	{
		if (inId == null)
		{
			return null;
		}
		return fieldRecords.get(inId);
	}

	public Object searchByField(String inField, String inValue)
	{
		return query().exact(inField, inValue).searchOne();
	}

	public Data createNewData()
	{
		try
		{
			return (Data) fieldDataClass.getDeclaredConstructor().newInstance();
		}
		catch (Exception ex)
		{
			throw new org.openedit.OpenEditException(ex);
		}
	}

	public synchronized String nextId()
	{
		String id;
		do
		{
			id = String.valueOf(++fieldLastId);
		}
		while (fieldRecords.containsKey(id));
		return id;
	}

	public void saveData(Data inData)
	{
		saveData(inData, null);
	}

	public void saveData(Data inData, User inUser)
	{
		if (inData.getId() == null)
		{
			inData.setId(nextId());
		}
		fieldRecords.put(inData.getId(), inData);
	}

	public void saveAllData(Collection<Data> inAll, User inUser)
	{
		for (Data data : inAll)
		{
			saveData(data, inUser);
		}
	}

	/** Copies each field's <field>.value parameter (several values as a list) onto the record. */
	public void updateData(WebPageRequest inReq, String[] inFields, Data inData)
	{
		if (inFields == null)
		{
			inFields = inReq.getRequestParameters("field");
		}
		if (inFields == null)
		{
			return;
		}
		for (String field : inFields)
		{
			String[] values = inReq.getRequestParameters(field + ".value");
			if (values == null)
			{
				continue;
			}
			if (values.length == 1)
			{
				inData.setValue(field, values[0]);
			}
			else
			{
				List<String> all = new ArrayList<String>();
				Collections.addAll(all, values);
				inData.setValue(field, all);
			}
		}
	}

	public void saveDetails(WebPageRequest inReq, String[] inFields, Data inData, String inId)
	{
		updateData(inReq, inFields, inData);
		saveData(inData, inReq.getUser());
	}

	public void delete(Data inData, User inUser)
	{
		fieldRecords.remove(inData.getId());
	}

	public void deleteAll(User inUser)
	{
		fieldRecords.clear();
	}

	public void deleteAll(HitTracker inHits, User inUser)
	{
		for (Data data : new ArrayList<Data>(inHits))
		{
			delete(data, inUser);
		}
	}

	/**
	 * This does nothing in this stub, since its records live only in memory; the host framework's
	 * searchers rebuild their search index here.
	 */
	public void reIndexAll()
	{
	}

	protected boolean matches(Data inData, SearchQuery inQuery)
	{
		for (Term term : inQuery.getTerms())
		{
			if (!matches(inData, term))
			{
				return false;
			}
		}
		return true;
	}

	protected boolean matches(Data inData, Term inTerm)
	{
		String op = inTerm.getOperation();
		if ("all".equals(op))
		{
			return true;
		}
		if ("before".equals(op) || "after".equals(op) || "between".equals(op))
		{
			return matchesDate(inData, inTerm);
		}
		List<String> values = values(inData, inTerm.getDetailId());
		String wanted = inTerm.getValue();
		if ("missing".equals(op))
		{
			return values.isEmpty();
		}
		if ("exists".equals(op))
		{
			return !values.isEmpty();
		}
		if ("not".equals(op))
		{
			return !values.contains(wanted);
		}
		if ("orsgroup".equals(op))
		{
			for (Object one : inTerm.getValues())
			{
				if (values.contains(String.valueOf(one)))
				{
					return true;
				}
			}
			return false;
		}
		for (String value : values)
		{
			if ("exact".equals(op) && value.equals(wanted))
			{
				return true;
			}
			if ("matches".equals(op) && wanted != null && value.equalsIgnoreCase(wanted))
			{
				return true;
			}
			if ("contains".equals(op) && wanted != null && value.toLowerCase().contains(wanted.toLowerCase()))
			{
				return true;
			}
			if ("startswith".equals(op) && wanted != null && value.toLowerCase().startsWith(wanted.toLowerCase()))
			{
				return true;
			}
		}
		return false;
	}

	protected boolean matchesDate(Data inData, Term inTerm)
	{
		Date date = BaseData.toDate(inData.getValue(inTerm.getDetailId()));
		if (date == null)
		{
			return false;
		}
		Object[] limits = inTerm.getValues();
		if ("before".equals(inTerm.getOperation()))
		{
			return date.before(BaseData.toDate(limits[0]));
		}
		if ("after".equals(inTerm.getOperation()))
		{
			return date.after(BaseData.toDate(limits[0]));
		}
		return !date.before(BaseData.toDate(limits[0])) && !date.after(BaseData.toDate(limits[1]));
	}

	/** Every value of a field as text; a value kept as "a | b" counts as two. */
	protected List<String> values(Data inData, String inField)
	{
		List<String> values = new ArrayList<String>();
		Object value = inData.getValue(inField);
		if (value == null)
		{
			String text = inData.get(inField);
			value = text;
		}
		if (value instanceof Collection || value instanceof Object[])
		{
			Collection all = value instanceof Collection ? (Collection) value : java.util.Arrays.asList((Object[]) value);
			for (Object one : all)
			{
				if (one != null)
				{
					values.add(BaseData.toText(one));
				}
			}
		}
		else if (value != null)
		{
			String text = BaseData.toText(value);
			if (!text.isEmpty())
			{
				Collections.addAll(values, MultiValued.VALUEDELMITER.split(text));
				if (values.size() > 1)
				{
					values.add(text);
				}
			}
		}
		return values;
	}

	protected void sort(List<Data> inHits, List<String> inSorts)
	{
		Comparator<Data> order = null;
		for (Iterator<String> iterator = inSorts.iterator(); iterator.hasNext();)
		{
			String sort = iterator.next();
			if ("random".equals(sort))
			{
				Collections.shuffle(inHits);
				continue;
			}
			Comparator<Data> one = fieldComparator(sort.endsWith("Down") ? sort.substring(0, sort.length() - 4) : sort);
			if (sort.endsWith("Down"))
			{
				one = one.reversed();
			}
			order = order == null ? one : order.thenComparing(one);
		}
		if (order != null)
		{
			inHits.sort(order);
		}
	}

	protected Comparator<Data> fieldComparator(String inField)
	{
		return new Comparator<Data>()
		{
			public int compare(Data inOne, Data inTwo)
			{
				String one = inOne.get(inField);
				String two = inTwo.get(inField);
				if (one == null || two == null)
				{
					return one == two ? 0 : (one == null ? 1 : -1);
				}
				try
				{
					return Double.compare(Double.parseDouble(one), Double.parseDouble(two));
				}
				catch (NumberFormatException ex)
				{
					return one.compareToIgnoreCase(two);
				}
			}
		};
	}
}
