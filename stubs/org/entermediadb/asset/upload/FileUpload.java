// Stand-in for the host framework's upload reader: the files sent with a request. The stand-in's
// request carries files when it is a spring-test MockMultipartHttpServletRequest; any other request
// has none.
package org.entermediadb.asset.upload;

import org.openedit.WebPageRequest;
import org.openedit.page.manage.PageManager;
import org.springframework.mock.web.MockMultipartHttpServletRequest;
import org.springframework.web.multipart.MultipartFile;

public class FileUpload
{
	protected PageManager fieldPageManager;

	public void setPageManager(PageManager inPageManager)
	{
		fieldPageManager = inPageManager;
	}

	public UploadRequest parseArguments(WebPageRequest inReq)
	{
		UploadRequest upload = new UploadRequest(fieldPageManager);
		if (inReq.getRequest() instanceof MockMultipartHttpServletRequest)
		{
			MockMultipartHttpServletRequest request = (MockMultipartHttpServletRequest) inReq.getRequest();
			for (String field : request.getFileMap().keySet())
			{
				for (MultipartFile file : request.getFiles(field))
				{
					upload.getUploadItems().add(new FileUploadItem(file));
				}
			}
		}
		return upload;
	}
}
