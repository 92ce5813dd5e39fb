/*
 * Imports questions from questions.csv in the catalog's data/upload folder through the question
 * searcher. Each data row with a new id creates or updates a question from the columns whose
 * headers match property details, files it under the category named in the second column and saves
 * it through the searcher's question archive. All data is reindexed once the file has been read.
 */
package org.cytazo.testing.importers;

import java.io.Reader;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.entermediadb.asset.util.CSVReader;
import org.cytazo.testbench.Category;
import org.cytazo.testbench.CategoryArchive;
import org.cytazo.testbench.Question;
import org.cytazo.testbench.QuestionSearcher;
import org.cytazo.testbench.TestBench;
import org.openedit.Data;
import org.openedit.data.PropertyDetail;
import org.openedit.data.Searcher;
import org.openedit.hittracker.HitTracker;
import org.openedit.hittracker.SearchQuery;
import org.openedit.page.Page;
import org.openedit.page.manage.PageManager;
import org.openedit.util.FileUtils;
import org.openedit.util.URLUtilities;

public class QuestionImporter implements Importer
{
	private static final Log log = LogFactory.getLog(QuestionImporter.class);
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
		Page upload = getPageManager().getPage("/" + inTestBench.getCatalogId() + "/data/upload/questions.csv");
		if( !upload.exists() )
		{
			return;
		}
		// Passed as a plain Searcher; processProperties and addCategory cast it back to
		// QuestionSearcher.
		processProperties(upload,inTestBench.getQuestionSearcher());
	}

	private void processImages(Searcher inSearcher)
	{
		// Each .jpg in upload/images is matched by the part of its name before the first
		// underscore against photo_path: "/c/data/upload/images/123_2.jpg" gives "123".
		String imagepath = "/" + inSearcher.getCatalogId() + "/data/upload/images/";
		List files = getPageManager().getChildrenPaths(imagepath);
		for (Iterator iterator = files.iterator(); iterator.hasNext();)
		{
			String filename = (String) iterator.next();
			if( filename.endsWith(".jpg") )
			{
				String temp = filename.substring(filename.lastIndexOf("/") + 1, filename.length() - 4);
				String[] id = temp.split("_");
				String photoid = id[0];
				SearchQuery q = inSearcher.createSearchQuery();
				q.addMatches("photo_path", photoid);
				HitTracker hits = inSearcher.search(q);
				if(hits.size() > 0)
				{
					Data hit = hits.get(0);
					String mls = hit.get("id");
					Page source = getPageManager().getPage(filename);
					Page destination = getPageManager().getPage( "/" + inSearcher.getCatalogId() + "/homes/" + mls + "/gallery/images/");
					Page destination2 = getPageManager().getPage( "/" + inSearcher.getCatalogId() + "/homes/" + mls + "/images/homeimage.jpg");
					// The first hit's homeimage.jpg is copied only when it does not yet exist, and
					// the source is then moved into that hit's gallery folder.
					if( !destination2.exists() )
					{
						getPageManager().copyPage(source, destination2);

					}
					
					getPageManager().movePage(source, destination);
				}
				
			}
		}
	}

	private void processProperties(Page input, Searcher inSearcher) throws Exception
	{
		Reader reader = input.getReader();
		try
		{
			boolean done = false;
			CSVReader read = new CSVReader(reader, ',', '"');
			//Header row
			String[] headers = read.readNext();
			
			int idcolumn = 0;
			String line = null;
			
			int rowNum = 0;
			Data question = null;
			String[] tabs;
			while ((tabs = read.readNext()) != null)
			{
				rowNum++;
				String idCell = tabs[idcolumn];
					// Only the first row of a run sharing one id is processed: rows q1, q1, q2
					// build q1 once and q2 once, and the null check lets the first row through.
					if(idCell != null && ( question == null || !question.getId().equals(idCell )))
					{
						question = createData(inSearcher, headers, tabs, idCell );
						QuestionSearcher s = (QuestionSearcher)inSearcher;
					s.getQuestionArchive().saveQuestion((Question) question);
				}
			}
		}
		finally
		{
			FileUtils.safeClose(reader);
		}
		// Placed after the finally block, so a failed row skips the reindex.
		inSearcher.reIndexAll();
	}

	protected Data createData(Searcher inSearcher, String[] inHeaders, String[] inTabs, String inId) throws Exception
	{
			// An existing question with this id is reused; otherwise new data is created, and both
			// get the id as their id and as their "id" property.
			Data question = (Data)inSearcher.searchById(inId);
			if( question == null)
			{
				question = inSearcher.createNewData();
			}
			question.setId(inId);
			question.setProperty("id", inId);
			log.info("id" + inId);
			addProperties(inSearcher, inHeaders, inTabs, question);
			addCategory(inSearcher,inHeaders,inTabs,(Question) question);
			
		return question;
	}
	
	protected void addCategory(Searcher inSearcher, String[] inHeaders, String[] inTabs,Question inQuestion)
	{
		// The second column is the category id; an unknown id becomes a new category with that
		// name, added under the root and saved before the question is filed in it.
		String categoryid = inTabs[1];
		QuestionSearcher searcher = (QuestionSearcher)inSearcher;
		CategoryArchive archive = searcher.getTestBench().getCategoryArchive();
		Category cat = archive.getCategory(categoryid);
		if( cat == null)
		{
			cat = new Category();
			cat.setName(categoryid);
			cat.setId(categoryid);
			
			archive.getRootCategory().addChild(cat);
			archive.saveCategory(cat);
		}
		inQuestion.addCategory(cat);
	}

	protected void addProperties(Searcher inSearcher, String[] inHeaders, String[] inInTabs, Data inProduct )
	{
		// Headers are matched to property details by name; columns with no detail or an empty
		// trimmed value are skipped, so they never clear an existing value, and the rest are
		// XML-escaped before being set.
		for (int i = 0; i < inHeaders.length; i++)
		{
			String header = inHeaders[i];
			PropertyDetail detail = inSearcher.getPropertyDetails().getDetail(header);
			String val = inInTabs[i].trim();
			
			val = URLUtilities.xmlEscape( val );
			if (detail != null && val != null && val.length() > 0 ) {
				inProduct.setProperty(detail.getId(), val);
			}
		}
	}
	
}
