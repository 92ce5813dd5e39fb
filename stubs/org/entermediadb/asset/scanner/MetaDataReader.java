// Stand-in for the host framework's metadata reader: fills in what a plain file tells, its size and
// its format (the lower-case extension of the primary file, else of the file read).
package org.entermediadb.asset.scanner;

import org.entermediadb.asset.Asset;
import org.entermediadb.asset.MediaArchive;
import org.openedit.repository.ContentItem;
import org.openedit.util.PathUtilities;

public class MetaDataReader
{
	public void populateAsset(MediaArchive inArchive, ContentItem inItem, Asset inAsset)
	{
		inAsset.setValue("filesize", String.valueOf(inItem.getLength()));
		String name = inAsset.get("primaryfile") != null ? inAsset.get("primaryfile") : inItem.getPath();
		String extension = PathUtilities.extractPageType(name);
		if (extension != null)
		{
			inAsset.setValue("fileformat", extension.toLowerCase());
		}
	}
}
