/*
 * Holds a SignalKClient reference that is set from outside and returned unchanged by its getter.
 */
package org.taldevex.marine;

public class SignalKModule

{
	protected SignalKClient fieldSignalKClient;
	
	
	
	public SignalKClient getSignalKClient()
	{
		return fieldSignalKClient;
	}

	public void setSignalKClient(SignalKClient inSignalKClient)
	{
		fieldSignalKClient = inSignalKClient;
	}


}
