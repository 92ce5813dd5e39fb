package org.taldevex.marine;

import java.util.Date;
import java.util.Iterator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.openedit.CatalogEnabled;
import org.openedit.Data;
import org.openedit.ModuleManager;
import org.openedit.data.BaseData;
import org.openedit.data.Searcher;
import org.openedit.data.SearcherManager;
import org.openedit.hittracker.HitTracker;
import org.openedit.util.DateStorageUtil;

/**
 * Looks up tide readings for a location and picks the nearest rows from the tideduration and
 * tiderange tables. Every searcher comes from the catalog set through setCatalogId.
 */
public class TideUtil implements CatalogEnabled {
	protected String fieldCatalogId;
	protected ModuleManager fieldModuleManager;
	protected SearcherManager fieldSearcherManager;
	
	private static final Log log = LogFactory.getLog(TideUtil.class);
	
	public SearcherManager getSearcherManager()
	{
		return fieldSearcherManager;
	}

	public void setSearcherManager(SearcherManager inSearcherManager)
	{
		fieldSearcherManager = inSearcherManager;
	}
	
	@Override
	public String getCatalogId()
	{
		return fieldCatalogId;
	}

	@Override
	public void setCatalogId(String inCatalogId)
	{
		fieldCatalogId = inCatalogId;
	}

	
	public ModuleManager getModuleManager()
	{
		return fieldModuleManager;
	}

	public void setModuleManager(ModuleManager inModuleManager)
	{
		fieldModuleManager = inModuleManager;
	}
	
	
	
	/**
	 * Parses inDate from the storage date format and looks up the tide data.
	 */
	public TideData getTideData(String inLocation, String inDate)
	{
		// The string must be in the storage date format that DateStorageUtil parses.
		Date date = DateStorageUtil.getStorageUtil().parseFromStorage(inDate);
		return getTideData(inLocation, date);		
	}
	
	public TideData getTideData(String inLocation, Date inTargetDate)
	{
		Searcher tiderangesearcher = getSearcherManager().getSearcher(getCatalogId(), "tiderange");
		Searcher tidedurationsearcher = getSearcherManager().getSearcher(getCatalogId(), "tideduration");

		Searcher locationsearcher = getSearcherManager().getSearcher(getCatalogId(), "tidelocation"); 
		Data location = (Data) locationsearcher.searchById(inLocation);

		TideData tidedata = new TideData();
		
		Searcher tides = getSearcherManager().getSearcher(getCatalogId(), "tides");
		// Sorting by tidedate lets the scan below treat each pair of neighbouring readings as one
		// time interval.
		HitTracker tidelist = tides.query().exact("tidelocation", inLocation).sort("tidedate").search();
		
		Data previous = null;
		// Walks neighbouring pairs (previous, timedata). The first pass takes two hits, so the
		// first pair is hits 0 and 1; a single reading makes no pair.
		for(Iterator iterator = tidelist.iterator(); iterator.hasNext();)
		{
			if(previous == null)
			{
				previous = (Data) iterator.next();
				if(!iterator.hasNext())
				{
					break;
				}
			}
			Data timedata =  (Data) iterator.next();
			Date earlier = (Date) previous.getValue("tidedate");
			Date later = (Date) timedata.getValue("tidedate");
			log.info("Checking times: " + earlier + " to " + later);
			
			// Both tests include the reading times, so a target equal to a reading time matches.
			// If no pair brackets the target, there is no tide data and null is returned.
			if(!inTargetDate.before(earlier)) 
			{
				if(!inTargetDate.after(later)) //Target date is between earlier and later
				{
					tidedata.setTargetDate(inTargetDate);
					tidedata.setLowerTime(earlier);
					tidedata.setHigherTime(later);
					tidedata.setLowTimeHeight((Double) previous.getValue("tideheight"));
					tidedata.setHighTimeHeight((Double) timedata.getValue("tideheight"));
					
					log.info("Chose times: " + earlier + " to " + later);
					break;
				}
			}
			// The later reading becomes the earlier one of the next pair.
			previous = timedata;
		}
		if(tidedata.getTargetDate() == null)
		{
			return null;
		}
		
		// Both steps read the interval fields set above. populateDuration also picks the lookup
		// column from the minutes between the earlier reading and the target.
		populateDuration(tidedata);
		populateRange(tidedata);
		log.info("Lookup column was: " + tidedata.getLookupColumn());
		log.info("Expected tide was: " + tidedata.getExpectedTide());
		return tidedata;
	}
	
