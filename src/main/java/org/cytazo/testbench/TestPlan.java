/*
 * Holds a test plan: an ordered list of plan entries, a map from category id to question count,
 * and timing settings, on top of the generic property store inherited from BaseData. The keys
 * "time", "timed" and "testtype" are routed by setProperty, setValue and get to typed fields
 * instead of the inherited store. Entry navigation finds an entry by id and then moves through the
 * list by position. hasPassed first checks a permission flag on the request, then the stored test
 * records, then activity statements.
 */
package org.cytazo.testbench;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.openedit.Data;
import org.openedit.WebPageRequest;
import org.openedit.data.BaseData;
import org.openedit.data.Searcher;
import org.openedit.users.User;

public class TestPlan extends BaseData 
{
	protected boolean fieldAllowDuplicates;
	
	protected int fieldTotalQuestions;
	
	/**
	 * Maps category id to the number of questions for that category; created lazily as a HashMap.
	 */
	protected Map fieldCategories;
	
	/**
	 * Order matters: getNextEntry, getPreviousEntry and the indexed addPlanEntry all work by list
	 * position.
	 */
	protected List fieldPlanEntries;
	
	public List getPlanEntries()
	{
		if(fieldPlanEntries == null)
		{
			fieldPlanEntries = new ArrayList();
		}
		return fieldPlanEntries;
	}
	
	/**
	 * Example: with three entries and the id of the last one, index is 2, and 2 < 2 fails, so null
	 * is returned. An unknown id makes indexOf return -1, so the first entry is returned whenever
	 * the list is not empty.
	 */
	public PlanEntry getNextEntry(String inCurrentEntry)
	{
		PlanEntry entry = getPlanEntry(inCurrentEntry);
		int index = getPlanEntries().indexOf(entry);
		int size = getPlanEntries().size();
		if(index < size-1)
		{
			return (PlanEntry)getPlanEntries().get(index + 1);
		}
		return null;
	}
	
	/**
	 * An unknown id gives index -1, and the first entry gives index 0; both return null.
	 */
	public PlanEntry getPreviousEntry(String inCurrentEntry)
	{
		PlanEntry entry = getPlanEntry(inCurrentEntry);
		int index = getPlanEntries().indexOf(entry);
		if(index > 0)
		{
			return (PlanEntry)getPlanEntries().get(index - 1);
		}
		return null;
	}
	
	public void setPlanEntries(List inPlanEntries)
	{
		// The given list is kept as is, so later addPlanEntry calls add to it.
		fieldPlanEntries = inPlanEntries;
	}
	
	private static final Log log = LogFactory.getLog(TestPlan.class);

	public void setTestType(String inTestType)
	{
		testType = inTestType;
	}
	

	public Map getCategories()
	{
		if(fieldCategories == null)
		{
			fieldCategories = new HashMap();
		}
		return fieldCategories;
	}

	
	public void setCategories(Map inCategories)
	{
		fieldCategories = inCategories;
	}

	
	public String getCreatedBy()
	{
		return createdBy;
	}

	public int getTotalQuestions()
	{
		return fieldTotalQuestions;
	}

	
	public void setTotalQuestions(int inTotalQuestions)
	{
		fieldTotalQuestions = inTotalQuestions;
	}

	
	public int getTime()
	{
		return fieldTime;
	}

	
	public void setTime(int inTime)
	{
		fieldTime = inTime;
	}

	/**
	 * Defaults to Integer.MAX_VALUE when no time is set; get("time") then returns "2147483647".
	 */
	protected int fieldTime = Integer.MAX_VALUE;
	private boolean timed;
	private String createdBy;
	private String testType;

	
	public void setTimed(boolean inTimed)
	{
		timed = inTimed;
	}

	
	public boolean isAllowDuplicates()
	{
		return fieldAllowDuplicates;
	}

	
	public void setAllowDuplicates(boolean inAllowDuplicates)
	{
		fieldAllowDuplicates = inAllowDuplicates;
	}

	
	public boolean isTimed()
	{
		return timed;
	}

	
	public void setCreatedBy(String inCreatedBy)
	{
		createdBy = inCreatedBy;
	}
	
	public void addCategory(Category inCat, int inCount)
	{
		// Keyed by category id, so adding the same category again replaces its count.
		getCategories().put(inCat.getId(), inCount);
	}
	
	public int getQuestionCount(String inCategoryId)
	{
		// For an id not in the map, get returns null and unboxing it throws NullPointerException.
		return (Integer)getCategories().get(inCategoryId);
	}
	
	public Set getCategoryList()
	{
		// The key set is a view backed by the categories map.
		return getCategories().keySet();
	}

	
	public String getTestType()
	{
		return testType;
	}

	/**
	 * Stores minutes times 60 in time; for example, 45 minutes gives 2700.
	 */
	public void setMinutes(int inMinutes)
	{
		setTime(inMinutes * 60);
	}

	/**
	 * A value that does not parse as an int is logged and the previous time is kept. For "timed",
	 * Boolean.parseBoolean gives true only for "true" in any letter case. Every other key goes to
	 * BaseData.
	 */
	public void setProperty(String inId, String inValue) 
	{
		if ("time".equals(inId))
		{
			try 
			{
				int time = Integer.parseInt(inValue);
				setTime(time);
			}
			catch (Exception e) 
			{
				log.info("Time was invalid, skipping.");
			}
		}
		else if ("timed".equals(inId))
		{
			setTimed(Boolean.parseBoolean(inValue));
		}
		else if ("testtype".equals(inId))
		{
			setTestType(inValue);
		}
		else
		{
			super.setProperty(inId, inValue);
		}
	}

