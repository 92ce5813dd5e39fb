// Stand-in for the host framework's menu link: an id, a text, a url and the links below it.
package org.entermediadb.links;

import java.util.ArrayList;
import java.util.List;

public class Link
{
	protected String fieldId;
	protected String fieldText;
	protected String fieldUrl;
	protected List<Link> fieldChildren = new ArrayList<Link>();

	public String getId()
	{
		return fieldId;
	}

	public void setId(String inId)
	{
		fieldId = inId;
	}

	public String getText()
	{
		return fieldText;
	}

	public void setText(String inText)
	{
		fieldText = inText;
	}

	public String getUrl()
	{
		return fieldUrl;
	}

	public void setUrl(String inUrl)
	{
		fieldUrl = inUrl;
	}

	public List<Link> getChildren()
	{
		return fieldChildren;
	}

	public void addChild(Link inLink)
	{
		fieldChildren.add(inLink);
	}
}
