// Stand-in for the host framework's mail service: hands out template emails. The mail server is a
// host, so the emails are written to an outbox folder (see TemplateWebEmail).
package org.entermediadb.email;

import org.openedit.page.manage.PageManager;

public class PostMail
{
	protected PageManager fieldPageManager;

	public void setPageManager(PageManager inPageManager)
	{
		fieldPageManager = inPageManager;
	}

	public TemplateWebEmail getTemplateWebEmail()
	{
		return new TemplateWebEmail(fieldPageManager);
	}
}
