package org.taldevex.tincan;

import java.io.IOException;
import java.io.Writer;

import org.openedit.OpenEditException;
import org.openedit.WebPageRequest;
import org.openedit.error.ContentNotAvailableException;
import org.openedit.generators.FileGenerator;
import org.openedit.generators.Output;
import org.openedit.page.Page;
import org.openedit.page.manage.PageManager;

/**
 * A custom generator that rewrites the TC_COURSE_ID line of the tc-config page
 * with the last TinCan activity id stored in the session.
 */
public class TinCanGenerator extends FileGenerator {

	protected PageManager fieldPageManager;

	public PageManager getPageManager() {
		return fieldPageManager;
	}

	public void setPageManager(PageManager inPageManager) {
		this.fieldPageManager = inPageManager;
	}

	@Override
	public void generate(WebPageRequest inContext, Page inPage, Output inOut) throws OpenEditException {
		try {
			String activityid = (String) inContext.getSessionValue("last-tincan-activityid");
			String filename = inPage.getPageName();
			if ("tc-config".equals(filename)) {
				StringBuffer finalcontent = new StringBuffer();
				// Splits on both LF and CRLF, and every line, including the last, is written back
				// with CRLF after it. The output therefore always uses CRLF endings and ends with
				// a line break.
				String[] lines = inPage.getContent().split("\\r?\\n");
				for (int i = 0; i < lines.length; i++) {
					String line = lines[i];
					if (line.contains("TC_COURSE_ID")) {
						line = "TC_COURSE_ID = \"http://" + activityid + "\"";
					}
					finalcontent.append(line);
					finalcontent.append("\r\n");
				}
				Writer inOutput = inOut.getWriter();
				try {
					inOutput.write(finalcontent.toString());
				} catch (IOException ex) {
					throw new OpenEditException(ex);
				}
			} else {
				super.generate(inContext, inPage, inOut);
			}
		} catch (ContentNotAvailableException e) {
			throw e;
		}
	}

}
