package org.taldevex.reporting.orders;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.openedit.Data;
import org.openedit.hittracker.HitTracker;
import org.openedit.hittracker.ListHitTracker;
import org.taldevex.reporting.BaseReport;

/**
 * Groups the order hits by the label each report takes from an order, in the order the labels are
 * first met. An order without a label is left out, and so is a refunded order unless refunds are
 * included.
 */
public abstract class BaseOrderReport extends BaseReport
{
	@Override
	public void generateGroups()
	{
		Map<String, HitTracker> orders = new LinkedHashMap<String, HitTracker>();
		Iterator<Data> itr = getHitTracker().iterator();
		while (itr.hasNext())
		{
			Data order = itr.next();
			String label = getGroupLabel(order);
			if (label == null || label.isEmpty() || (OrderGroup.isRefunded(order) && !isIncludeRefunds()))
			{
				continue;
			}
			HitTracker hits = orders.get(label);
			if (hits == null)
			{
				hits = new ListHitTracker();
				hits.setSearcher(getHitTracker().getSearcher());
				orders.put(label, hits);
			}
			hits.add(order);
		}
		for (Map.Entry<String, HitTracker> entry : orders.entrySet())
		{
			OrderGroup group = new OrderGroup();
			group.setLabel(entry.getKey());
			group.setMediaArchive(getMediaArchive());
			group.setHitTracker(entry.getValue());
			group.addTotals();
			getReportGroups().add(group);
		}
	}

	protected abstract String getGroupLabel(Data inOrder);
}
