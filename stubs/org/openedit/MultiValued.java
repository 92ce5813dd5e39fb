// Stand-in for the host framework's multi-value marker: values of one field are kept joined by " | ".
package org.openedit;

import java.util.Collection;
import java.util.regex.Pattern;

public interface MultiValued extends Data
{
	Pattern VALUEDELMITER = Pattern.compile("\\s*\\|\\s*");

	Collection<String> getValues(String inKey);
}
