/*
 * Models a course as data with a date range, an availability flag, an optional menu tree, and
 * ordered lists of test plans and groups that are created empty on first access. The order of the
 * test plans drives hasPassed, which needs every plan passed, and findNextActivity, which steps to
 * the plan after a given one.
 */
package org.cytazo.testbench;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.entermediadb.links.LinkTree;
import org.cytazo.testbench.learninggroup.LearningGroup;
import org.openedit.Data;
import org.openedit.WebPageRequest;
import org.openedit.data.BaseData;
import org.openedit.data.Searcher;
import org.openedit.users.Group;
import org.openedit.users.User;

public class Course extends BaseData {
	protected List fieldTestPlans;
	protected Date fieldStartDate;
	protected Date fieldEndDate;
	protected boolean fieldAvailable;
	protected List fieldGroups;
	protected LinkTree fieldMenu;

	public LinkTree getMenu() {
		return fieldMenu;
	}

	public void setMenu(LinkTree fieldMenu) {
		this.fieldMenu = fieldMenu;
	}

	public Date getStartDate() {
		return fieldStartDate;
	}

	public boolean isAvailable() {
		return fieldAvailable;
	}

	public void setAvailable(boolean inAvailable) {
		fieldAvailable = inAvailable;
	}

	public void setStartDate(Date inStartDate) {
		fieldStartDate = inStartDate;
	}

	public Date getEndDate() {
		return fieldEndDate;
	}

	public void setEndDate(Date inEndDate) {
		fieldEndDate = inEndDate;
	}

	public void setTestPlans(List inTestPlans) {
		fieldTestPlans = inTestPlans;
	}

	public List getTestPlans() {
		if (fieldTestPlans == null) {
			fieldTestPlans = new ArrayList();
		}
		return fieldTestPlans;
	}

	public void addTestPlan(TestPlan inTestPlan) {
		getTestPlans().add(inTestPlan);
	}

	private boolean contains(TestPlan inTestPlan) {
		for (Iterator iterator = getTestPlans().iterator(); iterator.hasNext();) {
			TestPlan tp = (TestPlan) iterator.next();
			if (tp.getId().equals(inTestPlan.getId())) {
				return true;// id is already in the test plans
			}
		}
		return false;// id is not in the test plans
	}

	public void removeTestPlans(TestPlan inTestPlan) {
		getTestPlans().remove(inTestPlan);
	}

	public List getGroups() {
		if (fieldGroups == null) {
			fieldGroups = new ArrayList();
		}
		return fieldGroups;
	}

	public void setGroups(List inGroups) {
		fieldGroups = inGroups;
	}

	/**
	 * Duplicates are skipped using the list's equals check on groups.
	 */
	public void addGroup(Group inAccessgroup) {
		if (!getGroups().contains(inAccessgroup)) {
			getGroups().add(inAccessgroup);
		}
	}

	/**
	 * A user has passed only when they hold the pass permission on the path
	 * appid/classes/groupid/courses/courseid/ and every test plan reports passed; a course with no
	 * plans passes on the permission alone.
	 */
	public boolean hasPassed(WebPageRequest inReq, LearningGroup inGroup, User inUser, TestBench inBench) {
		String path = inBench.getApplicationId() + "/classes/" + inGroup.getId() + "/courses/" + getId() + "/";
		boolean cando = inReq.getPageStreamer().canDo("pass", path);
		if (!cando) {
			return false;
		}
		for (Iterator iterator = getTestPlans().iterator(); iterator.hasNext();) {
			TestPlan plan = (TestPlan) iterator.next();
			if (plan.hasPassed(inUser, inBench) == false) {
				return false;
			}
		}
		// unique
		Searcher statementSearcher = inBench.getSearcher("lrsactivities");
		// A passed event is fired only when no lrsactivities record exists for this user and
		// course with a verbid containing passed, so it is not fired again once such a record
		// exists.
		Data statement = statementSearcher.query().exact("userid", inUser.getId()).contains("verbid", "passed").exact("course", getId()).searchOne();
		if (statement == null) {
			inBench.fireLearningEvent(inUser, "passed", this, "course");
		}
		return true;
	}

	/**
	 * Matches plans by id and returns the plan after the match; it returns null when the given
	 * plan is last or is not in the list.
	 */
	public TestPlan findNextActivity(TestPlan inTestPlan) 
	{
		for (Iterator iterator = getTestPlans().iterator(); iterator.hasNext();) 
		{
			TestPlan testplan = (TestPlan) iterator.next();
			if( inTestPlan.getId().equals(testplan.getId()) )
			{
				if( iterator.hasNext() )
				{
					return (TestPlan) iterator.next();
				}
			}
		}
		return null;
	}
}
