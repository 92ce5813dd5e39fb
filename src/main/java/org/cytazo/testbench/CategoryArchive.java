/*
 * Declares the operations of a store of Category objects: lookup by id or name, listing, caching,
 * adding and deleting children, a root category, bulk clear, reload and save, and building a
 * category tree from a path.
 */
package org.cytazo.testbench;

import java.util.List;

import org.openedit.OpenEditException;

public interface CategoryArchive
{
	public abstract Category getCategory(String inId);

	public abstract Category getCategoryByName(String name);

	public abstract List listAllCategories();

	public abstract Category cacheCategory(Category inChild);

	public abstract Category addChild(Category category);

	public abstract void deleteCategory(Category inCategory);

	public abstract void setRootCategory(Category inCategory);
	
	public abstract Category getRootCategory();

	public abstract void clearCategories();

	public abstract void reloadCategories();

	public abstract void saveAll();

	public abstract void setCatalogId(String inCatalogId);

	public abstract void saveCategory(Category inCategory);

	public abstract Category createCategoryTree(String inPath) throws OpenEditException;

}
