/*
 * Serializes a test node into a single dom4j "testnode" element. The question id and node id come
 * first, then node properties as attributes. When a response exists, its text becomes the element
 * text and its properties are added as attributes, followed by the elapsed seconds.
 */
package org.cytazo.testbench;

import java.util.Iterator;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class XmlTestNodeBuilder
{
	public Element toXml(TestNode inQ)
	{
		return populateDefaultNode(inQ);
	}
	
	public Element populateDefaultNode(TestNode testnode)
	{
		Element testentry = DocumentHelper.createElement("testnode");		
		// The questionid and id attributes are written only when the node has a question.
		if(testnode.getQuestion() != null)
		{
			testentry.addAttribute("questionid", testnode.getQuestion().getId());
			testentry.addAttribute("id", testnode.getId());
		}
		Iterator iterator = testnode.getProperties().keySet().iterator();
		while(iterator.hasNext())
		{
			String prop = (String)iterator.next();
			String value = testnode.get(prop);
			// responsetext and responseid are excluded, as are null values.
			if(!"responsetext".equals(prop) && value != null && !"responseid".equals(prop))
			{
				testentry.addAttribute(prop, value);
			}
		}
		Response resp = testnode.getResponse();
		if(resp != null)
		{
			if(resp.getText() != null)
			{
				testentry.setText(resp.getText());
			}
			iterator = resp.getProperties().keySet().iterator();
			while(iterator.hasNext())
			{
				String prop = (String)iterator.next();
				String value = resp.get(prop);
				// Response properties are written after the node properties, and responsetext is
				// excluded here as well.
				if(!"responsetext".equals(prop) && value != null)
				{
					testentry.addAttribute(prop, value);
				}
			}
			// timespent is written only when a response exists.
			testentry.addAttribute("timespent", String.valueOf(testnode.getElapsedSeconds()));
		}
		return testentry;
	}

}
