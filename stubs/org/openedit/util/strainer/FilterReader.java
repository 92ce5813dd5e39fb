// Stand-in for the host framework's filter reader: makes a filter from the first element inside a
// page's <permission>: <action name="Bean.method"> gives an ActionFilter, <filter class="..."> an
// instance of that class, given the element as its configuration when it takes one. Other attributes
// and <property name="x">value</property> children become the filter's properties.
package org.openedit.util.strainer;

import java.lang.reflect.Method;
import java.util.Arrays;

import org.dom4j.Attribute;
import org.dom4j.Element;
import org.openedit.ModuleManager;
import org.openedit.OpenEditException;
import org.openedit.config.Configuration;

public class FilterReader
{
	protected ModuleManager fieldModuleManager;

	public ModuleManager getModuleManager()
	{
		return fieldModuleManager;
	}

	public void setModuleManager(ModuleManager inModuleManager)
	{
		fieldModuleManager = inModuleManager;
	}

	public Filter readFilter(Element inElement)
	{
		Filter filter;
		if ("action".equals(inElement.getName()))
		{
			filter = new ActionFilter(inElement.attributeValue("name"), getModuleManager());
		}
		else if ("filter".equals(inElement.getName()))
		{
			try
			{
				Class type = Class.forName(inElement.attributeValue("class"));
				filter = (Filter) type.getDeclaredConstructor().newInstance();
				for (Method method : type.getMethods())
				{
					if ("setConfiguration".equals(method.getName()) && Arrays.equals(method.getParameterTypes(), new Class[] { Configuration.class }))
					{
						method.invoke(filter, new Configuration(inElement));
					}
				}
			}
			catch (Exception ex)
			{
				throw new OpenEditException(ex);
			}
		}
		else
		{
			throw new OpenEditException("Unknown filter element " + inElement.getName());
		}
		if (filter instanceof BaseFilter)
		{
			for (Attribute attribute : inElement.attributes())
			{
				if (!attribute.getName().equals(filter instanceof ActionFilter ? "name" : "class"))
				{
					((BaseFilter) filter).setProperty(attribute.getName(), attribute.getValue());
				}
			}
			for (Element property : inElement.elements("property"))
			{
				((BaseFilter) filter).setProperty(property.attributeValue("name"), property.getTextTrim());
			}
		}
		return filter;
	}
}
