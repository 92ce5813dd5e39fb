/*
 * Declares storage operations for test plans: create, look up by name, save for a user, delete,
 * list all, and clear.
 */
package org.cytazo.testbench;

import java.util.List;

import org.openedit.users.User;

public interface TestPlanArchive
{

	void saveTestPlan(TestPlan inTestPlan, User inUser) throws Exception;

	void clear();

	TestPlan createTestPlan(String inString);

	TestPlan getTestPlan(String inTestPlanName);
	
	void deleteTestPlan(TestPlan inTestplan);

	List getAllPlans();

}
