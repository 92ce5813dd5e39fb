/*
 * Reads categories.csv from the catalog's data/upload folder and creates or updates one category
 * per row, saving each through the test bench's category archive. Columns are taken by position:
 * id, name, description, image and random group id. When the file is absent, convert returns
 * without doing anything.
 */
package org.cytazo.testing.importers;

import java.io.Reader;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.entermediadb.asset.util.CSVReader;
import org.cytazo.testbench.Category;
import org.cytazo.testbench.TestBench;
import org.openedit.page.Page;
import org.openedit.page.manage.PageManager;
import org.openedit.util.FileUtils;

public class CategoryImporter implements Importer
{
	private static final Log log = LogFactory.getLog(CategoryImporter.class);
	protected PageManager fieldPageManager;
	protected TestBench fieldTestBench;

	public TestBench getTestBench()
	{
		return fieldTestBench;
	}

	public void setTestBench(TestBench inTestBench)
	{
		fieldTestBench = inTestBench;
	}

	public PageManager getPageManager()
	{
		return fieldPageManager;
	}

	public void setPageManager(PageManager inPageManager)
	{
		fieldPageManager = inPageManager;
	}


	@Override
	public void convert(TestBench inTestBench) throws Exception
	{
		boolean success = false;
		// Uses the test bench's own page manager rather than the injected one.
		Page upload = inTestBench.getPageManager().getPage("/" + inTestBench.getCatalogId() + "/data/upload/categories.csv");
		if( !upload.exists() )
		{
			return;
		}
		processProperties(upload,inTestBench);
	}


	private void processProperties(Page input, TestBench inTestBench) throws Exception
	{
		Reader reader = input.getReader();
		try
		{
			boolean done = false;
			CSVReader read = new CSVReader(reader, ',', '"');
			//Skip header
			read.readNext();
			
			int idcolumn = 0;
			String line = null;
			
			int rowNum = 0;
			Category category = null;
			String[] tabs;
			while ((tabs = read.readNext()) != null)
			{
				rowNum++;
				String idCell = tabs[0];
					if(idCell != null)
					{
					// A known category is updated in place; a new one gets the archive's root
					// category as its parent.
					category = inTestBench.getCategory( idCell );
					if( category == null)
					{
						category = new Category();
						category.setId(idCell);
						category.setParentCategory(inTestBench.getCategoryArchive().getRootCategory());
					}
					// A row with fewer than five cells throws ArrayIndexOutOfBoundsException.
					category.setName(tabs[1]);
					category.setDescription(tabs[2]);
					category.setProperty("categoryimage", tabs[3]);
					category.setProperty("randomgroupid", tabs[4]);
					
				}
					// Runs once for every data row.
					inTestBench.getCategoryArchive().saveCategory(category);
			}
		}
		finally
		{
			// The reader is closed even when a row fails.
			FileUtils.safeClose(reader);
		}
	}

	
}
