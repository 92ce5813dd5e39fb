package org.cytazo.testbench.xmldb;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.cytazo.testbench.Category;
import org.cytazo.testbench.CategoryArchive;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.openedit.OpenEditException;
import org.openedit.page.Page;
import org.openedit.page.manage.PageManager;
import org.openedit.util.XmlUtil;

/**
 * Keeps the catalog's category tree in one file, /WEB-INF/data/<catalog>/questions/categories.xml:
 * nested <category id name> elements with their <property id> values, the root category "index"
 * outermost. The tree is read on first use and kept in memory with a lookup by id; every save
 * writes the whole tree.
 */
public class XmlCategoryArchive extends BaseXmlArchive implements CategoryArchive
{
	protected PageManager fieldPageManager;
	protected XmlUtil fieldXmlUtil;
	protected Category fieldRootCategory;
	protected Map<String, Category> fieldCategories;

	public PageManager getPageManager()
	{
		return fieldPageManager;
	}

	public void setPageManager(PageManager inPageManager)
	{
		fieldPageManager = inPageManager;
	}

	public XmlUtil getXmlUtil()
	{
		if (fieldXmlUtil == null)
		{
			fieldXmlUtil = new XmlUtil();
		}
		return fieldXmlUtil;
	}

	protected Page getCategoriesPage()
	{
		return getPageManager().getPage("/WEB-INF/data/" + getCatalogId() + "/questions/categories.xml");
	}

	/**
	 * Null for a null or unknown id.
	 */
	public synchronized Category getCategory(String inId)
	{
		if (inId == null)
		{
			return null;
		}
		getRootCategory();
		return fieldCategories.get(inId);
	}

	public synchronized Category getCategoryByName(String inName)
	{
		getRootCategory();
		for (Category category : fieldCategories.values())
		{
			if (category.getName() != null && category.getName().equals(inName))
			{
				return category;
			}
		}
		return null;
	}

	/**
	 * Every category below the root, parents before their children.
	 */
	public synchronized List listAllCategories()
	{
		Category root = getRootCategory();
		List<Category> all = new ArrayList<Category>(fieldCategories.values());
		all.remove(root);
		return all;
	}

	public synchronized Category cacheCategory(Category inChild)
	{
		getRootCategory();
		fieldCategories.put(inChild.getId(), inChild);
		return inChild;
	}

	/**
	 * Links the category under its parent, or under the root when it has none, and caches it.
	 */
	public synchronized Category addChild(Category inCategory)
	{
		Category parent = inCategory.getParentCategory();
		if (parent == null)
		{
			parent = getRootCategory();
		}
		parent.addChild(inCategory);
		return cacheCategory(inCategory);
	}

	/**
	 * Removes the category and everything below it, then saves.
	 */
	public synchronized void deleteCategory(Category inCategory)
	{
		Category parent = inCategory.getParentCategory();
		if (parent != null)
		{
			parent.getChildren().remove(inCategory);
		}
		setRootCategory(getRootCategory());
		saveAll();
	}

	public synchronized void setRootCategory(Category inCategory)
	{
		fieldRootCategory = inCategory;
		fieldCategories = new LinkedHashMap<String, Category>();
		cacheTree(inCategory);
	}

	protected void cacheTree(Category inCategory)
	{
		fieldCategories.put(inCategory.getId(), inCategory);
		for (Category child : inCategory.getChildren())
		{
			cacheTree(child);
		}
	}

	/**
	 * Reads the tree on first use; without a file the root is a new "index" category.
	 */
	public synchronized Category getRootCategory()
	{
		if (fieldRootCategory == null)
		{
			loadAll();
		}
		return fieldRootCategory;
	}

	protected void loadAll()
	{
		Page page = getCategoriesPage();
		Category root = null;
		if (page.exists() && page.length() != 0)
		{
			root = readCategory(getXmlUtil().getXml(page.getReader(), "UTF-8"));
		}
		else
		{
			root = new Category();
			root.setId("index");
			root.setName("Index");
		}
		setRootCategory(root);
	}

	protected Category readCategory(Element inElement)
	{
		Category category = new Category();
		category.setId(inElement.attributeValue("id"));
		category.setName(inElement.attributeValue("name"));
		for (Iterator iterator = inElement.elementIterator("property"); iterator.hasNext();)
		{
			Element prop = (Element) iterator.next();
			category.setProperty(prop.attributeValue("id"), prop.getText());
		}
		for (Iterator iterator = inElement.elementIterator("category"); iterator.hasNext();)
		{
			category.addChild(readCategory((Element) iterator.next()));
		}
		return category;
	}

	/**
	 * Drops the tree from memory; the next call reads the file again.
	 */
	public synchronized void clearCategories()
	{
		fieldRootCategory = null;
		fieldCategories = null;
	}

	public synchronized void reloadCategories()
	{
		clearCategories();
		getRootCategory();
	}

	public synchronized void saveAll()
	{
		Element root = writeCategory(getRootCategory(), null);
		Page page = getCategoriesPage();
		OutputStream out = getPageManager().saveToStream(page);
		getXmlUtil().saveXml(root, out, page.getCharacterEncoding());
	}

	protected Element writeCategory(Category inCategory, Element inParent)
	{
		Element element = inParent == null ? DocumentHelper.createElement("category") : inParent.addElement("category");
		element.addAttribute("id", inCategory.getId());
		element.addAttribute("name", inCategory.getName());
		for (Iterator iterator = inCategory.getProperties().keySet().iterator(); iterator.hasNext();)
		{
			String prop = (String) iterator.next();
			String value = inCategory.get(prop);
			if (value != null && !"name".equals(prop))
			{
				Element child = element.addElement("property");
				child.addAttribute("id", prop);
				child.setText(value);
			}
		}
		for (Category child : inCategory.getChildren())
		{
			writeCategory(child, element);
		}
		return element;
	}

	/**
	 * A category without a parent goes under the root. The whole tree is written.
	 */
	public synchronized void saveCategory(Category inCategory)
	{
		if (!inCategory.equals(getRootCategory()))
		{
			addChild(inCategory);
		}
		saveAll();
	}

	/**
	 * Finds or makes one category a path segment below the root, matched by name; a new one gets
	 * the path so far as id, with "_" between segments ("Pods/Group 1" gives "Pods_Group 1"). Not
	 * saved.
	 */
	public synchronized Category createCategoryTree(String inPath) throws OpenEditException
	{
		Category parent = getRootCategory();
		String id = null;
		for (String name : inPath.split("/"))
		{
			if (name.isEmpty())
			{
				continue;
			}
			id = id == null ? name : id + "_" + name;
			Category found = null;
			for (Category child : parent.getChildren())
			{
				if (name.equals(child.getName()))
				{
					found = child;
				}
			}
			if (found == null)
			{
				found = new Category();
				found.setId(id);
				found.setName(name);
				parent.addChild(found);
				cacheCategory(found);
			}
			parent = found;
		}
		return parent;
	}
}
