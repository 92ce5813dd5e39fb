/*
 * Stores test plans as XML files under /WEB-INF/data/<catalog>/testplans/ and keeps loaded plans
 * in a cache region keyed by the catalog id plus "testplan". saveTestPlan writes the plan's
 * attributes, properties, instructions and leftover categories to a file, then puts the plan
 * object in the cache. getTestPlan reads the cache first and otherwise parses the file named by
 * the id, then caches the result. deleteTestPlan and clear drop entries from that same region, and
 * getAllPlans loads every xml file in the folder through getTestPlan. The cache, page and module
 * managers must be set before use, while the XML utility and the test bench are obtained on first
 * use.
 */
package org.cytazo.testbench.xmldb;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.cytazo.testbench.Category;
import org.cytazo.testbench.CategoryArchive;
import org.cytazo.testbench.PlanEntry;
import org.cytazo.testbench.Question;
import org.cytazo.testbench.TestBench;
import org.cytazo.testbench.TestPlan;
import org.cytazo.testbench.TestPlanArchive;
import org.openedit.ModuleManager;
import org.openedit.OpenEditException;
import org.openedit.cache.CacheManager;
import org.openedit.page.Page;
import org.openedit.page.manage.PageManager;
import org.openedit.users.User;
import org.openedit.util.XmlUtil;

public class XmlTestPlanArchive extends BaseXmlArchive implements TestPlanArchive
{
	  /**
	   * @return the cacheManager
	   */
	  public CacheManager getCacheManager()
	  {
	    return fieldCacheManager;
	  }
	  /**
	   * @param cacheTracker the cacheManager to set
	   */
	  public void setCacheManager(CacheManager cacheTracker)
	  {
	    fieldCacheManager = cacheTracker;
	  }
	  /**
	   * @return the moduleManager
	   */
	  public ModuleManager getModuleManager()
	  {
	    return fieldModuleManager;
	  }
	  /**
	   * @param inModuleManager the moduleManager to set
	   */
	  public void setModuleManager(ModuleManager inModuleManager)
	  {
	    fieldModuleManager = inModuleManager;
	  }
	  static final public Log log = LogFactory.getLog(XmlTestPlanArchive.class);
	  protected XmlUtil fieldXmlUtil;
	  protected PageManager fieldPageManager;
	  /**
	   * Filled on first call to getTestBench by looking up a bean in the module manager, then kept
	   * for later calls.
	   */
	  protected TestBench fieldTestBench;
	  protected ModuleManager fieldModuleManager;
	protected CacheManager fieldCacheManager;

	  @Override
	  public synchronized void saveTestPlan(TestPlan inTestPlan, User inUser) throws Exception
	  {
		  if( inTestPlan.getId() == null )
		  {
		  }
		  Element root = DocumentHelper.createElement("testplan");
		  root.addAttribute("id", inTestPlan.getId()); 
		  root.addAttribute("name", inTestPlan.getName());
		  if( inUser != null )
		  {
			  root.addAttribute("createdby",inUser.getUserName());
		  }
		  // Time and question count are written as decimal strings; getTestPlan sets the time back
		  // only when the stored value is not "0".
		  root.addAttribute("time", Integer.toString( inTestPlan.getTime() ) );
		  root.addAttribute("questioncount", Integer.toString( inTestPlan.getTotalQuestions() ) );
		  root.addAttribute("timed", Boolean.toString( inTestPlan.isTimed() ) );
		  root.addAttribute("testtype",  inTestPlan.getTestType() );
			for (Iterator iterator = inTestPlan.getProperties().keySet().iterator(); iterator.hasNext();)
			{
				String prop = (String) iterator.next();
				String value = inTestPlan.get(prop);
				if( value != null )
				{
					Element child = root.addElement("property");
					child.addAttribute("id",prop);
					child.setText(value);
				}
			}
			// A copy, so removing names below leaves the plan's own category map unchanged; with
			// categories A and B and one category entry naming A, only B reaches the categories
			// element.
			Map categories = new HashMap(inTestPlan.getCategories());
			Element instructions = root.addElement("instructions");
			for (Iterator iterator = inTestPlan.getPlanEntries().iterator(); iterator.hasNext();)
			{
				PlanEntry entry = (PlanEntry) iterator.next();
				Element instruction = instructions.addElement("instruction");
				if( entry.getId() == null)
				{
					// An entry without an id gets the plan id, an underscore and the next
					// "testplan" searcher id, such as "p1_7"; the id is set on the entry object,
					// so a later save keeps it.
					entry.setId( inTestPlan.getId() + "_" + getTestBench().getSearcher("testplan").nextId() );
				}
				instruction.addAttribute("id", entry.getId());
				if( "category".equals(entry.get("type")) )
				{
					categories.remove(entry.get("category"));
				}
				for (Iterator iterator2 = entry.getProperties().keySet().iterator(); iterator2.hasNext();)
				{
					
					String prop = (String) iterator2.next();
					String value = entry.get(prop);
					if( value != null )
					{
						Element child = instruction.addElement("property");
						child.addAttribute("id",prop);
						child.setText(value);
					}
				}
			}
			// Categories that no category entry names, such as imported ones, are kept with their counts.
			Element categorylist = root.addElement("categories");
			for (Iterator iterator = categories.keySet().iterator(); iterator.hasNext();)
			{
				String catid = (String) iterator.next();
				Element category = categorylist.addElement("category");
				category.addAttribute("id", catid);
				category.addAttribute("count", String.valueOf(categories.get(catid)));
			}
			// The file is named by the source path when one is set, otherwise by the id, while the
			// cache key is always the id; getTestPlan and deleteTestPlan look up the file by id.
			String path = inTestPlan.getSourcePath();
			if( path == null)
			{
				path = inTestPlan.getId();
			}
			Page page = getPageManager().getPage("/WEB-INF/data/" + getCatalogId() + "/testplans/" + path + ".xml");
			OutputStream out = getPageManager().saveToStream(page);
			// Written with the page's own character encoding.
			getXmlUtil().saveXml(root, out,page.getCharacterEncoding());
			
			// Caching the saved object means the next getTestPlan for this id returns this same
			// instance without reading the file.
			getCacheManager().put(getCatalogId() + "testplan",inTestPlan.getId(), inTestPlan);
	  }
	public XmlUtil getXmlUtil()
	{
		// Created on first use when none was injected.
		if (fieldXmlUtil == null)
		{
			fieldXmlUtil = new XmlUtil();
		}

		return fieldXmlUtil;
	}

