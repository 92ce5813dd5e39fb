// Stand-in for the host framework's uploaded file: the file the client sent, and the page it was
// saved as.
package org.entermediadb.asset.upload;

import org.openedit.page.Page;
import org.springframework.web.multipart.MultipartFile;

public class FileUploadItem
{
	protected MultipartFile fieldFile;
	protected Page fieldSavedPage;

	public FileUploadItem(MultipartFile inFile)
	{
		fieldFile = inFile;
	}

	/** The file name the client gave. */
	public String getName()
	{
		return fieldFile.getOriginalFilename();
	}

	public Page getSavedPage()
	{
		return fieldSavedPage;
	}
}
