/*
 * Trains and queries text classifiers per catalog, keeping one classifier per id in the cache
 * manager. Each train or classify call resolves the classifier through getClassifier, runs the
 * input through its preprocessor to get features, then calls learn or classify on it. Classifiers
 * are created as module beans named after the classifier type and cached under a region built from
 * the catalog id. resetClassifier drops a trained one so the next lookup fetches the bean again.
 * runOnce separately fires a named shared media event at most once per manager instance.
 */
package org.taldevex.analyzer;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.entermediadb.asset.MediaArchive;
import org.taldevex.analyzer.bayes.Classification;
import org.taldevex.analyzer.bayes.Classifier;
import org.openedit.Data;
import org.openedit.ModuleManager;
import org.openedit.WebPageRequest;
import org.openedit.cache.CacheManager;
import org.openedit.data.SearcherManager;
import org.openedit.page.manage.PageManager;

public class ClassificationManager
{
	private static final Log log = LogFactory.getLog(ClassificationManager.class);
	
	/**
	 * Static lock shared by all instances, guarding the hasRun check in runOnce.
	 */
	private static final Object runOnceObject = new Object();
	
	private boolean hasRun = false;
	
	protected String fieldCatalogId;
	protected PageManager fieldPageManager;
	protected ModuleManager fieldModuleManager;
	protected SearcherManager fieldSearcherManager;
	protected CacheManager fieldCacheManager;

	public PageManager getPageManager()
	{
		return fieldPageManager;
	}

	public void setPageManager(PageManager inPageManager)
	{
		fieldPageManager = inPageManager;
	}

	public ModuleManager getModuleManager()
	{
		return fieldModuleManager;
	}

	public void setModuleManager(ModuleManager inModuleManager)
	{
		this.fieldModuleManager = inModuleManager;
	}

	public SearcherManager getSearcherManager()
	{
		return fieldSearcherManager;
	}

	public void setSearcherManager(SearcherManager searcherManager)
	{
		this.fieldSearcherManager = searcherManager;
	}

	public String getCatalogId()
	{
		return fieldCatalogId;
	}

	public void setCatalogId(String inCatalogId)
	{
		this.fieldCatalogId = inCatalogId;
	}

	public CacheManager getCacheManager()
	{
		return fieldCacheManager;
	}

	public void setCacheManager(CacheManager inCacheManager)
	{
		this.fieldCacheManager = inCacheManager;
	}
	
	public void runOnce(WebPageRequest req) 
	{
		String event = req.findValue("runonce");
		MediaArchive archive = (MediaArchive)req.getPageValue("mediaarchive");
		// Fires only when the request names an event and carries a media archive; the unlocked
		// hasRun check skips locking once the event has fired, and the check inside the lock keeps
		// two concurrent requests from both firing it.
		if(event != null && !hasRun && archive != null)
		{
			synchronized (runOnceObject)
			{
				if (!hasRun)
				{
					log.info("runOnce: firing event " + event);
					archive.fireSharedMediaEvent(event);
					hasRun = true;
				}
			}
		}
	}
	
	public  void train( String inClassifiertype, String inClassifierId, String inCategory, Data inData, String inField)
	{
		Classifier<String, String> classifier = getClassifier(inClassifierId, inClassifiertype);
		// With no preprocessor, or a missing or empty field value, the call does nothing.
		if(classifier.getPreProcessor() != null)
		{
			if(inData.get(inField) != null && !inData.get(inField).isEmpty())
			{
				List<String> features = (List<String>) classifier.getPreProcessor().getFeatures(getCatalogId(), inData.get(inField));
				classifier.learn(inCategory, features);
			}
		}
	}
	
	public  void train(String inClassifiertype, String inClassifierId, String inCategory, String inEntry)
	{
		Classifier<String, String> classifier = getClassifier(inClassifierId, inClassifiertype);
		if(classifier.getPreProcessor() != null)
		{
			if( inEntry != null && !inEntry.isEmpty())
			{
				List<String> features = (List<String>) classifier.getPreProcessor().getFeatures(getCatalogId(), inEntry);
				classifier.learn(inCategory, features);
			}
		}
	}

	public  Classification<String,String> classify( String inClassifiertype,String inClassifierId, Data inData, String inField)
	{
		Classifier<String, String> classifier = getClassifier(inClassifierId, inClassifiertype);
		if(classifier.getPreProcessor() != null)
		{
			if(inData.get(inField) != null && !inData.get(inField).isEmpty())
			{
				List<String> features = (List<String>) classifier.getPreProcessor().getFeatures(getCatalogId(), inData.get(inField));
				return classifier.classify(features);
			}
		}
		// Null means no classification was made: no preprocessor, or a missing or empty field.
		return null;
	}

	public  Classification<String,String> classify( String inClassifiertype,String inClassifierId, String inEntry)
	{
		Classifier<String, String> classifier = getClassifier(inClassifierId, inClassifiertype);
		if(classifier.getPreProcessor() != null)
		{
			if( inEntry != null && !inEntry.isEmpty())
			{
				List<String> features = (List<String>) classifier.getPreProcessor().getFeatures(getCatalogId(), inEntry);
				return classifier.classify(features);
			}
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	protected Classifier<String, String> getClassifier( String inClassifierId, String inClassifiertype)
	{
		// The cache region is the catalog id plus classifier, keyed by classifier id only, so
		// asking for another type under an id that is already cached returns the cached
		// classifier.
		Classifier<String, String> target = (Classifier<String, String>) getCacheManager().get(getCatalogId() + "classifier",inClassifierId);
		if(target == null)
		{
			// The bean name is the type plus Classifier; for example type word gives
			// wordClassifier.
			target = (Classifier<String, String>)getModuleManager().getBean(getCatalogId(), inClassifiertype + "Classifier");
			getCacheManager().put(getCatalogId() + "classifier",inClassifierId,target);
		}
		return target;
	}

	public Classifier<String, String> resetClassifier( String inClassifierId, String inClassifiertype)
	{
		// An untrained classifier stays cached and is returned as is; isTrained itself creates and
		// caches one if none exists.
		if(isTrained(inClassifierId, inClassifiertype))
		{
			getCacheManager().remove(getCatalogId() + "classifier",inClassifierId);
		}
		return getClassifier(inClassifierId, inClassifiertype);
	}

	
	public boolean isTrained(String inClassifierId, String inClassifiertype)
	{
		return getClassifier(inClassifierId,inClassifiertype).isTrained();
	}

}
