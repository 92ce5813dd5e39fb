/*
 * Holds a report's dated, per-user context and a list of report groups, and totals them into one
 * summary. Subclasses fill the list in generateGroups; generateSummary then adds each group's
 * count, and each group's money and float values key by key, into this report's own count and
 * maps. getMoney and getFloat read those totals back with a fallback default, and the lookup
 * helpers fetch records through the media archive's searchers.
 */
package org.taldevex.reporting;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.entermediadb.asset.MediaArchive;
import org.openedit.Data;
import org.openedit.hittracker.HitTracker;
import org.openedit.money.Money;
import org.openedit.store.Store;
import org.openedit.users.User;

public abstract class BaseReport
{
	protected Date fieldDate;
	protected User fieldUser;
	protected HitTracker fieldHitTracker;
	protected List<ReportGroup> fieldReportGroups;
	protected Map<String, Money> fieldMoneyMap;
	protected Map<String, Float> fieldFloatMap;
	protected int fieldCount;
	protected MediaArchive fieldMediaArchive;
	protected Store fieldStore;
	protected boolean fieldIncludeRefunds = false;
	

	public boolean isIncludeRefunds()
	{
		return fieldIncludeRefunds;
	}

	public void setIncludeRefunds(boolean inIncludeRefunds)
	{
		fieldIncludeRefunds = inIncludeRefunds;
	}

	public MediaArchive getMediaArchive()
	{
		return fieldMediaArchive;
	}

	public void setMediaArchive(MediaArchive inMediaArchive)
	{
		fieldMediaArchive = inMediaArchive;
	}

	public Store getStore()
	{
		return fieldStore;
	}

	public void setStore(Store inStore)
	{
		fieldStore = inStore;
	}

	public HitTracker getHitTracker()
	{
		return fieldHitTracker;
	}

	public void setHitTracker(HitTracker inHitTracker)
	{
		fieldHitTracker = inHitTracker;
	}

	/**
	 * Creates an empty list on first call, so subclasses can add groups to the returned list
	 * directly instead of calling the setter.
	 */
	public List<ReportGroup> getReportGroups()
	{
		if (fieldReportGroups == null)
		{
			fieldReportGroups = new ArrayList();
		}
		return fieldReportGroups;
	}

	public void setReportGroups(List<ReportGroup> inReportGroups)
	{
		fieldReportGroups = inReportGroups;
	}

	public Date getDate()
	{
		return fieldDate;
	}

	public void setDate(Date inDate)
	{
		fieldDate = inDate;
	}

	public User getUser()
	{
		return fieldUser;
	}

	public void setUser(User inUser)
	{
		fieldUser = inUser;
	}

	public Map<String, Money> getMoneyMap()
	{
		if (fieldMoneyMap == null)
		{
			fieldMoneyMap = new HashMap();
		}
		return fieldMoneyMap;
	}

	public void setMoneyMap(Map<String, Money> inMoneyMap)
	{
		fieldMoneyMap = inMoneyMap;
	}

	public Map<String, Float> getFloatMap()
	{
		if (fieldFloatMap == null)
		{
			fieldFloatMap = new HashMap();
		}
		return fieldFloatMap;
	}

	public void setFloatMap(Map<String, Float> inFloatMap)
	{
		fieldFloatMap = inFloatMap;
	}

	public int getCount()
	{
		return fieldCount;
	}

	public void setCount(int inCount)
	{
		fieldCount = inCount;
	}

	/**
	 * Expected to fill getReportGroups(); generateSummary totals whatever this leaves there, so an
	 * empty list gives a zero count and empty maps.
	 */
	public abstract void generateGroups();

	public void generateSummary()
	{
		// Clearing first keeps repeated calls from adding the same groups twice; for example,
		// groups with counts 3 and 4 give 7 on every call, not 7 then 14.
		resetSummary();

		//loop over all groups and add all money values
		Iterator<ReportGroup> itr = getReportGroups().iterator();
		while (itr.hasNext())
		{
			ReportGroup group = itr.next();

			//add the count first
			int count = getCount() + group.getCount();
			setCount(count);

			//now add money and float values
			
			Iterator<String> keys = group.getMoneyMap().keySet().iterator();
			while (keys.hasNext())
			{
				String key = keys.next();
				Money value = group.getMoneyMap().get(key);
				
				// A key not yet in the summary starts from zero, so groups holding "total" as 5.00
				// and 2.50 give a summed "total" of 7.50.
				Money current = new Money("0");
				if (getMoneyMap().containsKey(key))
				{
					current = getMoneyMap().get(key);
				}
				current = current.add(value);

				getMoneyMap().put(key, current);
			}

			//Repeat for floats
			keys = group.getFloatMap().keySet().iterator();
			while (keys.hasNext())
			{
				String key = keys.next();
				
				Float value = group.getFloatMap().get(key);
				Float current = new Float(0);
				if (getFloatMap().containsKey(key))
				{
					current = getFloatMap().get(key);
				}

				//this is OK here because just adding two primitives
				current = new Float(value.floatValue() + current.floatValue());
				getFloatMap().put(key, current);
			}

		}
	}

	/**
	 * Clears the existing maps in place, so a map passed to setMoneyMap or setFloatMap is emptied
	 * as well.
	 */
	protected void resetSummary()
	{
		setCount(0);
		getMoneyMap().clear();
		getFloatMap().clear();
	}

	public Float getFloat(String inKey, String inDefault)
	{
		// The default is parsed before the key is checked, so it must be a valid float even when
		// the key is present, or parseFloat throws.
		Float f = Float.parseFloat(inDefault);
		if (inKey != null && getFloatMap().containsKey(inKey))
		{
			return getFloatMap().get(inKey);
		}
		return f;
	}

	public Money getMoney(String inKey, String inDefault)
	{
		Money money = new Money(inDefault);
		if (inKey != null && getMoneyMap().containsKey(inKey))
		{
			return getMoneyMap().get(inKey);
		}
		return money;
	}

	public Object loadObjectByField(String inSearcher, String inField, String inValue)
	{
		if (inSearcher == null || inField == null || inValue == null)
		{
			return null;
		}
		// The "user" searcher is taken from the "system" catalog; every other searcher comes from
		// the media archive's own catalog.
		if (inSearcher.equals("user"))
		{
			return getMediaArchive().getSearcherManager().getSearcher("system", inSearcher).searchByField(inField, inValue);
		}
		return getMediaArchive().getSearcher(inSearcher).searchByField(inField, inValue);
	}

	public Object loadObjectByField(String inCatalog, String inSearcher, String inField, String inValue)
	{
		// A null catalog falls back to the three-argument form, which includes its "user" special
		// case.
		if (inCatalog == null)
		{
			return loadObjectByField(inSearcher, inField, inValue);
		}
		if (inSearcher == null || inField == null || inValue == null)
		{
			return null;
		}
		return getMediaArchive().getSearcherManager().getSearcher(inCatalog, inSearcher).searchByField(inField, inValue);
	}

	public Object getDisplayValue(String inSearcher, String inField, String inValue, String inDisplay, Object inDefault)
	{
		if (inSearcher == null || inField == null || inValue == null)
		{
			return inDefault;
		}
		// The result is cast to Data; a missing record or a null display field returns inDefault
		// instead.
		Data data = (Data) getMediaArchive().getSearcher(inSearcher).searchByField(inField, inValue);
		if (data == null || data.get(inDisplay) == null)
		{
			return inDefault;
		}
		return data.get(inDisplay);
	}
}
