/*
 * Holds a pair of timed tide readings and derives a duration, a range and an expected height from
 * them. The expected height starts from the low-time reading and moves by an adjustment read from
 * the range data under the lookup column: down when the low-time reading is the higher one, up
 * otherwise. Each derived value needs its source fields set first.
 */
package org.taldevex.marine;

import java.util.Date;

import org.openedit.data.BaseData;

public class TideData
{
	protected Date fieldLowerTime;
	protected Date fieldHigherTime;
	protected Double fieldLowTimeHeight;
	protected Double fieldHighTimeHeight;
	protected Date fieldTargetDate;
	protected BaseData fieldDurationData;
	
	protected String fieldLookupColumn;
	protected BaseData fieldRangeData;

	
	public BaseData getRangeData()
	{
		return fieldRangeData;
	}

	public void setRangeData(BaseData inRangeData)
	{
		fieldRangeData = inRangeData;
	}

	public BaseData getDurationData()
	{
		return fieldDurationData;
	}

	public void setDurationData(BaseData inDurationData)
	{
		fieldDurationData = inDurationData;
	}

	
	
	public String getLookupColumn()
	{
		return fieldLookupColumn;
	}

	public void setLookupColumn(String inLookupColumn)
	{
		fieldLookupColumn = inLookupColumn;
	}

	public Date getTargetDate()
	{
		return fieldTargetDate;
	}

	public void setTargetDate(Date inTargetDate)
	{
		fieldTargetDate = inTargetDate;
	}

	public Double getLowTimeHeight()
	{
		return fieldLowTimeHeight;
	}

	public void setLowTimeHeight(Double inLowTimeHeight)
	{
		fieldLowTimeHeight = inLowTimeHeight;
	}

	public Double getHighTimeHeight()
	{
		return fieldHighTimeHeight;
	}

	public void setHighTimeHeight(Double inHighTimeHeight)
	{
		fieldHighTimeHeight = inHighTimeHeight;
	}

	public Date getLowerTime()
	{
		return fieldLowerTime;
	}

	public void setLowerTime(Date inLowerTime)
	{
		fieldLowerTime = inLowerTime;
	}

	public Date getHigherTime()
	{
		return fieldHigherTime;
	}

	public void setHigherTime(Date inHigherTime)
	{
		fieldHigherTime = inHigherTime;
	}

	public long getDurationInMinutes()
	{
		// Both times must be set. Integer division truncates, so 10:00 to 11:30:45 gives 5445000
		// ms and then 90 minutes; the result is negative if the higher time is earlier.
		long diff = getHigherTime().getTime() - getLowerTime().getTime();
		return diff / 1000 / 60;
	}

	/**
	 * Range is the difference between the two readings
	 */
	public Double getRange()
	{
		// Both heights must be non-null for unboxing, so heights of 1.2 and 3.0 give 1.8.
		return Math.abs(getLowTimeHeight() - getHighTimeHeight());
	}
	public double getExpectedTide()
	{
		double adjustment = getAdjustment();
		
		// With a low-time height of 3.0, a high-time height of 1.2 and an adjustment of 0.5, the
		// tide counts as dropping and the result is 2.5.
		boolean dropping = getLowTimeHeight() > getHighTimeHeight();
		if( dropping )
		{
			return getLowTimeHeight() - adjustment;
		}
		//we think its rising
		return getLowTimeHeight() + adjustment;
	}
	
	public double getAdjustment()
	{
		// Needs both the range data and the lookup column set.
		return getRangeData().getDouble(getLookupColumn());
	}

}
