// Stand-in for the host framework's event dispatcher: hands each event to every listener bean of the
// wiring, as made for the event's catalog.
package org.openedit.event;

import org.openedit.ModuleManager;

public class EventManager
{
	protected ModuleManager fieldModuleManager;

	public void setModuleManager(ModuleManager inModuleManager)
	{
		fieldModuleManager = inModuleManager;
	}

	public void fireEvent(WebEvent inEvent)
	{
		for (String name : fieldModuleManager.getBeanNames(WebEventListener.class))
		{
			((WebEventListener) fieldModuleManager.getBean(inEvent.getCatalogId(), name)).eventFired(inEvent);
		}
	}
}
