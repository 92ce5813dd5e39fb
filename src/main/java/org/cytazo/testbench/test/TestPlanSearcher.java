/*
 * Search type for TestPlan records: the plans are stored in the TestBench's TestPlanArchive, and
 * the base elastic searcher holds the index. Saving writes the plan to the archive and then
 * indexes it. Deleting removes the index entry first and then the archived plan. Lookups by id
 * read the archive, not the index. The TestBench is fetched lazily from the ModuleManager by
 * catalog id, and new ids come from a file-backed counter kept per catalog and search type.
 */
package org.cytazo.testbench.test;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.entermediadb.elasticsearch.SearchHitData;
import org.entermediadb.elasticsearch.searchers.BaseElasticSearcher;
import org.cytazo.testbench.TestBench;
import org.cytazo.testbench.TestPlan;
import org.cytazo.testbench.TestPlanArchive;
import org.openedit.Data;
import org.openedit.ModuleManager;
import org.openedit.OpenEditException;
import org.openedit.OpenEditRuntimeException;
import org.openedit.page.Page;
import org.openedit.page.manage.PageManager;
import org.openedit.users.User;
import org.openedit.util.IntCounter;

public class TestPlanSearcher extends BaseElasticSearcher {

    private static final Log log = LogFactory.getLog(TestPlanSearcher.class);

    protected TestBench testBench;

    protected PageManager pageManager;

    protected ModuleManager moduleManager;

    /**
     * Created on first use by getIntCounter, so pageManager must be set before any id is issued.
     */
    protected IntCounter intCounter;

    /**
     * Lazily looks up the test bench bean for this catalog.
     */
    public TestBench getTestBench()
    {
        // Requires moduleManager to be set; the bean found here is kept, so later calls reuse it.
        if (testBench == null)
            testBench = (TestBench) getModuleManager().getBean(getCatalogId(), "testBench");

        return testBench;
    }

    public void setTestBench(TestBench inTestBench)
    {
        testBench = inTestBench;
    }

    public ModuleManager getModuleManager()
    {
        return moduleManager;
    }

    public void setModuleManager(ModuleManager inModuleManager)
    {
        moduleManager = inModuleManager;
    }

    public TestPlanArchive getTestPlanArchive()
    {
        return getTestBench().getTestPlanArchive();
    }

    public PageManager getPageManager()
    {
        return pageManager;
    }

    public void setPageManager(PageManager inPageManager)
    {
        pageManager = inPageManager;
    }

    public void saveAllData(Collection<Data> inAll, User inUser)
    {
        Iterator iterator = inAll.iterator();

        while (iterator.hasNext())
        {

            Data data = (Data) iterator.next();

            // This resolves to the single-argument saveData, not the two-argument method below, so
            // inUser is not passed on.
            saveData(data);

        }
    }

    public void saveData(Data inData, User inUser)
    {
        // Anything that is not a TestPlan is ignored without error.
        if (inData instanceof TestPlan)
        {
            try
            {
                // Only a null id gets a fresh value; an empty string id is kept as it is.
                if (inData.getId() == null)
                {
                    inData.setId(nextId());
                }
                // The archive is written before indexing, so a failed save leaves the index
                // untouched; any exception is rethrown unchecked as OpenEditRuntimeException.
                getTestPlanArchive().saveTestPlan((TestPlan) inData, inUser);
                ArrayList data = new ArrayList();
                data.add(inData);
                updateIndex(data, null);
            }
            catch (Exception e)
            {
                throw new OpenEditRuntimeException(e);
            }
        }

    }


    public void delete(Data inData, User inUser) {

        if (inData == null)
        {
            return;
        }
        // The index entry is removed first, before the archived plan is resolved.
        super.delete(inData, inUser);

        // A search hit holds only index fields, so the full TestPlan is reloaded from the archive
        // by id; if none is found, nothing more is deleted.
        if( inData instanceof SearchHitData)
        {
            inData = searchById(inData.getId());
        }
        if (inData instanceof TestPlan)
        {
            try {
                getTestPlanArchive().deleteTestPlan((TestPlan) inData);
            } catch (Exception e) {
                throw new OpenEditRuntimeException(e);
            }
        }
    }

    @Override
    public Data searchById(String inId)
    {
        // Reads the archive directly, so the result matches the stored plans even when the index
        // is stale.
        return getTestPlanArchive().getTestPlan(inId);
    }

    @Override
    public Data createNewData() {
        return new TestPlan();
    }

    @Override
    public void reIndexAll() {
        // Rebuilds the index from every plan the archive returns.
        updateIndex(getTestPlanArchive().getAllPlans(), null);
    } 

    public void reindexInternal() throws OpenEditException {
        reIndexAll();       
    }

    /**
     * Synchronized so two callers never get the same count; each call advances the file-backed
     * counter even if the id is never saved.
     */
    public synchronized String nextId()
    {
        return String.valueOf(getIntCounter().incrementCount());
    }
    protected IntCounter getIntCounter()
    {
        if (intCounter == null)
        {
            synchronized (this)
            {
                // Checked again inside the lock, so two threads that both pass the outer check
                // still create only one counter.
                if (intCounter == null)
                {
                    intCounter = new IntCounter();
                    intCounter.setLabelName("idCount");
                    // For catalog "demo" and search type "testplan", this gives
                    // /WEB-INF/data/demo/testplans/idcounter.properties.
                    String path = "/WEB-INF/data/" + getCatalogId() + "/" + getSearchType() + "s/idcounter.properties";
                    Page prop = getPageManager().getPage(path);
                    File file = new File(prop.getContentItem().getAbsolutePath());
                    // Creates the counter's folder so that the first increment can write the file.
                    file.getParentFile().mkdirs();
                    intCounter.setCounterFile(file);
                }
            }
        }
        return intCounter;
    }
}
