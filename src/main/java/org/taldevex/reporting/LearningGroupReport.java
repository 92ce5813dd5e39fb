/*
 * Builds learning-group reports from one shared set of search hits. Callers set the hit tracker,
 * user, date and media archive first. Each report getter then creates a new report object, and
 * prepareReport copies those four values into it and runs its generateGroups, so group building
 * and its queries run again on every getter call. The user-selection flag narrows only getIterator
 * and getCount to the selected hits, while prepareReport always hands reports the whole tracker.
 */
package org.taldevex.reporting;

import java.util.Date;
import java.util.Iterator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.entermediadb.asset.MediaArchive;
import org.taldevex.reporting.learninggroups.AssessmentReport;
import org.taldevex.reporting.learninggroups.ClassResponseReport;
import org.taldevex.reporting.learninggroups.CourseAttendanceReport;
import org.taldevex.reporting.learninggroups.QuestionDetailsReport;
import org.taldevex.reporting.learninggroups.QuestionsReport;
import org.taldevex.reporting.learninggroups.RegistrationStatusReport;
import org.taldevex.reporting.learninggroups.RevenueByCourseReport;
import org.taldevex.reporting.learninggroups.RevenueReport;
import org.taldevex.reporting.learninggroups.RosterTestsReport;
import org.taldevex.reporting.learninggroups.ScoreDistributionReport;
import org.taldevex.reporting.learninggroups.StudentAccountsReport;
import org.taldevex.reporting.learninggroups.TrainingHistoryReport;
import org.taldevex.reporting.learninggroups.VocationalRevenueReport;
import org.openedit.data.SearcherManager;
import org.openedit.hittracker.HitTracker;
import org.openedit.users.User;

public class LearningGroupReport
{
	private static final Log log = LogFactory.getLog(LearningGroupReport.class);
	protected HitTracker fieldHitTracker;
	protected SearcherManager fieldSearcherManager;
	protected MediaArchive fieldMediaArchive;
	protected String fieldCatalogId;
	/**
	 * When true, iteration and counting use the tracker's selected hits instead of all hits.
	 */
	protected boolean fieldUserSelections;
	protected User fieldUser;
	protected Date fieldDate;

	public HitTracker getHitTracker() {
		return fieldHitTracker;
	}

	public void setHitTracker(HitTracker inHitTracker) {
		fieldHitTracker = inHitTracker;
	}

	public SearcherManager getSearcherManager()
	{
		return fieldSearcherManager;
	}

	public void setSearcherManager(SearcherManager inSearcherManager)
	{
		fieldSearcherManager = inSearcherManager;
	}

	public MediaArchive getMediaArchive()
	{
		return fieldMediaArchive;
	}

	public void setMediaArchive(MediaArchive inMediaArchive)
	{
		fieldMediaArchive = inMediaArchive;
	}

	public String getCatalogId()
	{
		return fieldCatalogId;
	}

	public void setCatalogId(String inCatalogId)
	{
		fieldCatalogId = inCatalogId;
	}
	
	public boolean isUserSelections() {
		return fieldUserSelections;
	}

	public void setUserSelections(boolean inUserSelections) {
		fieldUserSelections = inUserSelections;
	}

	public User getUser() {
		return fieldUser;
	}

	public void setUser(User inUser) {
		fieldUser = inUser;
	}

	public Date getDate() {
		return fieldDate;
	}

	public void setDate(Date inDate) {
		fieldDate = inDate;
	}

	/**
	 * Picks the selected sub-tracker or the full tracker by the user-selection flag, and a hit
	 * tracker must be set first or this throws a NullPointerException. With 40 hits of which 3 are
	 * selected, the flag set to true walks 3 rows and false walks 40.
	 */
	public Iterator<?> getIterator()
	{
		if (isUserSelections()) {
			return getHitTracker().getSelectedHitracker().iterator();
		} else {
			return getHitTracker().iterator();
		}
	}
	
	/**
	 * Counts on the same tracker that getIterator walks, so count and iteration agree: 3 with the
	 * flag set in that example, 40 without.
	 */
	public int getCount()
	{
		if (isUserSelections()) {
			return getHitTracker().getSelectedHitracker().size();
		} else {
			return getHitTracker().size();
		}
	}
	
	/**
	 * Shared setup for every getter below. The hit tracker, user, date and media archive are
	 * copied in before generateGroups because grouping runs inside this call and sees only what
	 * was set at that point. The searcher manager and catalog id are not passed on.
	 */
	protected void prepareReport(BaseReport report)
	{
		report.setHitTracker(getHitTracker());
		report.setUser(getUser());
		report.setDate(getDate()); 
		report.setMediaArchive(getMediaArchive());
		report.generateGroups();		
	}

	/**
	 * Each getter returns a fresh, already grouped report. These report classes all take their
	 * grouping from EnrolledStudentsReport, so they differ only by type.
	 */
	public AssessmentReport getAssessmentReport()
	{
		AssessmentReport report = new AssessmentReport();
		prepareReport(report);
		return report;
	}
	
	public ClassResponseReport getClassResponseReport()
	{
		ClassResponseReport report = new ClassResponseReport();
		prepareReport(report);
		return report;
	}
	
	public CourseAttendanceReport getCourseAttendanceReport()
	{
		CourseAttendanceReport report = new CourseAttendanceReport();
		prepareReport(report);
		return report;
	}
	
	public QuestionDetailsReport getQuestionDetailsReport()
	{
		QuestionDetailsReport report = new QuestionDetailsReport();
		prepareReport(report);
		return report;
	}
	
	public QuestionsReport getQuestionsReport()
	{
		QuestionsReport report = new QuestionsReport();
		prepareReport(report);
		return report;
	}
	
	public RegistrationStatusReport getRegistrationStatusReport()
	{
		RegistrationStatusReport report = new RegistrationStatusReport();
		prepareReport(report);
		return report;
	}
	
	public RevenueReport getRevenueReport()
	{
		RevenueReport report = new RevenueReport();
		prepareReport(report);
		return report;
	}
	
	public RevenueByCourseReport getRevenueByCourseReport()
	{
		RevenueByCourseReport report = new RevenueByCourseReport();
		prepareReport(report);
		return report;
	}
	
	public RosterTestsReport getRosterTestsReport()
	{
		RosterTestsReport report = new RosterTestsReport();
		prepareReport(report);
		return report;
	}
	
	public ScoreDistributionReport getScoreDistributionReport()
	{
		ScoreDistributionReport report = new ScoreDistributionReport();
		prepareReport(report);
		return report;
	}
	
	public StudentAccountsReport getStudentAccountsReport()
	{
		StudentAccountsReport report = new StudentAccountsReport();
		prepareReport(report);
		return report;
	}
	
	public TrainingHistoryReport getTrainingHistoryReport()
	{
		TrainingHistoryReport report = new TrainingHistoryReport();
		prepareReport(report);
		return report;
	}
	
	public VocationalRevenueReport getVocationalRevenueReport()
	{
		VocationalRevenueReport report = new VocationalRevenueReport();
		prepareReport(report);
		return report;
	}
}
