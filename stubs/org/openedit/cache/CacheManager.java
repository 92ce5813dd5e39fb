// Stand-in for the host framework's cache: named regions of keyed values in memory.
package org.openedit.cache;

import java.util.HashMap;
import java.util.Map;

public class CacheManager
{
	protected Map<String, Map<String, Object>> fieldRegions = new HashMap<String, Map<String, Object>>();

	public synchronized Object get(String inRegion, String inKey)
	{
		Map<String, Object> region = fieldRegions.get(inRegion);
		return region == null ? null : region.get(inKey);
	}

	public synchronized void put(String inRegion, String inKey, Object inValue)
	{
		fieldRegions.computeIfAbsent(inRegion, k -> new HashMap<String, Object>()).put(inKey, inValue);
	}

	public synchronized void remove(String inRegion, String inKey)
	{
		Map<String, Object> region = fieldRegions.get(inRegion);
		if (region != null)
		{
			region.remove(inKey);
		}
	}

	public synchronized void clear(String inRegion)
	{
		fieldRegions.remove(inRegion);
	}

	public synchronized void clearAll()
	{
		fieldRegions.clear();
	}
}
