package org.cytazo.testbench;

import org.openedit.users.User;

/**
 * Source of Test instances, looked up by test id together with a user.
 */
public interface TestArchive
{
	Test getTestById(String inTestId, User inUser) throws Exception;

	/**
	 * Clears the tests held by this archive.
	 */
	void clear();

}
