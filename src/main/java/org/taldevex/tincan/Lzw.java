package org.taldevex.tincan;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Classic LZW over the characters of a string, as used for the "d" array of the suspend_data
 * state. A single character is its own code and new phrases get codes from 256 upward.
 * A character above 255 is also its own code: the first time it is sent that code is reserved,
 * so later phrases skip it. If a phrase already holds that code, the character is sent as its
 * negative code instead.
 */
public class Lzw
{
	public static List<Integer> compress(String inText)
	{
		List<Integer> codes = new ArrayList<Integer>();
		Map<String, Integer> dictionary = new HashMap<String, Integer>();
		Set<Integer> used = new HashSet<Integer>();
		int next = 256;
		String phrase = "";
		for (char c : inText.toCharArray())
		{
			String joined = phrase + c;
			if (phrase.isEmpty() || dictionary.containsKey(joined))
			{
				phrase = joined;
				continue;
			}
			codes.add(code(phrase, dictionary, used));
			while (used.contains(next))
			{
				next++;
			}
			dictionary.put(joined, next);
			used.add(next);
			next++;
			phrase = String.valueOf(c);
		}
		if (!phrase.isEmpty())
		{
			codes.add(code(phrase, dictionary, used));
		}
		return codes;
	}

	protected static int code(String inPhrase, Map<String, Integer> inDictionary, Set<Integer> inUsed)
	{
		Integer code = inDictionary.get(inPhrase);
		if (code != null)
		{
			return code;
		}
		int c = inPhrase.charAt(0);
		if (c < 256)
		{
			return c;
		}
		code = inUsed.contains(c) ? -c : c;
		inDictionary.put(inPhrase, code);
		inUsed.add(code);
		return code;
	}

	public static String decompress(List<Integer> inCodes)
	{
		StringBuilder out = new StringBuilder();
		Map<Integer, String> dictionary = new HashMap<Integer, String>();
		int next = 256;
		String previous = null;
		for (int code : inCodes)
		{
			while (dictionary.containsKey(next))
			{
				next++;
			}
			String entry;
			boolean literal = false;
			if (code < 0)
			{
				entry = String.valueOf((char) -code);
			}
			else if (code < 256)
			{
				entry = String.valueOf((char) code);
			}
			else if (dictionary.containsKey(code))
			{
				entry = dictionary.get(code);
			}
			else if (previous != null && code == next)
			{
				entry = previous + previous.charAt(0);
			}
			else
			{
				entry = String.valueOf((char) code);
				literal = true;
			}
			if (previous != null)
			{
				dictionary.put(next, previous + entry.charAt(0));
				next++;
			}
			if (literal)
			{
				dictionary.put(code, entry);
			}
			out.append(entry);
			previous = entry;
		}
		return out.toString();
	}
}
