// Stand-in for the host framework's page settings: the properties, path actions and permissions of a
// page (from "<page>.xconf") or of a folder (from "<folder>/_site.xconf"), each falling back to the
// settings of the folder above.
package org.openedit.page;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.openedit.page.manage.PageManager;
import org.openedit.repository.ContentItem;
import org.openedit.util.XmlUtil;

public class PageSettings
{
	protected ContentItem fieldXConf;
	protected PageSettings fieldParent;
	protected Map<String, PageProperty> fieldProperties = new LinkedHashMap<String, PageProperty>();
	protected Map<String, Permission> fieldPermissions = new LinkedHashMap<String, Permission>();
	protected List<String> fieldPathActions = new ArrayList<String>();
	protected String fieldGenerator;

	public PageSettings(ContentItem inXConf, PageSettings inParent, PageManager inManager)
	{
		fieldXConf = inXConf;
		fieldParent = inParent;
		if (inXConf.exists())
		{
			Element root = new XmlUtil().getXml(new java.io.InputStreamReader(inXConf.getInputStream(), java.nio.charset.StandardCharsets.UTF_8), "UTF-8");
			for (Iterator iterator = root.elementIterator(); iterator.hasNext();)
			{
				Element child = (Element) iterator.next();
				if ("property".equals(child.getName()))
				{
					PageProperty property = new PageProperty(child.attributeValue("name"));
					property.setValue(child.getTextTrim());
					putProperty(property);
				}
				else if ("path-action".equals(child.getName()))
				{
					fieldPathActions.add(child.attributeValue("name"));
				}
				else if ("generator".equals(child.getName()))
				{
					fieldGenerator = child.attributeValue("name");
				}
				else if ("permission".equals(child.getName()))
				{
					Permission permission = new Permission();
					permission.setName(child.attributeValue("name"));
					permission.setPath(inXConf.getPath());
					if (!child.elements().isEmpty())
					{
						permission.setRootFilter(inManager.getFilterReader().readFilter((Element) child.elements().get(0)));
					}
					addPermission(permission);
				}
			}
		}
	}

	public boolean exists()
	{
		return fieldXConf.exists();
	}

	public PageSettings getParent()
	{
		return fieldParent;
	}

	public PageProperty getProperty(String inName)
	{
		PageProperty property = fieldProperties.get(inName);
		if (property == null && getParent() != null)
		{
			return getParent().getProperty(inName);
		}
		return property;
	}

	public void putProperty(PageProperty inProperty)
	{
		fieldProperties.put(inProperty.getName(), inProperty);
	}

	public Permission getPermission(String inName, boolean inRecursive)
	{
		Permission permission = fieldPermissions.get(inName);
		if (permission == null && inRecursive && getParent() != null)
		{
			return getParent().getPermission(inName, true);
		}
		return permission;
	}

	public void addPermission(Permission inPermission)
	{
		fieldPermissions.put(inPermission.getName(), inPermission);
	}

	/** The "Module.method" actions that run before the page is shown. */
	public List<String> getPathActions()
	{
		return fieldPathActions;
	}

	/** The bean name of the generator that shows this page ("<generator name=""/>"), or null for Velocity. */
	public String getGenerator()
	{
		return fieldGenerator;
	}

	/** Writes the properties and path actions; permissions stay in memory. */
	public void save()
	{
		Element root = DocumentHelper.createElement("page");
		for (PageProperty property : fieldProperties.values())
		{
			root.addElement("property").addAttribute("name", property.getName()).setText(property.getValue() == null ? "" : property.getValue());
		}
		for (String action : fieldPathActions)
		{
			root.addElement("path-action").addAttribute("name", action);
		}
		OutputStream out = fieldXConf.getOutputStream();
		new XmlUtil().saveXml(root, out, "UTF-8");
	}
}
