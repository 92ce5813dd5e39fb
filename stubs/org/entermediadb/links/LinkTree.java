// Stand-in for the host framework's link tree (a menu): a root link with the links below it.
package org.entermediadb.links;

public class LinkTree
{
	protected Link fieldRootLink = new Link();

	public Link getRootLink()
	{
		return fieldRootLink;
	}
}
