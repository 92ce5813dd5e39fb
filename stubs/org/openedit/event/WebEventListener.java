// Stand-in for the host framework's event listener: every bean of this type hears every event.
package org.openedit.event;

public interface WebEventListener
{
	void eventFired(WebEvent inEvent);
}
