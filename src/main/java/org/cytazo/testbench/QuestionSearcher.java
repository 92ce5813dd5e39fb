/*
 * Elasticsearch searcher for questions whose records are stored by the TestBench's
 * QuestionArchive. Searches use the index, while searchById, createNewData and nextId go to the
 * archive. Saving and deleting write through the archive first and then update the index. The
 * TestBench is fetched from the ModuleManager on first use, keyed by catalog id, so the module
 * manager and catalog id must be set before any archive call.
 */
package org.cytazo.testbench;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.elasticsearch.common.xcontent.XContentBuilder;
import org.entermediadb.elasticsearch.searchers.BaseElasticSearcher;
import org.openedit.Data;
import org.openedit.ModuleManager;
import org.openedit.OpenEditException;
import org.openedit.OpenEditRuntimeException;
import org.openedit.data.PropertyDetails;
import org.openedit.page.manage.PageManager;
import org.openedit.users.User;
import org.openedit.util.PathUtilities;

public class QuestionSearcher extends BaseElasticSearcher
{
	private static final Log log = LogFactory.getLog(QuestionSearcher.class);

	protected TestBench fieldTestBench;
	protected PageManager fieldPageManager;
	protected ModuleManager fieldModuleManager;

	/**
	 * The TestBench is cached after the first lookup; setTestBench replaces it.
	 */
	public TestBench getTestBench()
	{
		if(fieldTestBench == null)
		{
			fieldTestBench = (TestBench) getModuleManager().getBean(getCatalogId(),"testBench");
		}
		return fieldTestBench;
	}
	public void setTestBench(TestBench inTestBench)
	{
		this.fieldTestBench = inTestBench;
	}


	@Override
	public ModuleManager getModuleManager()
	{
		return fieldModuleManager;
	}

	public void setModuleManager(ModuleManager inModuleManager)
	{
		fieldModuleManager = inModuleManager;
	}
	/*
	 * Adds the ids of the question's categories to the index entry.
	 */
	@Override
	protected void updateIndex(XContentBuilder inContent, Data inData, PropertyDetails inDetails, User inUser)
	{
		super.updateIndex(inContent, inData, inDetails, inUser);
		try
		{
			Question question = (Question)inData;
			List categories = question.getCategories();
			// Category ids are copied into an array and written as the category field only when
			// the question has at least one; the test builders search this field. The cast throws
			// ClassCastException for any other Data.
			String[] catids = new String[categories.size()];
			int i = 0;
			for (Iterator iterator = categories.iterator(); iterator.hasNext();)
			{
				Category cat = (Category) iterator.next();
				catids[i++] = cat.getId();
			}
			if( i > 0)
			{
				inContent.field("category",catids);
			}
		}
		catch (IOException e)
		{
			throw new OpenEditException(e);
		}
	}
	
	
	@Override
	public void reIndexAll() throws OpenEditException
	{
		// Rebuilds the index from the archive's data folder: each child name is turned into an id
		// through its page name, names containing "categor" are skipped, and questions that fail
		// to load are logged and left out. All loaded questions go to the index in one batch, then
		// the archive cache is cleared.
		String questionsDataPath = getQuestionArchive().getQuestionsDataPath();
		List inPaths = getPageManager().getRepository().getChildrenNames(questionsDataPath);
		ArrayList questions= new ArrayList();
		for (Iterator iter = inPaths.iterator(); iter.hasNext();)
		{
			String path = (String) iter.next();
			String id = PathUtilities.extractPageName(  path );
			if( id.contains("categor") )
			{
				continue; // skip category files
			}
			Question question = getQuestionArchive().getQuestionById(id);
			if( question != null)
			{
				questions.add(question);
			}
			else
			{
				log.info("Error loading product:" + id );
			}
		}
		
		updateIndex( questions, null);
		getQuestionArchive().clear();
		
	}

	public QuestionArchive getQuestionArchive() {
		return getTestBench().getQuestionArchive();
	}
	
	public PageManager getPageManager()
	{
		return fieldPageManager;
	}
	public void setPageManager(PageManager inPageManager)
	{
		fieldPageManager = inPageManager;
	}
	/**
	 * The parent save runs before the archive save; each item is cast to Question, and the first
	 * archive failure stops the loop as an OpenEditRuntimeException.
	 */
	@Override
	public void saveAllData(Collection<Data> inAll, User inUser) {
		super.saveAllData(inAll, inUser);
		for (Iterator iterator = inAll.iterator(); iterator.hasNext();)
		{
			Question question = (Question) iterator.next();
			try {
				getQuestionArchive().saveQuestion(question);
			} catch( Exception e){
				throw new OpenEditRuntimeException(e);
			}
		}
	}
	/**
	 * Only Question objects are saved; anything else is ignored. The archive write comes before
	 * the single-item index update.
	 */
	@Override
	public void saveData(Data inData)
	{
		if(inData instanceof Question)
		{
			try {
				getQuestionArchive().saveQuestion((Question) inData);
				ArrayList one = new ArrayList();
				one.add(inData);
				updateIndex(one, null);
				log.info("quesiton saveed");
			} catch( Exception e){
				throw new OpenEditRuntimeException(e);
			}
		}
		
	}
	/**
	 * A non-Question is reloaded from the archive by id; if that yields no Question, nothing is
	 * deleted. The archive delete runs first, so an archive failure leaves the index entry in
	 * place.
	 */
	public void deleteData(Data inData)
	{
		//Need to load the original object
		if(!(inData instanceof Question) )
		{
			inData = searchById( inData.getId() );
		}
		
		if(inData instanceof Question)
		{
			try {
				getQuestionArchive().deleteQuestion((Question) inData);
				super.delete(inData, null);
			} catch( Exception e){
				throw new OpenEditRuntimeException(e);
			}
		}
	}
	
	/**
	 * Reads from the archive, not the index, so the result reflects the stored question.
	 */
	@Override
	public Data searchById(String inId)
	{
		return getQuestionArchive().getQuestionById(inId);
	}
	@Override
	public Data createNewData()
	{
		return getQuestionArchive().createNewQuestion();
	} 
	@Override
	public String nextId()
	{
		try {
			return getQuestionArchive().nextQuestionNumber();
		} catch (Exception e) {
			throw new OpenEditException(e);
		}
	}
	
	/**
	 * Runs the same full rebuild as reIndexAll.
	 */
	public void reindexInternal() throws OpenEditException {
		reIndexAll();
	}
}
