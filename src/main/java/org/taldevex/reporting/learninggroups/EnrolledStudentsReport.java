/*
 * Turns each learning-group record in the report's full hit tracker into one
 * EnrolledStudentsGroup. Each group is labelled with the record's name, holds that group's
 * student-class rows sorted by user profile, and shares the report's media archive. One
 * studentclasses search runs per learning group, in tracker order.
 */
package org.taldevex.reporting.learninggroups;

import java.util.Iterator;

import org.taldevex.reporting.BaseReport;
import org.openedit.Data;
import org.openedit.data.Searcher;
import org.openedit.hittracker.HitTracker;
import org.openedit.hittracker.SearchQuery;

public class EnrolledStudentsReport extends BaseReport
{

	@Override
	public void generateGroups()
	{
		HitTracker hits = getHitTracker();
		Iterator<?> itr = hits.iterator();
		
		while (itr.hasNext()) {
			Data data = (Data) itr.next();
			
			Searcher searcher = this.getMediaArchive().getSearcher("studentclasses");
			SearchQuery query = searcher.createSearchQuery();
			query.addMatches("learninggroup", data.getId());
			query.addSortBy("userprofile");
			HitTracker students = searcher.search(query);
			
			EnrolledStudentsGroup group = new EnrolledStudentsGroup();
			group.setHitTracker(students);
			group.setLabel(data.getName());
			group.setLearningGroupData(data);
			group.setMediaArchive(getMediaArchive());
			getReportGroups().add(group);
		}
	}

}
