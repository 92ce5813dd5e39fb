/*
 * Stand-in for the host framework: makes a random password of letters and digits.
 */
package org.openedit.users.authenticate;

import java.security.SecureRandom;

public class PasswordGenerator
{
	protected static final String CHARACTERS = "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz23456789";
	protected static final int LENGTH = 10;
	protected static final SecureRandom RANDOM = new SecureRandom();

	public String generate()
	{
		StringBuilder password = new StringBuilder(LENGTH);
		for (int i = 0; i < LENGTH; i++)
		{
			password.append(CHARACTERS.charAt(RANDOM.nextInt(CHARACTERS.length())));
		}
		return password.toString();
	}
}
