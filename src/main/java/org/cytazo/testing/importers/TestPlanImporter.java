/*
 * Imports test plans into a test bench's plan archive from two CSV uploads in the catalog's
 * data/upload folder. testplans.csv is read first and sets each plan's name, question total,
 * minutes, description, occupation and region. testplandata.csv then adds categories with
 * per-category question counts to plans looked up by id. Both passes get or create each plan by id
 * and save it after every row, so a failure partway leaves earlier rows saved.
 */
package org.cytazo.testing.importers;

import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.entermediadb.asset.util.CSVReader;
import org.cytazo.testbench.Category;
import org.cytazo.testbench.TestBench;
import org.cytazo.testbench.TestPlan;
import org.cytazo.testbench.TestPlanArchive;
import org.openedit.page.Page;
import org.openedit.page.manage.PageManager;
import org.openedit.util.FileUtils;

public class TestPlanImporter implements Importer
{
	private static final Log log = LogFactory.getLog(TestPlanImporter.class);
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
		// Without testplans.csv nothing is imported, not even the category file.
		Page upload = getPageManager().getPage("/" + inTestBench.getCatalogId() + "/data/upload/testplans.csv");
		if(!upload.exists())
			return;
		
		processProperties(upload, inTestBench);
		Page categoryData = getPageManager().getPage("/" + inTestBench.getCatalogId() + "/data/upload/testplandata.csv");
		if(!categoryData.exists())
			return;
		
		// Runs after the properties pass, so a name set from testplans.csv is already in place and
		// kept below.
		processCategories(categoryData, inTestBench);

	}
	private void processProperties(Page input, TestBench inTestbench) throws Exception
	{
		Reader reader = input.getReader();
		try
		{
			boolean done = false;
			// Comma-separated with double-quote quoting; the first readNext call drops the header
			// row.
			CSVReader read = new CSVReader(reader, ',', '\"');
			read.readNext();
			int idcolumn = 0;
			String line = null;
			int rowNum = 0;
			TestPlan plan = null;
			List toSave = new ArrayList();
			String[] tabs;
			while (( tabs = read.readNext()) != null)
			{
				rowNum++;
				String idCell = tabs[idcolumn];
				
				TestPlanArchive testPlanArchive = inTestbench.getTestPlanArchive();
				if (idCell != null)
				{
					plan = testPlanArchive.getTestPlan(idCell);
					if (plan == null)
					{
						plan = testPlanArchive.createTestPlan(idCell);
					}
					plan.setName(tabs[1]);
					// Columns 2 and 3 must be integers; a non-numeric cell throws
					// NumberFormatException and stops the import, with earlier rows already saved.
					plan.setTotalQuestions(Integer.parseInt(tabs[2]));
					plan.setMinutes(Integer.parseInt(tabs[3]));
					plan.setProperty("description", tabs[4]);
					plan.setProperty("occupationid", tabs[5]);
					plan.setProperty("regionid", tabs[6]);
					// Every plan imported here is marked timed and of type category, whatever it
					// held before.
					plan.setTimed(true);
					plan.setTestType("category");
				}

				testPlanArchive.saveTestPlan(plan, null);
			}
		}
		finally
		{
			FileUtils.safeClose(reader);
		}

	}

	
	private void processCategories(Page input, TestBench inTestBench) throws Exception
	{
		TestPlanArchive inArchive = inTestBench.getTestPlanArchive();
		Reader reader = input.getReader();
		try
		{
			boolean done = false;
			CSVReader read = new CSVReader(reader, ',', '\"');
			read.readNext();
			// In this file the plan id is the second column, column 3 holds the category name and
			// column 5 its question count.
			int idcolumn = 1;
			String line = null;
			int rowNum = 0;
			TestPlan plan = null;
			List toSave = new ArrayList();
			String[] tabs;
			while (( tabs = read.readNext()) != null)
			{
				rowNum++;
				String idCell = tabs[idcolumn];
				if (idCell != null)
				{
					plan = inArchive.getTestPlan(idCell);
					if (plan == null)
					{
						plan = inArchive.createTestPlan(idCell);
					}
					// Only plans that still lack a name take the category name as their name.
					if(plan.getName() ==null)
					{
						plan.setName(tabs[3]);
					}
					Category cat = inTestBench.getCategory(tabs[3]);
					// A row whose category the test bench does not know adds nothing, but the plan
					// is still saved.
					if(cat != null)
					{
						int questioncount = Integer.parseInt(tabs[5]);
						plan.addCategory(cat, questioncount);
					}
				}

				inArchive.saveTestPlan(plan, null);
			}
		}
		finally
		{
			FileUtils.safeClose(reader);
		}

	}

	
	
}
