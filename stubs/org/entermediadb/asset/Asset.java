// Stand-in for the host framework's asset: a record of the media archive whose original lives in the
// folder named by its source path, the file itself named by "primaryfile"; "category" lists the ids
// of the asset categories it is in.
package org.entermediadb.asset;

import java.util.ArrayList;
import java.util.Collection;

import org.openedit.data.BaseData;

public class Asset extends BaseData
{
	public void setPrimaryFile(String inName)
	{
		setValue("primaryfile", inName);
	}

	public void setFolder(boolean inFolder)
	{
		setValue("isfolder", String.valueOf(inFolder));
	}

	public void addCategory(Category inCategory)
	{
		if (inCategory == null)
		{
			return;
		}
		Collection<String> ids = new ArrayList<String>(getValues("category"));
		if (!ids.contains(inCategory.getId()))
		{
			ids.add(inCategory.getId());
		}
		setValue("category", ids);
	}
}
