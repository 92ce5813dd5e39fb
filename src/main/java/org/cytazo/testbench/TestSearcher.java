/*
 * Indexes Test objects in Elasticsearch, while the tests themselves are loaded, saved and deleted
 * through a TestManager taken from the module manager. Each index record carries a sourcepath of
 * the form user/testid, which searchById uses to load the full Test. updateIndex adds derived
 * fields: user names, status, permissions, and counts of correct, incorrect and attempted nodes.
 * reIndexAll walks the per-user test directories and rebuilds the index in batches, and the delete
 * methods remove both the index record and the stored test.
 */
package org.cytazo.testbench;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.elasticsearch.common.xcontent.XContentBuilder;
import org.entermediadb.elasticsearch.searchers.BaseElasticSearcher;
import org.openedit.Data;
import org.openedit.ModuleManager;
import org.openedit.OpenEditException;
import org.openedit.data.PropertyDetails;
import org.openedit.hittracker.HitTracker;
import org.openedit.page.manage.PageManager;
import org.openedit.users.User;

public class TestSearcher extends BaseElasticSearcher
{
	private static final Log log = LogFactory.getLog(TestSearcher.class);

	protected TestBench fieldTestBench;
	protected PageManager fieldPageManager;
	protected ModuleManager fieldModuleManager;
	
	public TestBench getTestBench()
	{
		if(fieldTestBench == null)
		{
			// Looked up lazily by catalog id under the bean name "testBench"; the module manager
			// must already be set.
			fieldTestBench = (TestBench)getModuleManager().getBean(getCatalogId(), "testBench");
		}
		return fieldTestBench;
	}
	
	public Data createNewData()
	{
		// New records are Test instances, so saveData sends them to the TestManager.
		return new Test();
	}

	public void setTestBench(TestBench inTestBench)
	{
		fieldTestBench = inTestBench;
	}

	public ModuleManager getModuleManager()
	{
		return fieldModuleManager;
	}

	public void setModuleManager(ModuleManager inModuleManager)
	{
		fieldModuleManager = inModuleManager;
	}

	protected void updateIndex(XContentBuilder inContent, Data inData, PropertyDetails inDetails, User inUser)
	{
		Test test = null;
		if (inData instanceof Test)
		{
			test = (Test) inData;
		}
		else
		{
			test = (Test) searchById(inData.getId());
		}
		// If no Test can be found, nothing is written, not even the base fields from the
		// superclass.
		if (test == null)
		{
			return;
		}
		// Base fields are written first, then the test-specific fields are added to the same
		// builder.
		super.updateIndex(inContent, inData, inDetails, inUser);
		try
		{
			String sourcepath = inData.getSourcePath();
			inContent.field("sourcepath", sourcepath);
			

			if (test.getUser() != null)
			{
				inContent.field("user", test.getUser().getUserName());
				inContent.field("lastname", test.getUser().getLastName());
				inContent.field("displayname", test.getUser().toString());
			}
			if (test.isComplete())
			{
				inContent.field("status", "complete");
			}
			else
			{
				inContent.field("status", "incomplete");
			}
			
			// Holds the user name, then a space, then the class id when one is present; the same
			// string is written to both "permissions" and "group".
			StringBuffer permissions = new StringBuffer();
			if (test.getUser() != null)
			{
				permissions.append(test.getUser().getUserName());
			}
			String classid = test.get("class");
			if(classid != null)
			{
				permissions.append(" ");
				permissions.append(classid);
			}
			inContent.field("permissions", permissions.toString());
			inContent.field("group", permissions.toString());

			int correct = test.getCorrectResponses().size();
			inContent.field("correct", correct);
			int incorrect = test.getIncorrectResponses().size();
			inContent.field("incorrect", incorrect);
			inContent.field("date", test.getStartTime());
			int total = test.getNodes().size();
			// Example: with 20 nodes and 5 remaining, attempted is 15.
			int attempted = total - test.getRemainingNodes().size();
			inContent.field("attempted", attempted);

		}
		catch (IOException e)
		{
			throw new OpenEditException(e);
		}
	}
	
