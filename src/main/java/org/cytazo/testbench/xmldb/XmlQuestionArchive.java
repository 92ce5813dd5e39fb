/*
 * Stores each Question as one XML file under /WEB-INF/data/<catalog>/questions/ and rebuilds it
 * from that file on demand. saveQuestion writes the id, name and creator attributes along with
 * category ids, properties and responses. getQuestionById parses the same layout back, resolves
 * category ids through the TestBench's CategoryArchive and caches the result under the catalog id
 * plus "question". New ids come from a file-backed counter, and deleteQuestion removes both the
 * cache entry and the file.
 */
package org.cytazo.testbench.xmldb;

import java.io.File;
import java.io.OutputStream;
import java.util.Iterator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.cytazo.testbench.Category;
import org.cytazo.testbench.CategoryArchive;
import org.cytazo.testbench.Question;
import org.cytazo.testbench.QuestionArchive;
import org.cytazo.testbench.QuestionSearcher;
import org.cytazo.testbench.Response;
import org.cytazo.testbench.TestBench;
import org.openedit.Data;
import org.openedit.ModuleManager;
import org.openedit.OpenEditException;
import org.openedit.OpenEditRuntimeException;
import org.openedit.cache.CacheManager;
import org.openedit.data.PropertyDetailsArchive;
import org.openedit.page.Page;
import org.openedit.page.manage.PageManager;
import org.openedit.users.User;
import org.openedit.util.IntCounter;
import org.openedit.util.XmlUtil;

public class XmlQuestionArchive extends BaseXmlArchive implements QuestionArchive {

    /**
     * Created on first use by getXmlUtil when none has been injected.
     */
    protected XmlUtil xmlUtil;
    protected PageManager pageManager;
    protected QuestionSearcher questionSearcher;
    /**
     * Holds parsed questions keyed by the catalog id plus "question"; getQuestionById fills it and
     * deleteQuestion clears single entries.
     */
    protected CacheManager cacheManager;
    protected IntCounter intCounter;
    protected TestBench testBench;
    protected ModuleManager moduleManager;

    public CacheManager getCacheManager()
    {
        return cacheManager;
    }

    public void setCacheManager(CacheManager inCacheManager)
    {
        cacheManager = inCacheManager;
    }

    public ModuleManager getModuleManager()
    {
        return moduleManager;
    }

    public void setModuleManager(ModuleManager inModuleManager)
    {
        moduleManager = inModuleManager;
    }

    private static final Log log = LogFactory.getLog(XmlQuestionArchive.class);
    
    public QuestionSearcher getQuestionSearcher()
    {
        return questionSearcher;
    }

    public void setQuestionSearcher(QuestionSearcher questionSearcher) 
    {
        this.questionSearcher = questionSearcher;
    }

    /**
     * Requires questionSearcher to be set, since the details come from that searcher.
     */
    public PropertyDetailsArchive getPropertyDetailsArchive()
    {
        return getQuestionSearcher().getPropertyDetailsArchive();
    }
    
