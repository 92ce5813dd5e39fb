// Stand-in for the host framework's marker of beans kept per catalog: the module manager sets the catalog id.
package org.openedit;

public interface CatalogEnabled
{
	String getCatalogId();
	void setCatalogId(String inCatalogId);
}
