package org.taldevex.reporting;

import com.itextpdf.text.Document;
import com.itextpdf.text.pdf.PdfWriter;
import com.itextpdf.tool.xml.XMLWorkerHelper;

import java.io.ByteArrayOutputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.Writer;

import org.openedit.OpenEditException;
import org.openedit.WebPageRequest;
import org.openedit.generators.BaseGenerator;
import org.openedit.generators.Output;
import org.openedit.page.Page;
import org.openedit.page.manage.PageManager;
import org.openedit.util.RequestUtils;
import org.openedit.util.URLUtilities;

/**
 * Renders the .html page that matches a requested .pdf page, then turns the resulting XHTML into
 * the PDF response.
 */
public class HtmlPdfGenerator extends BaseGenerator
{
	protected PageManager fieldPageManager;
	protected RequestUtils fieldRequestUtils;

	public PageManager getPageManager()
	{
		return fieldPageManager;
	}

	public void setPageManager(PageManager inPageManager)
	{
		fieldPageManager = inPageManager;
	}

	public RequestUtils getRequestUtils()
	{
		return fieldRequestUtils;
	}

	public void setRequestUtils(RequestUtils inRequestUtils)
	{
		fieldRequestUtils = inRequestUtils;
	}
	/**
	 * Checks to see if the page name ends with .pdf
	 *
	 * @param inReq  The web request
	 * @return true if we can render this page to pdf
	 */

	@Override
	public boolean canGenerate(WebPageRequest inReq)
	{
		return inReq.getPage().getName().endsWith(".pdf");
	}

	/**
	 * Generates the pdf from html
	 * @param inReq  The web request
	 * @param inPage The page to use as pattern
	 * @param inOut  In pipeline writer.
	 * @throws org.openedit.OpenEditException
	 *
	 */
	@Override
	public void generate(WebPageRequest inReq, Page inPage, Output inOut) throws OpenEditException
	{
		 Document document = new Document();
        try {

            URLUtilities urlUtil = (URLUtilities)inReq.getPageValue("url_util");
            // The virtual request carries the caller's user and profile, so the page renders as it
            // would for that user.
            WebPageRequest req = getRequestUtils().createVirtualPageRequest("/test.html",inReq.getUser(),inReq.getUserProfile());
			req.putProtectedPageValue("home",urlUtil.relativeHomePrefix());
			//hack to handle getting the html pdf
			String fullpath = inPage.getPath();
			//hopefully it always is html... assuming htmlpdf or html....
			String alternative = fullpath.replace(".pdf", ".html");
			//we need to remove the pdf folder and put it at the root
			alternative = alternative.replace("/pdf/", "/");
			//another hack to handle this
			Page htmlpage = getPageManager().getPage(alternative);

			ByteArrayOutputStream scapture = new ByteArrayOutputStream();
			Writer capture = null;
			capture = new OutputStreamWriter(scapture, inPage.getCharacterEncoding());
			Output out = new Output(capture, scapture);
			//render the transformations as well
			htmlpage.generate(req, out);
			//TODO:
			//handle errors down here by using message.hashErrors() and message.getErrors()
			//don't continue if we have errors and log the error instead.

			capture.flush();
			String output = scapture.toString(inPage.getCharacterEncoding());


			// The writer must be bound to the response stream before document.open, or nothing is
			// written there.
			PdfWriter writer = PdfWriter.getInstance(document, inOut.getStream() );
            document.open();
			// parseXHtml needs well-formed XHTML. Markup it cannot parse fails and is rethrown
			// below.
			XMLWorkerHelper.getInstance().parseXHtml(writer, document, new StringReader(output));

        }
        catch (Exception e){
            // Failures in rendering, the writer or parsing all reach the caller as
            // OpenEditException.
            throw new OpenEditException(e);
        }

		finally {
			try{
				// Closing in finally ends the document on both paths. A failure to close is only
				// printed, so it does not hide the first exception.
				document.close();
			}
			catch(Exception e) {
				e.printStackTrace();

			}


		}
	}
}