    /**
     * Archives a question as xml.
     * 
     * @param inQuestion
     * @throws Exception
     */
    public void saveQuestion(Question inQuestion, User inUser) throws Exception {
        
        // A null or empty id gets the next counter value, which is set back onto the question so
        // the caller sees it.
        String id = inQuestion.getId();

        if ((id == null) || (id.length() == 0))
        {
            id = nextQuestionNumber();
            inQuestion.setId(id);
        }
        
        Element root = DocumentHelper.createElement("question");
        root.addAttribute("id", id);
        root.addAttribute("name", inQuestion.getName());
        // With no user, no createdby attribute is written, and loading the question gives a null
        // creator.
        if(inUser != null)
        {
            root.addAttribute("createdby", inUser.getUserName());
        }
        
        
        
        // Only category ids are stored; each category is looked up again in the CategoryArchive on
        // load.
        Element categories = root.addElement("categories");
        Iterator iterator = inQuestion.getCategories().iterator();
        while (iterator.hasNext())
        {
            Category category = (Category) iterator.next();
            Element child = categories.addElement("category");            
            child.addAttribute("id", category.getId());
        }
        
        for (Iterator iterator2 = inQuestion.getProperties().keySet().iterator(); iterator2.hasNext();)
        {
            String prop = (String) iterator2.next();
            String value = inQuestion.get(prop);
            // Properties with a null value are left out, but an empty string is still written as
            // an empty element.
            if (value != null)
            {
                Element child = root.addElement("property");
                child.addAttribute("id", prop);
                child.setText(value);
            }
        }
        
        Element responses = root.addElement("responses");
        
        // The correct answer is stored as a response id on the responses element, for example
        // correct="b"; on load, the response with id b becomes the correct response.
        if(inQuestion.getCorrectResponse() != null)
            responses.addAttribute("correct", inQuestion.getCorrectResponse().getId());
        
        
        for (Iterator iterator1 = inQuestion.getResponses().iterator(); iterator1.hasNext();)
        {
            Response r = (Response) iterator1.next();
            String text = r.getText();
            Element response = responses.addElement("response"); 
            response.addAttribute("id", r.getId());
            // A null text leaves the response element without text content.
            if(text != null)
            {
                response.setText(text);
            }
            for (Iterator iterator2 = r.getProperties().keySet().iterator(); iterator2.hasNext();)
            {
                String prop = (String) iterator2.next();
                String value = r.get(prop);
                // Unlike question properties, response properties with an empty value are also
                // skipped.
                if (value != null && value.length() > 0)
                {
                    Element child = response.addElement("property");
                    child.addAttribute("id", prop);
                    child.setText(value);
                }
            }
        }
        // The file name is the source path when one is set, otherwise the id; for example, id 42
        // with no source path gives questions/42.xml.
        String path = inQuestion.getSourcePath();
        if (path == null)
        {
            path = id;
        }
        Page userQuestion = getPageManager().getPage("/WEB-INF/data/" + getCatalogId() + "/questions/" + path + ".xml");
        // The tree is written through the page manager's output stream in the page's own character
        // encoding.
        OutputStream out = getPageManager().saveToStream(userQuestion);
    
        getXmlUtil().saveXml(root, out, userQuestion.getCharacterEncoding());
        
    }

    public void saveQuestion(Question inQuestion) throws Exception
    {
        // Saves without a user, so no createdby attribute is written.
        saveQuestion(inQuestion, null);
    }
    
    public XmlUtil getXmlUtil()
    {
        if (xmlUtil == null)
        {
            xmlUtil = new XmlUtil();
        }
        return xmlUtil;
    }

    public void setXmlUtil(XmlUtil inXmlUtil)
    {
        xmlUtil = inXmlUtil;
    }

    public PageManager getPageManager()
    {
        return pageManager;
    }

    public void setPageManager(PageManager inPageManager)
    {
        pageManager = inPageManager;
    }
    
    public void clear()
    {
    }
    public void clearQuestion(Question inQuestion)
    {
    }

    /**
     * Builds an empty question with the given id without using the counter or touching storage.
     */
    public Question createQuestion(String inId)
    {
        Question question = new Question();
        question.setId(inId);
        return question;
    }

    public void deleteQuestion(Question inItem) throws Exception
    {
        // Removes the file that saveQuestion wrote and drops the cached question.
        String path = inItem.getSourcePath();
        // Falls back to the id in the same way as saveQuestion, so this targets the file written
        // there.
        if (path == null)
        {
            path = inItem.getId();
        }
        Page page = getPageManager().getPage("/WEB-INF/data/" + getCatalogId() + "/questions/" + path + ".xml");
        // Uses the same cache key pair as getQuestionById, so the next lookup reads from disk.
        getCacheManager().remove(getCatalogId() + "question", inItem.getId());
        // Clears the page manager's cached copy so that exists() reflects the file's current
        // state.
        getPageManager().clearCache(page);
        // A missing file is not an error, and the cache entry has already been dropped either way.
        if (page.exists())
        {
            getPageManager().removePage(page);
        }
    }

    public Question getQuestion(String inId) throws Exception
    {
        // Delegates to getQuestionById.
        return getQuestionById(inId);
    }

