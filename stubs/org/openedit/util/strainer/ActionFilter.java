// Stand-in for the host framework's action filter: passes when a module action ("Bean.method")
// returns true for the request, with the filter's properties given to it as request parameters.
package org.openedit.util.strainer;

import java.util.HashMap;
import java.util.Map;

import org.openedit.ModuleManager;
import org.openedit.WebPageRequest;

public class ActionFilter extends BaseFilter
{
	protected String fieldAction;
	protected ModuleManager fieldModuleManager;

	public ActionFilter(String inAction, ModuleManager inModuleManager)
	{
		fieldAction = inAction;
		fieldModuleManager = inModuleManager;
	}

	/**
	 * Runs the action on a copy of the request. The copy shares the parameters, so the properties
	 * are set for the call only and the old parameters put back after it.
	 */
	public boolean passes(Object inObj) throws FilterException
	{
		WebPageRequest req = (WebPageRequest) inObj;
		WebPageRequest copy = req.copy(req.getPage());
		Map<String, String[]> old = new HashMap<String, String[]>();
		for (Map.Entry<String, String> property : fieldProperties.entrySet())
		{
			old.put(property.getKey(), copy.getRequestParameters(property.getKey()));
			copy.setRequestParameter(property.getKey(), property.getValue());
		}
		try
		{
			return Boolean.TRUE.equals(fieldModuleManager.execute(fieldAction, copy));
		}
		finally
		{
			for (Map.Entry<String, String[]> param : old.entrySet())
			{
				if (param.getValue() == null)
				{
					copy.setRequestParameter(param.getKey(), (String) null);
				}
				else
				{
					copy.setRequestParameter(param.getKey(), param.getValue());
				}
			}
		}
	}
}
