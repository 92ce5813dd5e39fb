package org.cytazo.testbench.course;

import java.util.Iterator;

import org.cytazo.testbench.Course;
import org.dom4j.Element;
import org.entermediadb.links.Link;
import org.entermediadb.links.LinkTree;
import org.openedit.page.Page;
import org.openedit.util.XmlUtil;

/**
 * Builds a course's menu from its configuration/menu.xml: the <link id text url> elements under the
 * document element become the links of the tree, nested <link> elements the links below them.
 */
public class CourseManager
{
	protected XmlUtil fieldXmlUtil;

	public XmlUtil getXmlUtil()
	{
		if (fieldXmlUtil == null)
		{
			fieldXmlUtil = new XmlUtil();
		}
		return fieldXmlUtil;
	}

	/**
	 * An empty tree when the page is missing.
	 */
	public LinkTree loadCourseMenu(Course inCourse, Page inMenuXml)
	{
		LinkTree tree = new LinkTree();
		if (inMenuXml.exists())
		{
			Element root = getXmlUtil().getXml(inMenuXml.getReader(), "UTF-8");
			addLinks(tree.getRootLink(), root);
		}
		return tree;
	}

	protected void addLinks(Link inParent, Element inElement)
	{
		for (Iterator iterator = inElement.elementIterator("link"); iterator.hasNext();)
		{
			Element element = (Element) iterator.next();
			Link link = new Link();
			link.setId(element.attributeValue("id"));
			link.setText(element.attributeValue("text"));
			link.setUrl(element.attributeValue("url"));
			inParent.addChild(link);
			addLinks(link, element);
		}
	}
}
