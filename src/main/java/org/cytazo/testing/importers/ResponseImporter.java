/*
 * Imports answer choices from responses.csv in the catalog's data/upload folder, attaching each
 * row to an existing question and saving that question through the question searcher. Columns are
 * taken by position: response id, question id, text, correct flag and image. Rows whose question
 * id is not found are skipped.
 */
package org.cytazo.testing.importers;

import java.io.Reader;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.entermediadb.asset.util.CSVReader;
import org.cytazo.testbench.Question;
import org.cytazo.testbench.Response;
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

public class ResponseImporter implements Importer
{
	private static final Log log = LogFactory.getLog(ResponseImporter.class);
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
		Page upload = getPageManager().getPage("/" + inTestBench.getCatalogId() + "/data/upload/responses.csv");
		if( !upload.exists() )
		{
			return;
		}
		processProperties(upload,inTestBench.getQuestionSearcher());
	}

	private void processImages(Searcher inSearcher)
	{
		String imagepath = "/" + inSearcher.getCatalogId() + "/data/upload/images/";
		// Each .jpg in upload/images is matched by the part of its name before the first
		// underscore against photo_path, copied to the first hit's homeimage.jpg when that is
		// missing, then moved into the hit's gallery folder.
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
			Question question = null;
			String[] tabs;
			while ((tabs = read.readNext()) != null)
			{
				rowNum++;
				String idCell = tabs[1];
					if(idCell != null )
					{
						// The question is looked up and saved again for every row, so a question
						// with three responses is saved three times.
						question = (Question)inSearcher.searchById(idCell);
						if(question != null)
						{
						processResponses(inSearcher, headers, tabs, question);
						inSearcher.saveData( question);
						}
				}
			}
		}
		finally
		{
			// The reader is closed even on failure; unlike QuestionImporter, no reindex follows.
			FileUtils.safeClose(reader);
		}
	}
	protected Data processResponses(Searcher inSearcher, String[] inHeaders, String[] inTabs, Question inQuestion) throws Exception
	{
		String responseid = inTabs[0];
		log.info("id" + responseid);
			String text = inTabs[2];
			// Only "true", ignoring case, marks the response correct.
			Boolean correct = Boolean.parseBoolean(inTabs[3]);
			// A response already present with this id is updated; otherwise a new one is added to
			// the question.
			Response r = inQuestion.getResponse(responseid);
			if( r== null)
			{
				 r = new Response();
				 inQuestion.addResponse(r);
			}
			 r.setText(text);
			 r.setId( responseid );
			 r.setProperty("responseimage", inTabs[4]);
			 r.setProperty("id", (String)null);
			// A row marked correct sets this response as the question's correct response.
			if(correct)
			{
				inQuestion.setCorrectResponse(r);
				
			}
			
		// The question itself is returned.
		return inQuestion;
	}

	protected void addProperties(Searcher inSearcher, String[] inHeaders, String[] inInTabs, Data inProduct )
	{
		// Headers are matched to property details by name; columns with no detail or an empty
		// trimmed value are skipped, and the rest are XML-escaped before being set.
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
