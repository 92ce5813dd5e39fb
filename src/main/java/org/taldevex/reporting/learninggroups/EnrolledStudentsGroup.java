/*
 * Holds one learning group's roster within a report: the hit tracker holds its student-class rows.
 * The learning group record must be set before any lookup. Orders, instructors and the money total
 * are all found by fresh searches through the media archive, and getTotal builds on the
 * per-student order search.
 */
package org.taldevex.reporting.learninggroups;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.taldevex.reporting.BaseReportGroup;
import org.openedit.Data;
import org.openedit.data.Searcher;
import org.openedit.hittracker.HitTracker;
import org.openedit.hittracker.SearchQuery;
import org.openedit.money.Money;
import org.openedit.store.orders.Order;

public class EnrolledStudentsGroup extends BaseReportGroup {

	protected Data fieldLearningGroupData;
	
	public Data getLearningGroupData() {
		return fieldLearningGroupData;
	}
	public void setLearningGroupData(Data inLearningGroupData) {
		fieldLearningGroupData = inLearningGroupData;
	}
	
	public List<Order> loadAuthorizedOrdersForStudent(Data inUserProfile) {
		String customerid = inUserProfile.getId();
		String lgid = getLearningGroupData().getId();
		Searcher ordersearcher = getMediaArchive().getSearcher("storeOrder");
		
		List<Order> list = new ArrayList<>();
		
		SearchQuery query = ordersearcher.createSearchQuery();
		query.addMatches("customer", customerid);
		query.addContains("learninggroup", lgid);
		query.addMatches("orderstatus", "authorized");
		HitTracker hits = ordersearcher.search(query);
		
		// Each hit is fetched again by id so the list holds full Order objects. With 3 matching
		// orders that is one search plus 3 lookups.
		for(int i=0;i<hits.size();i++) {
			Data d = hits.get(i);
			Order order = (Order)ordersearcher.searchById(d.getId());
			list.add(order);
		}
		return list;
	}
	
	public HitTracker loadInstructors() {
		// A set, so an instructor named on the group record and also in a student-class row
		// appears only once.
		Set<String> set = new HashSet<>();
		Data lg = getLearningGroupData();
		
		String instructorid = lg.get("instructor");
		if (instructorid != null && !instructorid.isEmpty()) {
			set.add(instructorid);
		}
		Searcher searcher = getMediaArchive().getSearcher("studentclasses");
		SearchQuery query = searcher.createSearchQuery();
		query.addMatches("learninggroup", lg.getId());
		query.addMatches("grouprole", "instructor");
		HitTracker hits = searcher.search(query);
		
		for (int i=0;i<hits.size();i++) {
			set.add(hits.get(i).get("userprofile"));
		}
		
		searcher = getMediaArchive().getSearcher("user");
		query = searcher.createSearchQuery();
		// space-separated id list for the OR group
		String str = set.toString().replace("[","").replace("]","").replace(","," ");
		query.addOrsGroup("id", str);
		
		return searcher.search(query);
	}
	
	/**
	 * Sums the authorized orders of each roster row whose user profile is found. Rows with no
	 * profile add nothing, and a student listed twice is added twice.
	 */
	public Money getTotal() {
		Money money = new Money("0");
		HitTracker hits = getHitTracker();	
		Searcher searcher = getMediaArchive().getSearcher("user");
		
		for (int i=0;i<hits.size();i++) {
			Data d = hits.get(i);
			Data userprofile = (Data)searcher.searchById(d.get("userprofile"));
			if (userprofile != null) {
				List<Order> orders = loadAuthorizedOrdersForStudent(userprofile);
				for (Order order : orders) {
					money = money.add(order.getTotalPrice());	
				}
			}
		}
		return money;
	}
}
