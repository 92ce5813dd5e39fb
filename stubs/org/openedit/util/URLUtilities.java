/*
 * Stand-in for the host framework: escapes text for XML and gives the home prefix of the
 * application that relative links start with.
 */
package org.openedit.util;

public class URLUtilities
{
	protected String fieldHomePrefix;

	public URLUtilities()
	{
		this("");
	}

	public URLUtilities(String inHomePrefix)
	{
		fieldHomePrefix = inHomePrefix;
	}

	public String relativeHomePrefix()
	{
		return fieldHomePrefix;
	}

	public static String xmlEscape(String inText)
	{
		if (inText == null)
		{
			return null;
		}
		StringBuilder out = new StringBuilder(inText.length());
		for (int i = 0; i < inText.length(); i++)
		{
			char c = inText.charAt(i);
			switch (c)
			{
				case '&':
					out.append("&amp;");
					break;
				case '<':
					out.append("&lt;");
					break;
				case '>':
					out.append("&gt;");
					break;
				case '"':
					out.append("&quot;");
					break;
				case '\'':
					out.append("&apos;");
					break;
				default:
					out.append(c);
			}
		}
		return out.toString();
	}
}