	/**
	 * Picks the tiderange row nearest the data's range, from the first pair of rows whose higher
	 * row is not below it, else the last pair. On a tie the lower row wins. Example: a range of 3.4
	 * between rows 3 and 4 is 0.4 and 0.6 away, so row 3 is used. A range outside the rows takes
	 * the nearest end row, and a table of one row takes that row.
	 */
	protected void populateRange(TideData inTidedata)
	{
		Searcher tiderangesearcher = getSearcherManager().getSearcher(getCatalogId(), "tiderange");
		HitTracker ranges = tiderangesearcher.query().all().sort("tiderange").search();
		double tiderange = inTidedata.getRange();

		BaseData previous = null;
		BaseData found = null;
		for (Iterator iterator = ranges.iterator(); iterator.hasNext();)
		{
			if(previous == null)
			{
				previous = (BaseData) iterator.next();
			}
			BaseData row = iterator.hasNext() ? (BaseData) iterator.next() : previous;
			
			double low = previous.getDouble("tiderange");
			double high = row.getDouble("tiderange");
			if(tiderange <= high || !iterator.hasNext())
			{
				if(Math.abs(tiderange - low)  > Math.abs(tiderange - high))
				{
					found = row;
				}
				else
				{
					found = previous;
				}
				break;
			}
			previous = row;
		}
		inTidedata.setRangeData(found);
	}
	
	
	/**
	 * Picks the nearest tideduration row, by minutes, with the same bracketing and tie rule.
	 * Example: 95 between rows 90 and 120 is 5 and 25 away, so row 90. It then picks a column
	 * letter in that row by the minutes from the earlier reading to the target.
	 */
	protected void populateDuration(TideData inTidedata)
	{
		Searcher tidedurationsearcher = getSearcherManager().getSearcher(getCatalogId(), "tideduration");
		HitTracker durations = tidedurationsearcher.query().all().sort("tideduration").search();
		long tideduration = inTidedata.getDurationInMinutes();
		
		
		//TODO: Add these numbers to the model
		BaseData previous = null;
		BaseData found = null;
		for (Iterator iterator = durations.iterator(); iterator.hasNext();)
		{
			if(previous == null)
			{
				previous = (BaseData) iterator.next();
			}
			BaseData row = iterator.hasNext() ? (BaseData) iterator.next() : previous;
			
			long low = previous.getLong("tideduration");
			long high = row.getLong("tideduration");
			if(tideduration <= high || !iterator.hasNext())
			{
				if(Math.abs(tideduration - low)  > Math.abs(tideduration - high))
				{
					found = row;
				}
				else
				{
					found = previous;
				}
				break;
			}
			else
			{
				previous = row;
			}
		}
		inTidedata.setDurationData(found);
		
		//Now the columns
		Character prev = 'A';
		
		long minutes = (inTidedata.getTargetDate().getTime() - inTidedata.getLowerTime().getTime()) / 1000 / 60;
		// Columns A to J are compared as rising values. Each neighbouring pair is tested, the
		// nearer letter is kept, and a tie keeps the lower letter. Minutes outside the columns
		// take the nearest end letter.
		for (Character ch = 'B'; ch <= 'J'; ch++) 
		{
			double low = found.getDouble(prev.toString());
			double high = found.getDouble(ch.toString());
			
			if(minutes <= high || ch == 'J')
			{
				if(Math.abs(minutes - low)  > Math.abs(minutes - high))
				{
					inTidedata.setLookupColumn(ch.toString());
				}
				else
				{
					inTidedata.setLookupColumn(prev.toString());
				}
				break;
			}	
			prev = ch;
		}	
		log.info("Selected Column: " + inTidedata.getLookupColumn());
		
	}
}
