/*
 * Builds activity URIs for web events and copies request details onto events as properties. The
 * TestBench can be injected; otherwise it is looked up once from the ModuleManager by catalog id
 * and then kept.
 */
package org.taldevex.tincan;

import org.cytazo.testbench.TestBench;
import org.openedit.Data;
import org.openedit.ModuleManager;
import org.openedit.WebPageRequest;
import org.openedit.event.WebEvent;

public class TinCanIDAssistant
{
	protected TestBench fieldTestBench;
	protected ModuleManager fieldModuleManager;
	protected String fieldCatalogId;
	
	protected TinCan fieldTinCan;

	public TinCan getTinCan()
	{
	    return fieldTinCan;
	}

	public void setTinCan(TinCan inTinCan)
	{
	    fieldTinCan = inTinCan;
	}

	public String getCatalogId()
	{
	    return fieldCatalogId;
	}

	public void setCatalogId(String inCatalogId)
	{
	    fieldCatalogId = inCatalogId;
	}
	
	public ModuleManager getModuleManager() {
		return fieldModuleManager;
	}
	public void setModuleManager(ModuleManager inModuleManager) {
		this.fieldModuleManager = inModuleManager;
	}

	public void setTestBench(TestBench inBench)
	{
		fieldTestBench = inBench;
	}
	/**
	 * When no bench was injected, moduleManager and catalogId must be set before the first call.
	 * The looked-up bench is cached in the field.
	 */
	public TestBench getTestBench()
	{
		if (fieldTestBench == null)
		{
			fieldTestBench = (TestBench)getModuleManager().getBean( getCatalogId(), "testBench");
		}
		return fieldTestBench;
	}
	/**
	 * The URI always starts with the bench's site root and catalog id, not this object's
	 * catalogId. A Data source gives ".../tincan/data/<searchtype>/<id>". Any other source,
	 * including none, gives ".../tincan/event/<searchtype>/<operation>".
	 */
	public String createEventUri(WebEvent inEvent)
	{
		Object source = inEvent.getSource();
		Data data = null;
		if (source instanceof Data)
		{
			data = (Data)source;
		}
		if (data == null)
		{
			return getTestBench().getSiteRoot() + "/" + getTestBench().getCatalogId() + "/tincan/event/" + inEvent.getSearchType() + "/" + inEvent.getOperation();
		}
		else
		{
			return getTestBench().getSiteRoot() + "/" + getTestBench().getCatalogId() + "/tincan/data/" + inEvent.getSearchType() + "/" + data.getId();
		}
		
	}
	/**
	 * Records the client address, the User-Agent header and the referring page on the event, so
	 * later handlers can send them with the statement.
	 */
	public void populateExtraData(WebPageRequest inReq, WebEvent inEvent)
	{
		String ip = inReq.getRequest().getRemoteAddr();
		inEvent.setProperty("ip", ip);
		String useragent = inReq.getRequest().getHeader("User-Agent");
		inEvent.setProperty("user-agent", useragent);
		String referringpage = inReq.getReferringPage();
		inEvent.setProperty("referringpage", referringpage);
	} 

	
}
