package org.taldevex.tincan;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Classic LZW over the characters of a string, as used for the "d" array of the suspend_data
 * state. A single character is its own code and new phrases get codes from 256 upward.
 */
public class Lzw
{
	public static List<Integer> compress(String inText)
	{
		List<Integer> codes = new ArrayList<Integer>();
		Map<String, Integer> dictionary = new HashMap<String, Integer>();
		String phrase = "";
		for (char c : inText.toCharArray())
		{
			String joined = phrase + c;
			if (phrase.isEmpty() || dictionary.containsKey(joined))
			{
				phrase = joined;
				continue;
			}
			codes.add(phrase.length() == 1 ? phrase.charAt(0) : dictionary.get(phrase));
			dictionary.put(joined, 256 + dictionary.size());
			phrase = String.valueOf(c);
		}
		if (!phrase.isEmpty())
		{
			codes.add(phrase.length() == 1 ? phrase.charAt(0) : dictionary.get(phrase));
		}
		return codes;
	}

	public static String decompress(List<Integer> inCodes)
	{
		StringBuilder out = new StringBuilder();
		Map<Integer, String> dictionary = new HashMap<Integer, String>();
		String previous = null;
		for (int code : inCodes)
		{
			String entry;
			if (code < 256)
			{
				entry = String.valueOf((char) code);
			}
			else if (dictionary.containsKey(code))
			{
				entry = dictionary.get(code);
			}
			else
			{
				// the code being defined by this very step
				entry = previous + previous.charAt(0);
			}
			if (previous != null)
			{
				dictionary.put(256 + dictionary.size(), previous + entry.charAt(0));
			}
			out.append(entry);
			previous = entry;
		}
		return out.toString();
	}
}
