// Stand-in for the host framework's template email: the body is a page of the web root rendered with
// the request's page values as they are when send() is called; "from" and "subject" come from the
// request (parameter, page value or page property) unless set. Sending writes the message with its
// attachments as one .eml file to the outbox folder (system property "outbox", default
// target/run/outbox), as the mail server is a host.
package org.entermediadb.email;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.openedit.OpenEditException;
import org.openedit.WebPageRequest;
import org.openedit.generators.Output;
import org.openedit.page.manage.PageManager;

public class TemplateWebEmail
{
	private static final Log log = LogFactory.getLog(TemplateWebEmail.class);
	protected static AtomicInteger sCount = new AtomicInteger();
	protected PageManager fieldPageManager;
	protected WebPageRequest fieldRequest;
	protected String fieldMailTemplatePath;
	protected String fieldFrom;
	protected String fieldSubject;
	protected List fieldFileAttachments = new ArrayList();
	protected List<InternetAddress> fieldRecipients = new ArrayList<InternetAddress>();

	public TemplateWebEmail(PageManager inPageManager)
	{
		fieldPageManager = inPageManager;
	}

	public void loadSettings(WebPageRequest inReq)
	{
		fieldRequest = inReq;
		fieldFrom = inReq.findValue("from");
		fieldSubject = inReq.findValue("subject");
	}

	public void setMailTemplatePath(String inPath)
	{
		fieldMailTemplatePath = inPath;
	}

	public void setSubject(String inSubject)
	{
		fieldSubject = inSubject;
	}

	/** The absolute paths of the files to attach. */
	public void setFileAttachments(List inPaths)
	{
		fieldFileAttachments = inPaths;
	}

	public void setRecipient(InternetAddress inRecipient)
	{
		fieldRecipients = new ArrayList<InternetAddress>();
		fieldRecipients.add(inRecipient);
	}

	public void setRecipients(List<InternetAddress> inRecipients)
	{
		fieldRecipients = inRecipients;
	}

	public void send()
	{
		try
		{
			StringWriter body = new StringWriter();
			fieldPageManager.getPage(fieldMailTemplatePath).generate(fieldRequest, new Output(body, null));

			MimeMessage message = new MimeMessage(Session.getInstance(new Properties()));
			if (fieldFrom != null)
			{
				message.setFrom(new InternetAddress(fieldFrom));
			}
			message.setRecipients(Message.RecipientType.TO, fieldRecipients.toArray(new InternetAddress[0]));
			message.setSubject(fieldSubject, "UTF-8");
			MimeMultipart parts = new MimeMultipart();
			MimeBodyPart text = new MimeBodyPart();
			text.setText(body.toString(), "UTF-8", "html");
			parts.addBodyPart(text);
			for (Object path : fieldFileAttachments)
			{
				MimeBodyPart attachment = new MimeBodyPart();
				attachment.attachFile(String.valueOf(path));
				parts.addBodyPart(attachment);
			}
			message.setContent(parts);

			File outbox = new File(System.getProperty("outbox", "target/run/outbox"));
			outbox.mkdirs();
			File file = new File(outbox, System.currentTimeMillis() + "-" + sCount.incrementAndGet() + ".eml");
			try (OutputStream out = new FileOutputStream(file))
			{
				message.writeTo(out);
			}
			log.info("Mail to " + fieldRecipients + " written to " + file);
		}
		catch (Exception ex)
		{
			throw new OpenEditException(ex);
		}
	}
}