	public void setXmlUtil(XmlUtil inXmlUtil)
	{
		fieldXmlUtil = inXmlUtil;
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
	public void clear()
	{
		// Empties this catalog's whole plan cache region; files are untouched, so later lookups
		// reread them from disk.
		getCacheManager().clear(getCatalogId() + "testplan");
	}

	@Override
	public TestPlan createTestPlan(String inId)
	{
		// Only builds an unsaved plan holding the id; nothing is written or cached until
		// saveTestPlan.
		TestPlan plan = new TestPlan();
		plan.setId(inId);
		return plan;
	}

	@Override
	public TestPlan getTestPlan(String inId)
	{
		if( inId == null)
		{
			return null;
		}
		TestPlan plan = (TestPlan) getCacheManager().get(getCatalogId() + "testplan",inId);
		if( plan != null)
		{
			return plan;
		}
		Page page = getPageManager().getPage("/WEB-INF/data/" + getCatalogId() + "/testplans/" + inId + ".xml");
		
		// The page manager's cached copy is cleared so the existence check and reader below see
		// the current file.
		getPageManager().clearCache(page);
		if( !page.exists() )
		{
			// A missing file returns null and nothing is cached for that id.
			return null;
		}
		plan = new TestPlan();
		plan.setId(inId);
		Element root = null;
		try
		{
			root = getXmlUtil().getXml(page.getReader(), "UTF-8");
		} catch (Exception ex)
		{
			// Any read or parse failure is wrapped with the plan id.
			throw new OpenEditException("Could not load Test Plan " + inId, ex);
		}
		plan.setName(root.attributeValue("name"));
		plan.setCreatedBy(root.attributeValue("createdby"));
		String time = root.attributeValue("time");
		// An absent time or "0" leaves the plan's default time.
		if( time != null && !"0".equals(time) )
		{
			plan.setTime( Integer.valueOf( time ));
		}
		String questioncount = root.attributeValue("questioncount");

		if( questioncount != null)
		{
			// A value that is not a whole number makes Integer.valueOf throw
			// NumberFormatException.
			plan.setTotalQuestions( Integer.valueOf( questioncount ) );
		}
		String testtype = root.attributeValue("testtype");
		if( testtype != null)
		{
			plan.setTestType( testtype );
		}
		// An absent attribute, or anything but "true" ignoring case, gives false.
		plan.setTimed( Boolean.parseBoolean( root.attributeValue("timed") ) );

		Element categories = root.element("categories");
		if( categories != null )
		{
			for (Iterator iter = categories.elementIterator("category"); iter.hasNext();)
			{
				Element element = (Element) iter.next();
				String id = element.attributeValue("id");
				PlanEntry entry = new PlanEntry();
				// Ids the category archive does not know are skipped; for <category id="math"
				// count="5"/> an entry with id "math", type "category" and count "5" is added, and
				// the category is registered with count -1.
				Category category = getCategoryArchive().getCategory(id);
				if(category != null)
				{
					entry.setId( category.getId() );
					entry.setProperty("type", "category");
					String count = element.attributeValue("count");
					entry.setProperty("count",count);
					entry.setProperty("category", category.getId() );
					plan.addPlanEntry(entry);
					plan.addCategory(category, -1); 
				}
			}
		}
		
	
		
		for(Iterator iterator = root.elementIterator("property"); iterator.hasNext();)
		{
			Element prop = (Element)iterator.next();
			String id = prop.attributeValue("id");
			if( id == null)
			{
				log.error("Data error: " + inId);
				continue;
			}
			plan.setProperty(id, prop.getText() );
		}
		
		Element instructions = root.element("instructions");
		if( instructions != null)
		{
			for(Iterator iterator = instructions.elementIterator("instruction"); iterator.hasNext();)
			{
				Element instruction = (Element)iterator.next();
				PlanEntry entry = new PlanEntry();
				entry.setId( instruction.attributeValue("id") );
				for(Iterator props = instruction.elementIterator("property"); props.hasNext();)
				{
					Element prop = (Element)props.next();
					String id = prop.attributeValue("id");
					if( id == null)
					{
						log.error("Data error: " + inId);
						continue;
					}
					entry.setProperty(id, prop.getText() );
				}
				// A category instruction also registers its category: an absent count gives -1, a
				// non-numeric one throws NumberFormatException, and an unknown category is not
				// registered, though the entry is still added below.
				if( "category".equals( entry.get("type") ) )
				{
					String catid = entry.get("category");
					Category category = getCategoryArchive().getCategory(catid);
					String count = entry.get("count");
					int counter = -1;
					if(count != null)
					{
						counter = Integer.parseInt(count);
					}
					if( category != null)
					{
						plan.addCategory(category, counter);
					}
				}
				plan.addPlanEntry(entry);
			}
		}
		// Cached under the same key saveTestPlan uses.
		getCacheManager().put(getCatalogId() + "testplan",plan.getId(), plan);

		return plan;
	}

	public CategoryArchive getCategoryArchive()
	{
		return getTestBench().getCategoryArchive();
	}

	public TestBench getTestBench()
	{
		if (fieldTestBench == null)
		{
			// The bean is looked up by catalog id and the name "testBench".
			fieldTestBench = (TestBench) getModuleManager().getBean(getCatalogId(), "testBench");
		}

		return fieldTestBench;
	}

	public String loadDescription(Question inQuestion) throws Exception
	{
		return null;
	}
	public String getTestPlanSourcePath()
	{
		// The same folder that save, get and delete build inline.
		return "/WEB-INF/data/" + getCatalogId() + "/testplans/";
	}
	@Override
	public void deleteTestPlan(TestPlan inData)
	{
		// The file is removed and the plan dropped from the plan cache.
		Page page = getPageManager().getPage("/WEB-INF/data/" + getCatalogId() + "/testplans/" + inData.getId() + ".xml");
		// The cache entry is removed before the file check, so it goes even when no file exists.
		getCacheManager().remove(getCatalogId() + "testplan", inData.getId());
		getPageManager().clearCache(page);
		if( page.exists() )
		{
			getPageManager().removePage( page );
		}
	}
	@Override
	public List getAllPlans()
	{
		List files = getPageManager().getChildrenPaths(getTestPlanSourcePath(), false);
		List allplans = new ArrayList();
		for(Iterator iterator = files.iterator(); iterator.hasNext();)
		{
			String filename = (String)iterator.next();
			// Any name containing ".xml" counts; the id is the text between the last "/" and the
			// last ".", so "/WEB-INF/data/c/testplans/final.xml" gives "final".
			if( filename.contains(".xml") )
			{
				String id = filename.substring( filename.lastIndexOf("/") + 1,filename.lastIndexOf(".") );
				try
				{
					// Loading through getTestPlan also fills the cache for each plan.
					TestPlan plan = getTestPlan(id);
					if( plan != null)
					{
						allplans.add(plan);
					}
				}
				catch ( Exception e )
				{
					// A plan that fails to load is logged and skipped, so one bad file does not
					// stop the listing.
					log.info("skipping invalid plan");
				}
			}
		}
		return allplans;
	}
	
	
}
