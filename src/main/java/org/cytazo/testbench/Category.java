package org.cytazo.testbench;

import java.util.ArrayList;
import java.util.List;

import org.openedit.data.BaseData;

/**
 * A question-bank category: id, name, description and other text properties, in a tree of parent
 * and children. Setting the parent and adding a child both link the two categories both ways. Two
 * categories are equal when their ids are.
 */
public class Category extends BaseData
{
	protected Category fieldParentCategory;
	protected List<Category> fieldChildren;

	public void setDescription(String inDescription)
	{
		setValue("description", inDescription);
	}

	public Category getParentCategory()
	{
		return fieldParentCategory;
	}

	public void setParentCategory(Category inParentCategory)
	{
		fieldParentCategory = inParentCategory;
		if (inParentCategory != null && !inParentCategory.getChildren().contains(this))
		{
			inParentCategory.getChildren().add(this);
		}
	}

	public List<Category> getChildren()
	{
		if (fieldChildren == null)
		{
			fieldChildren = new ArrayList<Category>();
		}
		return fieldChildren;
	}

	public void addChild(Category inChild)
	{
		inChild.setParentCategory(this);
	}

	@Override
	public boolean equals(Object inOther)
	{
		if (this == inOther)
		{
			return true;
		}
		return inOther instanceof Category && getId() != null && getId().equals(((Category) inOther).getId());
	}

	@Override
	public int hashCode()
	{
		return getId() == null ? 0 : getId().hashCode();
	}
}
