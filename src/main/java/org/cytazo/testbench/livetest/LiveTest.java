/*
 * Search-hit record that also carries the TestPlan it belongs to, so callers can read the plan's
 * id straight from the record.
 */
package org.cytazo.testbench.livetest;

import org.entermediadb.elasticsearch.SearchHitData;
import org.cytazo.testbench.TestPlan;
import org.openedit.MultiValued;
import org.openedit.data.SaveableData;

public class LiveTest extends SearchHitData implements MultiValued, SaveableData
{

	protected TestPlan fieldTestPlan;
	
	public TestPlan getTestPlan()
	{
		return fieldTestPlan;
	}
	public void setTestPlan(TestPlan inTestPlan)
	{
		fieldTestPlan = inTestPlan;
	}
	
	/**
	 * Needs setTestPlan to have been called with a non-null plan first.
	 */
	public String getPlanId()
	{
		return getTestPlan().getId();
	}
	
	
}