	public void reIndexAll() throws OpenEditException
	{
		// Calls the superclass deleteAll, which clears the index; this class's override would also
		// delete the stored tests.
		super.deleteAll(null);

		int count = 0;
		// Expected layout is /WEB-INF/data/<catalog>/tests/<user>/<test>.xml, with one child
		// directory per user.
		String homepath = "/WEB-INF/data/" + getCatalogId() + "/tests/";
		List users = getPageManager().getChildrenPaths(homepath);
		putMappings();

		ArrayList testlist = new ArrayList();
		
		try
		{
			for (Iterator iterator = users.iterator(); iterator.hasNext();)
			{
				String user = (String) iterator.next();
				List tests = getPageManager().getChildrenPaths(user);
				for (Iterator iterator2 = tests.iterator(); iterator2.hasNext();)
				{
					String testpath = (String) iterator2.next();
					// Example: a path ending in tests/u1/t5.xml gives userid u1, testid t5 and
					// sourcepath "u1/t5".
					String[] splits = testpath.split("/");
					String userid = splits[splits.length - 2];
					String testid = splits[splits.length - 1];
					testid = testid.replace(".xml", "");
					String sourcepath = userid + "/" + testid;
					try
					{
						Test test = getTestManager().getTestBySourcePath(sourcepath);
						if (test == null)
						{
							// Tests that fail to load are skipped and not counted.
							continue;
						}
						test.setProperty("sourcepath", sourcepath);
						test.setSourcePath(sourcepath);
						if (test != null)
						{
							testlist.add(test);
							// Flushes once the batch passes 10000 tests, so at most 10001 tests
							// are held at a time, and logs the running count.
							if (testlist.size() > 10000)
							{
								updateIndex(testlist, null);
								testlist.clear();
								log.info(count);

							}
						}
						count++;
					}
					catch (Exception e)
					{
						// A test that throws is logged and skipped; the rest of the reindex goes
						// on.
						log.info("BAD TEST: " + testpath);
					}

				}
			}
			// Indexes whatever is left after the last full batch.
			updateIndex(testlist, null);
		}
		catch (Exception ex)
		{
			throw new OpenEditException(ex);
		}

		log.info("" + count + " tests indexed.");
	}
	
	@Override
	public void saveData(Data data, User inUser){
		if(data instanceof Test) {
			// The Test is stored through the manager before the superclass indexes it.
			getTestManager().saveTest((Test)data);
		}
		super.saveData(data,inUser);
	}
	
	protected TestManager getTestManager()
	{
		// Looked up from the module manager on every call, not cached.
		return (TestManager)getModuleManager().getBean(getCatalogId(), "testManager");
	}
	
	public PageManager getPageManager()
	{
		return fieldPageManager;
	}

	public void setPageManager(PageManager inPageManager)
	{
		fieldPageManager = inPageManager;
	}

	public Object searchById(String inId)
	{
		if(inId == null)
		{
			return null;
		}
		// Finds the index hit by id, then loads the full Test from its sourcepath, so callers get
		// a Test rather than the index record.
		HitTracker target = fieldSearch("id", inId);
		if (target != null && target.size() > 0)
		{
			Data hit = (Data) target.get(0);
			String sourcepath = hit.get("sourcepath");
			return getTestManager().getTestBySourcePath(sourcepath);
		}
		return null;
	}
	
	/**
	 * This does search by id but allows permissions to be taken into account.
	 * @param inId
	 * @param inUser
	 */
	public Data searchById(String inId, User inUser)
	{
		// Delegates to the test archive, passing the user so that permissions are applied there.
		return getTestBench().getTestArchive().getTestById(inId, inUser);
	}
	


	public void delete(Data inData, User inUser)
	{
		if (inData == null)
		{
			return;
		}
		// The original data is kept for the index delete, while inData may be replaced by the
		// loaded Test for the stored delete.
		Data indexed = inData;
		if (!(inData instanceof Test))
		{
			String id = inData.getId();
			inData = (Data) searchById(id);
		}
		super.delete(indexed, inUser);

		// If no Test could be loaded, only the index record is removed.
		if (inData instanceof Test)
		{
			getTestManager().deleteTest((Test)inData);
		}

	}

	/**
	 * Deletes each stored test first. If any exception occurs, the loop stops, but the finally
	 * block still clears the index.
	 */
	public void deleteAll(User inUser)
	{
		try
		{
			HitTracker hits = getAllHits();

			for (Iterator iterator = hits.iterator(); iterator.hasNext();)
			{
				Data test = (Data) iterator.next();
				Test found = (Test)searchById(test.getId());
				if (found != null)
				{
					getTestManager().deleteTest(found);
				}
			}
		}
		catch (Exception e)
		{
			return;
		}
		finally
		{
			super.deleteAll(inUser);
		}
	}

	public void reindexInternal() throws OpenEditException
	{
		reIndexAll();
	}
}
