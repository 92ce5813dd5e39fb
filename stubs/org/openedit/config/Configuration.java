/*
 * Stand-in for the host framework: one configuration element and its attributes, read from a dom4j
 * element.
 */
package org.openedit.config;

import org.dom4j.Element;

public class Configuration
{
	protected Element fieldElement;

	public Configuration(Element inElement)
	{
		fieldElement = inElement;
	}

	public String getAttribute(String inName)
	{
		return fieldElement.attributeValue(inName);
	}
}
