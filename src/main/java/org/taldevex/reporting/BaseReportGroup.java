package org.taldevex.reporting;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.entermediadb.asset.MediaArchive;
import org.openedit.Data;
import org.openedit.hittracker.HitTracker;
import org.openedit.money.Money;

/**
 * Holds one group's count, money and float totals by key, plus a per-key count of how often each
 * id was seen.
 */
public abstract class BaseReportGroup implements ReportGroup
{

	protected String fieldLabel;
	protected HitTracker fieldHitTracker;
	protected Map<String, Money> fieldMoneyMap;
	protected Map<String, Float> fieldFloatMap;
	protected Map<String, Map<String, Integer>> fieldCountUniqueMap;
	protected int fieldCount;
	protected MediaArchive fieldMediaArchive;

	public MediaArchive getMediaArchive()
	{
		return fieldMediaArchive;
	}

	public void setMediaArchive(MediaArchive inMediaArchive)
	{
		fieldMediaArchive = inMediaArchive;
	}

	public Map<String, Map<String, Integer>> getCountUniqueMap()
	{
		if (fieldCountUniqueMap == null)
		{
			fieldCountUniqueMap = new HashMap();
		}
		return fieldCountUniqueMap;
	}

	public void setCountUniqueMap(Map<String, Map<String, Integer>> inCountUniqueMap)
	{
		fieldCountUniqueMap = inCountUniqueMap;
	}

	@Override
	public Object load(Data inData)
	{
		return getHitTracker().getSearcher().searchById(inData.getId());
	}

	@Override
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

	@Override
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

	@Override
	public int getCount()
	{
		return fieldCount;
	}

	public void setCount(int inCount)
	{
		fieldCount = inCount;
	}

	@Override
	public String getLabel()
	{
		return fieldLabel;
	}

	public void setLabel(String inLabel)
	{
		fieldLabel = inLabel;
	}

	@Override
	public HitTracker getHitTracker()
	{
		return fieldHitTracker;
	}

	/**
	 * The count always follows the new tracker's size and replaces any value given to setCount. A
	 * null tracker throws here.
	 */
	public void setHitTracker(HitTracker inHitsTracker)
	{
		//set the hits tracker
		fieldHitTracker = inHitsTracker;
		//since we have a new hits tracker, reset count
		//TODO: this might not work well with sessions
		setCount(fieldHitTracker.size());
	}

	/**
	 * A null key or value is ignored. A key not yet present starts at zero.
	 */
	@Override
	public void addMoney(String inKey, Money inValue)
	{
		if (inKey == null || inValue == null)
		{
			return;
		}
		Money current = new Money(0.00);
		if (getMoneyMap().containsKey(inKey))
		{
			current = getMoneyMap().get(inKey);
		}
		current = current.add(inValue);
		getMoneyMap().put(inKey, current);
	}

	@Override
	public void addMoneyAsString(String inKey, String inValue)
	{
		if (inKey == null || inValue == null)
		{
			return;
		}
		Money current = new Money(0.00);
		if (getMoneyMap().containsKey(inKey))
		{
			current = getMoneyMap().get(inKey);
		}
		current = current.add(new Money(inValue));
		getMoneyMap().put(inKey, current);
	}

	/**
	 * Uses getDouble, so commas and dollar signs are stripped. Unparsable or null text gives zero;
	 * for example "$1,250.50" becomes 1250.50.
	 */
	public Money getMoney(String inValue)
	{
		return new Money(getDouble(inValue, 0.00));
	}

	@Override
	public Money getMoney(String inKey, String inDefault)
	{
		Money money = new Money(inDefault);
		if (inKey != null && getMoneyMap().containsKey(inKey))
		{
			return getMoneyMap().get(inKey);
		}
		return money;
	}

	/**
	 * A null key or value is ignored. A key not yet present starts at zero.
	 */
	public void addFloat(String inKey, Float inValue)
	{
		if (inKey == null || inValue == null)
		{
			return;
		}
		Float current = new Float(0.00);
		if (getFloatMap().containsKey(inKey))
		{
			current = getFloatMap().get(inKey);
		}

		//this is OK here because just adding two primitives
		current = new Float(inValue.floatValue() + current.floatValue());
		getFloatMap().put(inKey, current);
	}

	/**
	 * Unlike getDouble, no commas or dollar signs are stripped here. Bad text throws
	 * NumberFormatException.
	 */
	public void addFloatAsString(String inKey, String inValue)
	{
		if (inKey == null || inValue == null)
		{
			return;
		}
		Float f = Float.parseFloat(inValue);
		addFloat(inKey, f);
	}

