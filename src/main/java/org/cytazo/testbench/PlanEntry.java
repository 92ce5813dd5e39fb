/*
 * BaseData record of entry properties, plus a settable TestPlan reference.
 */
package org.cytazo.testbench;

import org.openedit.data.BaseData;

public class PlanEntry extends BaseData 
{	protected TestPlan fieldTestPlan;

	public TestPlan getTestPlan() 
	{
		return fieldTestPlan;
	}

	public void setTestPlan(TestPlan inTestPlan) {
		fieldTestPlan = inTestPlan;
	}

}
