/*
 * Stand-in for the host framework: fills ${name} variables in a text with the values of a map.
 * A variable with no value in the map is left as written.
 */
package org.openedit.util;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Replacer
{
	protected static final Pattern VARIABLE = Pattern.compile("\\$\\{([^}]+)\\}");

	public String replace(String inText, Map inValues)
	{
		if (inText == null)
		{
			return null;
		}
		Matcher matcher = VARIABLE.matcher(inText);
		StringBuilder out = new StringBuilder();
		while (matcher.find())
		{
			Object value = inValues.get(matcher.group(1).trim());
			String replacement = value == null ? matcher.group() : String.valueOf(value);
			matcher.appendReplacement(out, Matcher.quoteReplacement(replacement));
		}
		matcher.appendTail(out);
		return out.toString();
	}
}