	/**
	 * Same routing as setProperty, but values are converted with toString. A null "time" value
	 * throws inside the try and is only logged.
	 */
	public void setValue(String inId, Object inValue) 
	{
		if ("time".equals(inId))
		{
			try 
			{
				int time = Integer.parseInt(inValue.toString());
				setTime(time);
			}
			catch (Exception e) 
			{
				log.info("Time was invalid, skipping.");
			}
		}
		else if ("timed".equals(inId))
		{
			setTimed(Boolean.parseBoolean(inValue.toString()));
		}
		else if ("testtype".equals(inId))
		{
			// A null test type is passed to BaseData, so the testType field keeps its old value
			// and get("testtype") keeps returning it.
			if(inValue != null)
			{
				setTestType(inValue.toString());
			}
			else
			{
				super.setValue(inId, inValue);
			}
		}
		else
		{
			super.setValue(inId, inValue);
		}
	}
	
	/**
	 * These three keys are always read from the typed fields, never from the inherited store.
	 */
	public String get(String inId) 
	{
		if ("time".equals(inId))
		{
			return Integer.toString(getTime());
		}
		if ("testtype".equals(inId))
		{
			return getTestType();
		}
		if ("timed".equals(inId))
		{
			if(isTimed())
			{
				return "true";
			}
			else
			{
				return "false";
			}
		}
		return super.get(inId);
	}

	public void addPlanEntry(PlanEntry inEntry)
	{
		// Null entries are silently ignored.
		if(inEntry != null)
		{
			getPlanEntries().add(inEntry);
		}
	}
	
	public PlanEntry getPlanEntry(String inId)
	{
		Iterator iterator = getPlanEntries().iterator();
		while(iterator.hasNext()) 
		{
			PlanEntry entry = (PlanEntry)iterator.next();
			// Linear scan that returns the first match; entries without an id are skipped, so a
			// null inId matches nothing.
			if(entry.getId() != null && entry.getId().equals(inId))
			{
				return entry;
			}
		}
		return null;
	}

	/**
	 * Checks to see if a question with a specified id appears in the test plan already
	 * @param inId
	 */
	public boolean containsEntryForQuestion(String inId) 
	{
		Iterator iterator = getPlanEntries().iterator();
		while(iterator.hasNext()) 
		{
			PlanEntry entry = (PlanEntry)iterator.next();
			// Only entries whose "type" is "question" count; inId must not be null, because equals
			// is called on it.
			if("question".equals(entry.get("type")) && inId.equals(entry.get("questionid")))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * adds a plan entry to the list at a specified index
	 * @param inI
	 * @param inEntry
	 */
	public void addPlanEntry(int inI, PlanEntry inEntry) 
	{
		// No null check here; the index must be between 0 and the list size, or the list throws
		// IndexOutOfBoundsException.
		getPlanEntries().add(inI, inEntry);
	}

	/**
	 * This gets the entries in the test plan that have a time code.
	 * This also sorts them in ascending order by time code.
	 * @return List
	 */
	public List getTimedEntries() 
	{
		List entries = new ArrayList();
		Iterator iterator = getPlanEntries().iterator();
		while(iterator.hasNext()) 
		{
			PlanEntry entry = (PlanEntry)iterator.next();
			// Entries whose timecode is null or empty are left out.
			if(entry.get("timecode") != null && !"".equals(entry.get("timecode")))
			{
				entries.add(entry);
			}
		}
		// Sorting parses every timecode, so a non-numeric timecode throws NumberFormatException
		// out of this method.
		Collections.sort(entries, new TimePlanEntryComparator());
		return entries;
	}


	/**
	 * Compares timecodes as integers, so "9" sorts before "10", unlike string order.
	 */
	class TimePlanEntryComparator implements Comparator  
	{
		public int compare(Object inOne, Object inTwo)  
		{
			PlanEntry entry1 = (PlanEntry)inOne;
			PlanEntry entry2 = (PlanEntry)inTwo;
			int timeone = Integer.parseInt(entry1.get("timecode"));
			int timetwo = Integer.parseInt(entry2.get("timecode"));
			if(timeone < timetwo)
			{
				return -1;
			}
			else if(timetwo < timeone)
			{
				return 1;
			}
			return 0;
		}
	}
	
	public boolean hasPassed(User inUser, TestBench inBench)
	{
		// Passing a null request skips the permission check.
		return hasPassed(null, inUser, inBench);
	}
	
	public boolean hasPassed(WebPageRequest inReq, User inUser, TestBench inBench)
	{
		if(inReq != null)
		{
			// Only an explicit false denies; a missing flag falls through to the record lookups.
			Boolean permission = (Boolean)inReq.getPageValue("canviewplan-" + getId());
			if(permission != null && permission == false)
			{
				return false;
			}
		}

		Searcher tests = inBench.getTestSearcher();
		// Passed if any test record for this user and plan has passed set to "true".
		Data test = tests.query().exact("user", inUser.getId()).exact("passed", "true").exact("plan", getId()).searchOne();
		if(test != null)
		{
			return true;
		}
		Searcher statementSearcher = inBench.getSearcher("lrsactivities");
		// Matches verbid with contains rather than exact, so any verb id that contains "passed"
		// counts.
		Data statement = statementSearcher.query().exact("userid", inUser.getId()).contains("verbid", "passed").exact("testplan", getId()).searchOne();
		if(statement == null)
		{
			return false;
		}
		return true;
	}
	
}
