/*
 * Stand-in for the host framework: escapes text for XML and gives the home prefix that relative
 * links start with, which is empty as the application is served from the root.
 */
package org.openedit.util;

public class URLUtilities
{
	public String relativeHomePrefix()
	{
		return "";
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