	public Float getFloat(String inKey, String inDefault)
	{
		// The default is parsed on every call, even when the key is present.
		Float f = Float.parseFloat(inDefault);
		if (inKey != null && getFloatMap().containsKey(inKey))
		{
			return getFloatMap().get(inKey);
		}
		return f;
	}

	@Override
	//generally this is used in a situation in which you need to track 
	//the total number of unique occurrences of one piece of data in place of another
	//here's a useful example scenario in order to better understand the logic
	//Facebook shows the total number of likes a Facebook page has. As an example, lets say you have 10 pages
	//belonging to your client and the total number of likes is 50. However, out of those 10 pages, you find that on average
	//5 of them are used by balloon travel companies and 5 by hotels for instance. So on average 5 + 5 = 10. But since there
	//are often out of town balloon companies that operate in the same geographic area and similar hotels, the total number of
	//unique pages might be 8 and not 10. SO you have 10 pages and 8 of them are unique. However people are liking 50 posts
	//So to track people liking the same thing more than once, you take the page id as the key here, and rather than a Money or String
	//value, you store the facebook user id and increment a count so you know that 1 for 1, 100349434534 for 1, etc.
	//This way if someone likes two of the balloon travel companies, they get counted 2 time. As a result you'll have 50 total and 8 unique.
	public void incrementUniqueCount(String inKey, String inId)
	{
		// A new inner map is put into the outer map before it is filled, so the puts below land in
		// the stored map. Example: ids a, b, a under one key give {a=2, b=1}.
		Map<String, Integer> map = new HashMap();
		if (getCountUniqueMap().containsKey(inKey))
		{
			map = getCountUniqueMap().get(inKey);
		}
		else
		{
			//we need to add this in here
			getCountUniqueMap().put(inKey, map);
		}
		// An id seen for the first time is stored as 1.
		int count = 0;
		if (map.containsKey(inId))
		{
			count = map.get(inId);
		}
		//increment count first
		++count;
		map.put(inId, new Integer(count));
	}

	@Override
	//returns the count stored for the id, or 0 if none is recorded
	public Integer getUniqueCount(String inKey, String inId)
	{
		// Asking about an unknown key or id creates no map entry.
		if (getCountUniqueMap().containsKey(inKey))
		{
			Map<String, Integer> map = getCountUniqueMap().get(inKey);
			if (map.containsKey(inId))
			{
				return map.get(inId);
			}
		}
		return new Integer(0);
	}

	@Override
	//this can be used by clients for example to get the total number of unique likes of
	//items... using the title as the key here and the facebook user ids as the values in the set
	//lets go back to the scenario a comment above about the 10 pages, 8 unique. The key will correspsond to 
	//the page title - so hotel, balloon travel company etc and the set here will contain the unique set of page
	//ids so in this case 8.
	public Set<String> getUniqueCountIds(String inKey)
	{
		// For a known key this is the live key set of the stored map, so removing from it drops
		// those counts. An unknown key gives a new empty set.
		if (getCountUniqueMap().containsKey(inKey))
		{
			//return the keys for output
			return getCountUniqueMap().get(inKey).keySet();
		}
		return new HashSet();
	}

	//This should return the sum total of all unique page ids
	//Following our example above, this should be 8
	@Override
	public int sumAllUniqueOccurrences(String inKey)
	{
		// Counts distinct ids, not increments. With {a=2, b=1} the result is 2.
		int sum = 0;
		if (getCountUniqueMap().containsKey(inKey))
		{		
			//the number of unique likes is the size of the map
			sum = getCountUniqueMap().get(inKey).keySet().size();	
		}	
		return sum;
	}

	public Object loadObjectByField(String inSearcher, String inField, String inValue)
	{
		if (inSearcher == null || inField == null || inValue == null)
		{
			return null;
		}
		// Unlike BaseReport, "user" gets no "system" catalog lookup here.
		return getMediaArchive().getSearcher(inSearcher).searchByField(inField, inValue);
	}

	public Object getDisplayValue(String inSearcher, String inField, String inValue, String inDisplay, Object inDefault)
	{
		if (inSearcher == null || inField == null || inValue == null)
		{
			return inDefault;
		}
		Data data = (Data) getMediaArchive().getSearcher(inSearcher).searchByField(inField, inValue);
		if (data == null || data.get(inDisplay) == null)
		{
			return inDefault;
		}
		return data.get(inDisplay);
	}

	//this is to safely convert a string value to a double that could have commas or dollar signs
	public double getDouble(String inValue, double inDefault)
	{
		// A null inValue throws inside the try, so it also returns inDefault. Example: "$1,250"
		// parses as 1250.0.
		try
		{
			//lets remove the commas here in case there are any
			return Double.parseDouble(inValue.replace(",", "").replace("$", ""));
		}
		catch (Exception e)
		{
			//take the value passed as the default value
			return inDefault;
		}
	}

}