    public Question getQuestionById(String inId)
    {
        
        // A null id returns null before the cache or disk is touched.
        if(inId == null)
        {
            return null;
        }
        
        // A cache hit returns the shared cached instance, so changes made to it are seen by later
        // callers.
        Question q = (Question) getCacheManager().get(getCatalogId() + "question", inId);
        
        if(q != null)
        {
            return q;
        }
        
        // The file is located by id alone.
        Page page = getPageManager().getPage("/WEB-INF/data/" + getCatalogId() + "/questions/" + inId + ".xml");
        // Dropping the page manager's cached copy makes the exists and length checks below read
        // the current file.
        getPageManager().clearCache(page);
        // A missing or empty file returns null and caches nothing, so each later call checks the
        // disk again.
        if (page.exists() && page.length() != 0)
        {
            Question question = new Question();
            question.setId(inId);
            Element root = null;
            try
            {
                // Parsed as UTF-8; a parse failure is rethrown as OpenEditException naming the
                // question id.
                root = getXmlUtil().getXml(page.getReader(), "UTF-8");
            }
            catch (Exception ex)
            {
                throw new OpenEditException("Could not load question " + inId, ex);
            }
            question.setName(root.attributeValue("name"));
            question.setCreatedBy (root.attributeValue("createdby"));
            
            Element categories = root.element("categories");
            if(categories != null)
            {
                for (Iterator iter = categories.elementIterator("category"); iter.hasNext();)
                {
                    Element element = (Element) iter.next();
                    // Ids that the CategoryArchive cannot resolve are dropped without notice.
                    Category category = getCategoryArchive().getCategory(element.attributeValue("id"));

                    if(category != null)
                        question.addCategory(category);
                }
            }
            // Only property elements directly under the root are read here; response properties
            // are handled in the loop below.
            for (Iterator iterator = root.elementIterator("property"); iterator.hasNext();)
            {
                Element prop = (Element) iterator.next();
                
                String id = prop.attributeValue("id");
                // A property without an id is logged with the question id and skipped, and the
                // rest still load.
                if (id == null)
                {
                    log.error("Data error: " + inId);
                    continue;
                }
                question.setProperty(id, prop.getText());
            }
            Element responses = root.element("responses");
            if(responses != null){
                // correctid may be null, in which case no response is marked correct.
                String correctid = responses.attributeValue("correct");
                for (Iterator iterator1 = responses.elementIterator("response"); iterator1.hasNext();)
                {
                    Element resp = (Element) iterator1.next();
                    String id = resp.attributeValue("id");
                    if (id == null)
                    {
                        log.error("Data error: " + inId);
                        continue;
                    }
                    Response r = new Response();
                    r.setId(id);
                    r.setText(resp.getText());
                    question.addResponse(r);
                    if(id.equals(correctid))
                    {
                        question.setCorrectResponse(r);
                    }
                    for (Iterator propiter = resp.elementIterator("property"); propiter.hasNext();)
                    {
                        Element prop = (Element) propiter.next();
                        String name = prop.attributeValue("id");
                        if (name == null)
                        {
                            log.error("Data error: " + inId);
                            continue;
                        }
                        // Empty-valued properties are skipped, matching how saveQuestion writes
                        // them.
                        if (prop.getText() != null && prop.getText().length() != 0)
                        {
                            r.setProperty(name, prop.getText());
                        }
                    }
                }
            }
            // Only fully parsed questions reach the cache.
            getCacheManager().put(getCatalogId()+"question", question.getId(), question);
            return question;
        }
        return null;
    }
    
    private CategoryArchive getCategoryArchive()
    {
        return getTestBench().getCategoryArchive();
    }

    public Question getQuestionBySourcePath(String inSourcePath)
            throws Exception
    {
        return null;
    }

    /**
     * Lazily looks up the test bench bean for this catalog.
     */
    public TestBench getTestBench() {
        // Requires moduleManager to be set; the bean is kept after the first lookup.
        if (testBench == null) {
            testBench = (TestBench) getModuleManager().getBean(getCatalogId(), "testBench");
        }
        return testBench;
    }

    /**
     * Same folder prefix that the save, load and delete paths build inline.
     */
    public String getQuestionsDataPath() {
        return "/WEB-INF/data/" + getCatalogId() + "/questions/";
    }

    /**
     * Synchronized so that concurrent callers get distinct values; each call uses up a value
     * stored in the counter file.
     */
    public synchronized String nextQuestionNumber() throws Exception 
    {
        return String.valueOf(getIntCounter().incrementCount());
    }

    public IntCounter getIntCounter()
    {
        if (intCounter == null)
        {
            // Created without locking here; callers that go through nextQuestionNumber are
            // serialized by its synchronized modifier.
            intCounter = new IntCounter();
            intCounter.setLabelName("productIdCount");
            // For catalog "demo", the counter file is
            // /WEB-INF/data/demo/questions/question.properties.
            Page target = getPageManager().getPage("/WEB-INF/data/" + getCatalogId() + "/questions/question.properties");
            File file = new File(target.getContentItem().getAbsolutePath());
            intCounter.setCounterFile(file);
        }

        return intCounter;
    }

    @Override
    public Data createNewQuestion() 
    {
        try
        {
            // Uses up an id at creation even if the question is never saved; failures are rethrown
            // unchecked as OpenEditRuntimeException.
            return createQuestion(nextQuestionNumber());
        }
        catch (Exception e)
        {
            throw new OpenEditRuntimeException(e);
        }
        
    }

    
}
