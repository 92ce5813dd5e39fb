/*
 * Holds one question: name and text are stored as BaseData properties, while responses,
 * categories, the correct response and source data are kept in fields. The response and category
 * lists are created on first access, and adding to either deduplicates by id. The correct response
 * is a separate reference that grading compares by id. getFriendlyValues turns a delimited list of
 * response ids into their texts.
 */
package org.cytazo.testbench;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import org.openedit.data.BaseData;
import org.openedit.hittracker.HitTracker;
import org.openedit.hittracker.ListHitTracker;
import org.openedit.page.Page;

public class Question extends BaseData 
{
	protected String fieldSourcePath;
	protected String fieldCatalogId;
	protected Page fieldSourcePage;
	protected List fieldCategories;
	protected Category fieldDefaultCategory;
	protected List<Response> fieldResponses;
	protected Response fieldCorrectResponse;
	protected String fieldCreatedBy;
	private List fieldKeywords;
	
	
	public String getCreatedBy() {
		return fieldCreatedBy;
	}
	public void setCreatedBy(String inCreatedBy) {
		fieldCreatedBy = inCreatedBy;
	}
	/**
	 * The list is created empty on first call, so it is only null if setResponses stored null.
	 */
	public List<Response> getResponses()
	{
		if( fieldResponses == null)
		{
			fieldResponses = new ArrayList<Response>();
		}
		return fieldResponses;
	}
	public void setResponses(List inResponses)
	{
		this.fieldResponses = inResponses;
	}
	@Override
	public String toString()
	{
		return getId() + " : " + getText();
	}

	@Override
	public String getName()
	{
		return get("name");
	}
	@Override
	public void setName(String inName)
	{
		setProperty("name",inName);
	}
	@Override
	public String getSourcePath()
	{
		return fieldSourcePath;
	}
	
	@Override
	public void setSourcePath(String inSourcePath)
	{
		fieldSourcePath = inSourcePath;
	}

	public String getCatalogId()
	{
		return fieldCatalogId;
	}
	
	public void setCatalogId(String inCatalogId)
	{
		fieldCatalogId = inCatalogId;
	}

	public Page getSourcePage()
	{
		return fieldSourcePage;
	}
	
	public void setSourcePage(Page inSourcePage)
	{
		fieldSourcePage = inSourcePage;
	}

	/**
	 * The list is created empty on first call, like the responses list.
	 */
	public List getCategories()
	{
		if( fieldCategories == null)
		{
			fieldCategories = new ArrayList();
		}
		return fieldCategories;
	}
	
	public void setCategories(List inCategories)
	{
		fieldCategories = inCategories;
	}
	public void setDefaultCategory(Category inDefaultCategory)
	{
		fieldDefaultCategory = inDefaultCategory;
	}
	
	/**
	 * Adding a category whose id is already present does nothing; a null category throws
	 * IllegalArgumentException.
	 */
	public void addCategory(Category inCategory)
	{
		if(inCategory == null)
		{
			throw new IllegalArgumentException("Catalogs cannot be null");
		}
		if(!isInCategory(inCategory))
		{
 			getCategories().add(inCategory);
		}
    }
	public boolean isInCategory(Category inCat)
	{
		return isInCategory(inCat.getId());
	}
    /**
     * Compares by id, so two Category objects with the same id count as the same category; every
     * element in the list needs a non-null id.
     */
    public boolean isInCategory(String inCategoryId)
    {
    	for (Iterator iter = getCategories().iterator(); iter.hasNext();) {
			Category element = (Category) iter.next();
			if( element.getId().equals(inCategoryId))
			{
				return true;
			}
		}
    	return false;
    }
	/**
	 * A response with the same id is removed and the new one appended at the end, so replacing a
	 * response moves it to last place.
	 */
	public void addResponse(Response inResponse)
	{
		//may overwrite existing
		Response current = getResponse(inResponse.getId());
		if( current != null)
		{
			getResponses().remove(current);
		}
		getResponses().add(inResponse);
	}
	/**
	 * Ids are compared with Objects.equals, so null ids do not throw; when no correct response is
	 * set, the result is false.
	 */
	public boolean isResponseCorrect(Response inResponse)
	{
		if( getCorrectResponse() != null && Objects.equals(getCorrectResponse().getId(), inResponse.getId()))
		{
			return true;
		}
		return false;
        
	}
	public Response getCorrectResponse()
	{
		return fieldCorrectResponse;
	}
	public void setCorrectResponse(Response inCorrectResponse)
	{
		fieldCorrectResponse = inCorrectResponse;
	}
	public void setText(String inText)
	{
		setProperty("text",inText);
	}
	public String getText()
	{
		return get("text");
	}

	public Response getResponse(String inId)
	{
		for (Iterator iterator = getResponses().iterator(); iterator.hasNext();)
		{
			Response response = (Response) iterator.next();
			if(response.getId().equals(inId))
			{
				return response;
			}
		}
		return null;
	}

	public void removeCategory(Category inCategory)
	{
		if(inCategory == null)
		{
			throw new IllegalArgumentException("Categories cannot be null");
		}
		// The id check decides whether to try, but List.remove matches by the Category's equals,
		// not by id.
		if(isInCategory(inCategory))
		{
			getCategories().remove(inCategory);
		}
	}
	
	public List getKeywords()
	{
		return fieldKeywords;
	}	

	public void clear()
	{
	
	}
	
	/**
	 * Returns the first entry of the category list, or null when the list is empty.
	 */
	public Category getDefaultCategory()
	{
		if( getCategories().size() > 0)
		{
			return (Category)getCategories().get(0);
		}
		return null;
	}
	/**
	 * If the removed response equals the correct one, the correct reference is cleared first, so
	 * grading no longer matches it.
	 */
	public void removeResponse(Response inResponse)
	{
		if( inResponse.equals(getCorrectResponse()) )
		{
			setCorrectResponse(null);
		}
		getResponses().remove(inResponse);
	}
	/**
	 * Wraps a new ListHitTracker around the current responses, for code that expects a HitTracker.
	 */
	public HitTracker getResponseTracker()
	{
		HitTracker tracker = new ListHitTracker();
		tracker.addAll(getResponses());
		return tracker;
	}
	/**
	 * A response that lacks the property never matches, since inValue.equals(null) is false.
	 */
	public List getResponsesByProperty(String inKey, String inValue)
	{
		ArrayList responses = new ArrayList();
		for (Iterator iterator = getResponses().iterator(); iterator.hasNext();)
		{
			Response val = (Response) iterator.next();
			String prop = val.get(inKey);
			if(inValue.equals(prop))
			{
				responses.add(val);
			}
		}
		return responses;
	}
	/**
	 * Splits the id list with VALUEDELMITER and joins the texts of the ids that resolve, separated
	 * by " , "; unknown ids are dropped. For ids a, b and x where only a and b exist, the result
	 * is a's text, then " , ", then b's text.
	 */
	public String getFriendlyValues(String inResponseList) {
		String[] vals = VALUEDELMITER.split(inResponseList);
		Collection values = Arrays.asList(vals);
		StringBuffer buffer = new StringBuffer();
		for (Iterator iterator = values.iterator(); iterator.hasNext();)
		{
			String value = (String) iterator.next();
			Response r = getResponse(value);
			if(r != null)
			{
				if(buffer.length() > 0)
				{
					buffer.append(" , ");
				}
				buffer.append(r.getText());
			}
		}
		
		return buffer.toString();
	}
	public boolean hasCorrectResponse() {
		if( getCorrectResponse() == null)
		{
			return false;
		}
		return true;
	}
}
