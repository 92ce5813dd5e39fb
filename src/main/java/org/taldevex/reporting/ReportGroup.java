/*
 * Declares one labelled group of a report: named money totals that can be added as Money or as a
 * string, a map of float values, a row count and the group's hit tracker, plus per-source tallies
 * of distinct values that can be summed.
 */
package org.taldevex.reporting;

import java.util.Map;
import java.util.Set;

import org.openedit.Data;
import org.openedit.hittracker.HitTracker;
import org.openedit.money.Money;

public interface ReportGroup
{

	public String getLabel();

	public Map<String, Money> getMoneyMap();

	public void addMoney(String name, Money inAmount);

	public void addMoneyAsString(String name, String inMoney);

	public Money getMoney(String name, String inDefault);

	public Map<String, Float> getFloatMap();

	public int getCount();

	public Object load(Data data);

	public HitTracker getHitTracker();

	public void incrementUniqueCount(String inSourceName, String inUniqueValue);
	
	public Integer getUniqueCount(String inSourceName, String inUniqueValue);

	public Set<String> getUniqueCountIds(String inOption);
	
	public int sumAllUniqueOccurrences(String inCountID);

}
