/*
 * Stand-in for the TinCanJava xAPI client library: the xAPI interaction types
 * of a question activity, with their JSON names.
 */
package com.rusticisoftware.tincan;

public enum InteractionType
{
	CHOICE("choice"),
	FILL_IN("fill-in"),
	LONG_FILL_IN("long-fill-in"),
	OTHER("other");

	protected final String fieldText;

	InteractionType(String inText)
	{
		fieldText = inText;
	}

	/** Types that have no constant here are read as OTHER. */
	static InteractionType fromText(String inText)
	{
		for (InteractionType type : values())
		{
			if (type.fieldText.equals(inText))
			{
				return type;
			}
		}
		return OTHER;
	}
}
