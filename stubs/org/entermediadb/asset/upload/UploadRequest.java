// Stand-in for the host framework's parsed upload: the uploaded files of a request, each saved on
// demand as a page of the web root.
package org.entermediadb.asset.upload;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.openedit.OpenEditException;
import org.openedit.page.Page;
import org.openedit.page.manage.PageManager;
import org.openedit.repository.ContentItem;
import org.openedit.users.User;

public class UploadRequest
{
	protected PageManager fieldPageManager;
	protected List<FileUploadItem> fieldUploadItems = new ArrayList<FileUploadItem>();

	public UploadRequest(PageManager inPageManager)
	{
		fieldPageManager = inPageManager;
	}

	public List<FileUploadItem> getUploadItems()
	{
		return fieldUploadItems;
	}

	public FileUploadItem getFirstItem()
	{
		return fieldUploadItems.isEmpty() ? null : fieldUploadItems.get(0);
	}

	public ContentItem saveFileAs(FileUploadItem inItem, String inPath, User inUser)
	{
		try (InputStream in = inItem.fieldFile.getInputStream(); OutputStream out = fieldPageManager.getPage(inPath).getContentItem().getOutputStream())
		{
			IOUtils.copy(in, out);
		}
		catch (Exception ex)
		{
			throw new OpenEditException(ex);
		}
		Page saved = fieldPageManager.getPage(inPath);
		inItem.fieldSavedPage = saved;
		return saved.getContentItem();
	}
}
