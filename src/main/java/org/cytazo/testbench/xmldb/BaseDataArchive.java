package org.cytazo.testbench.xmldb;

/**
 * Base of the XML archives: holds the catalog whose data folder the archive reads and writes.
 */
public class BaseDataArchive
{
	protected String fieldCatalogId;

	public String getCatalogId()
	{
		return fieldCatalogId;
	}

	public void setCatalogId(String inCatalogId)
	{
		fieldCatalogId = inCatalogId;
	}
}
