/*
 * Listens for web events and, when the catalog has an "lrs-endpoint" setting, decides through
 * prepareEvent whether to record them. A recorded event runs the catalog's tincan
 * recordexperience.html path event, with the event's properties as request parameters and page
 * values. prepareEvent consults the "tincanmappings" table. An unknown operation gets a new
 * mapping row with no verb, so it is skipped now and on later events until a verbid is filled in.
 * prepareEvent must run before the request is built, because the name and activity properties it
 * sets are copied into that request.
 */
package org.taldevex.tincan;

import java.util.Iterator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.entermediadb.events.PathEventManager;
import org.cytazo.testbench.TestBench;
import org.openedit.Data;
import org.openedit.ModuleManager;
import org.openedit.WebPageRequest;
import org.openedit.data.Searcher;
import org.openedit.data.SearcherManager;
import org.openedit.event.WebEvent;
import org.openedit.event.WebEventListener;

public class TinCanLogger implements WebEventListener
{
	private static final Log log = LogFactory.getLog(TinCanLogger.class);
	protected ModuleManager fieldModuleManager;
	protected TinCan fieldTinCan;
	protected SearcherManager getSearcherManager()
	{
		return (SearcherManager)getModuleManager().getBean("searcherManager");
	}
	
	
	public ModuleManager getModuleManager()
	{
		return fieldModuleManager;
	}

	public void setModuleManager(ModuleManager inModuleManager)
	{
		fieldModuleManager = inModuleManager;
	}
	
	public void logEvent(String inCatalogId, String inOperation, String inSearchType, Data inData, String inUser)
	{
		
	}
	@Override
	public void eventFired(WebEvent inEvent)
	{
		//get the endpoint setting
		TestBench bench = (TestBench) getModuleManager().getBean(inEvent.getCatalogId(),"testBench" );
		// Only checks that the endpoint is set; its value is not used here.
		String setting = bench.getSetting("lrs-endpoint");
		if (setting == null)
		{
			log.info("LRS not  configured");
			return;
		}
		boolean oktoprocess = prepareEvent(inEvent);
		if(!oktoprocess){
			return;
		}
		
		
		// The path is built per catalog, so each catalog needs its own recordexperience.html.
		String runpath = "/" + inEvent.getCatalogId()+ "/events/tincan/recordexperience.html";
		
		PathEventManager manager = (PathEventManager)getModuleManager().getBean(inEvent.getCatalogId(),"pathEventManager");
		WebPageRequest request = manager.getRequestUtils().createPageRequest(runpath, inEvent.getUser());
		
		// Every property becomes a page value, and only String values are also set as request
		// parameters.
		for (Iterator iterator = inEvent.getProperties().keySet().iterator(); iterator.hasNext();)
		{
			String param = (String) iterator.next();
			Object value = inEvent.getValue(param);
			if(value instanceof String){
				request.setRequestParameter(param, (String)value);
			}
			request.putPageValue(param, value);
		}
		request.setRequestParameter("catalogid", inEvent.getCatalogId());
		request.putPageValue("webevent", inEvent);

		manager.runPathEvent(runpath, request);	
	}

	/**
	 * Returns true only when a mapping row exists and has a verbid. A mapped row without a verb
	 * returns before any enrichment. An unmapped operation still gets its source, name and
	 * activity set even though the event is not processed.
	 */
	protected boolean prepareEvent(WebEvent inEvent){
		//look up the tincan mapping for the event's operation
		//if there isnt one then record a new mapping row and do not process the event
		//if there is a mapping record with a verb then attach the verb to the incoming event
		boolean oktoprocess = false;
		TestBench bench = (TestBench) getModuleManager().getBean(inEvent.getCatalogId(),"testBench" );
		Searcher mapping = bench.getSearcher("tincanmappings");
		Data map =  mapping.query().match("operation",inEvent.getOperation()).searchOne();
		TinCanIDAssistant assistant = bench.getTinCanAssistant();
		
		if(map != null){
			if(map.get("verbid") == null){
				log.info("No verb found for " + inEvent.getSearchType() + "/" + inEvent.getOperation()); 
				return oktoprocess;
			}
			oktoprocess = true;
			//attach event properties
			inEvent.setValue("verb", map.getValue("verbid"));
			// The display form of the verb is the raw operation name, not a label taken from the
			// mapping.
			inEvent.setValue("verb_display", inEvent.getOperation());
		}else{
			//write a tincan mapping
			log.info("No record found for " + inEvent.getSearchType() + "/" + inEvent.getOperation()) ;
			Data newrow = mapping.createNewData();
			newrow.setValue("operation", inEvent.getOperation());
			newrow.setValue("searchtype", inEvent.getSearchType());
			// A row is saved for each event whose operation has no match, so repeated events can
			// save duplicates if the match search does not find the saved row.
			mapping.saveData(newrow);
		}
		
		//Get the name of the entry if we have a datatype

		
		String searchtype = inEvent.getSearchType();
		String dataid = inEvent.get("dataid");
		// Asset events can carry their id as "assetid" instead of "dataid".
		if(dataid == null && "asset".equals(searchtype)){
			dataid = inEvent.get("assetid");
		}
		if(inEvent.getSource() == null && dataid !=null){
			
			Data data = bench.getData(searchtype, dataid);
			if(data != null){
				inEvent.setSource(data);
				inEvent.setName(data.getName());
				inEvent.setProperty("name", data.getName());
			}
		}else if("asset".equals(searchtype) && inEvent.getSourcePath() != null){
			Data data = bench.getMediaArchive().getAssetBySourcePath(inEvent.getSourcePath());
			if(data != null){
				inEvent.setSource(data);
				inEvent.setName(data.getName());
				inEvent.setProperty("name", data.getName());
			}
		}
		// The name property is refreshed from any Data source, including one set before this
		// method ran.
		if(inEvent.getSource() != null && inEvent.getSource() instanceof Data){
			inEvent.setProperty("name", ((Data)inEvent.getSource()).getName());
		}
		// Built after the source is resolved, so a found Data yields the data-style URI rather
		// than the event-style one.
		inEvent.setProperty("activity", assistant.createEventUri(inEvent));
		return oktoprocess;
	}
	
	
	
	
	/**
	 * Looks up the catalog's tinCan bean on each call.
	 */
	protected TinCan getTinCan(String inCatalogId)
	{
		return (TinCan) getModuleManager().getBean(inCatalogId,"tinCan" );
		
	}

}
