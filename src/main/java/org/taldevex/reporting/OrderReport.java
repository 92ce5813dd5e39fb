/*
 * Builds order reports over a set of order search hits and offers order lookups. Callers set the
 * orders tracker, user, date, media archive and store. Each report getter creates a new report,
 * turns on refund inclusion for some types, and prepareReport copies those five values in and runs
 * generateGroups. The use-selections flag narrows only getOrderIterator and getCount to the
 * selected hits, while getOrder goes through the searcher manager and catalog id instead of the
 * tracker.
 */
package org.taldevex.reporting;

import java.util.Date;
import java.util.Iterator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.entermediadb.asset.MediaArchive;
import org.taldevex.reporting.orders.AccommodationsReport;
import org.taldevex.reporting.orders.FinancialReport;
import org.taldevex.reporting.orders.InternationalParticipantsReport;
import org.taldevex.reporting.orders.ParticipantsReport;
import org.taldevex.reporting.orders.PaymentTypesReport;
import org.taldevex.reporting.orders.PaymentsAndTransactionsReport;
import org.taldevex.reporting.orders.ProfitReport;
import org.taldevex.reporting.orders.RevenueTypesReport;
import org.taldevex.reporting.orders.VocationalReport;
import org.taldevex.reporting.orders.VoucherReport;
import org.openedit.data.SearcherManager;
import org.openedit.hittracker.HitTracker;
import org.openedit.store.Store;
import org.openedit.store.orders.Order;
import org.openedit.store.orders.OrderSearcher;
import org.openedit.users.User;

public class OrderReport
{
	private static final Log log = LogFactory.getLog(OrderReport.class);
	protected HitTracker fieldOrders;
	protected SearcherManager fieldSearcherManager;
	protected MediaArchive fieldMediaArchive;
	protected String fieldCatalogId;
	/**
	 * When true, getOrderIterator and getCount read the tracker's selected hits rather than all of
	 * them.
	 */
	protected boolean fieldUseSelections;
	protected User fieldUser;
	protected Date fieldDate;
	protected Store fieldStore;

	public Store getStore() {
		return fieldStore;
	}

	public void setStore(Store inStore) {
		fieldStore = inStore;
	}

	public MediaArchive getMediaArchive() {
		return fieldMediaArchive;
	}

	public void setMediaArchive(MediaArchive inMediaArchive) {
		fieldMediaArchive = inMediaArchive;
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

	public SearcherManager getSearcherManager()
	{
		return fieldSearcherManager;
	}

	public void setSearcherManager(SearcherManager inSearcherManager)
	{
		fieldSearcherManager = inSearcherManager;
	}

	public boolean isUseSelections()
	{
		return fieldUseSelections;
	}

	public void setUseSelections(boolean inUseSelections)
	{
		fieldUseSelections = inUseSelections;
	}

	public String getCatalogId() {
		return fieldCatalogId;
	}

	public void setCatalogId(String inCatalogId) {
		fieldCatalogId = inCatalogId;
	}
	
	public HitTracker getOrders() {
		return fieldOrders;
	}

	public void setOrders(HitTracker inOrders) {
		fieldOrders = inOrders;
	}
	
	/**
	 * Requires an orders tracker to be set, otherwise a NullPointerException follows. For 25
	 * orders with 2 selected it walks 2 with the flag on and 25 with it off.
	 */
	public Iterator getOrderIterator()
	{
		if (isUseSelections()) {
			return getOrders().getSelectedHitracker().iterator();
		} else {
			return getOrders().iterator();
		}
	}
	
	/**
	 * Sized from the same tracker the iterator walks, so loops and totals match.
	 */
	public int getCount()
	{
		if (isUseSelections()) {
			return getOrders().getSelectedHitracker().size();
		} else {
			return getOrders().size();
		}
	}
	
	/**
	 * Looks up the catalog's storeOrder searcher and loads one full order by id. Both the searcher
	 * manager and the catalog id must be set, and the casts assume that searcher is an
	 * OrderSearcher returning Order objects.
	 */
	public Order getOrder(String inId) {
		OrderSearcher searcher = (OrderSearcher) getSearcherManager().getSearcher(getCatalogId(), "storeOrder");
		return (Order) searcher.searchById(inId);
	}
	
	/**
	 * Unlike the other accessors, this one tolerates a missing orders tracker and returns null
	 * rather than failing.
	 */
	public String getSessionId() {
		if (getOrders() != null) {
			return getOrders().getSessionId();
		} else {
			return null;
		}
	}

	/**
	 * Runs generateGroups last, so the five copied values, including the store, are already in
	 * place when grouping runs.
	 */
	protected void prepareReport(BaseReport report)
	{
		report.setHitTracker(getOrders());
		report.setUser(getUser());
		report.setDate(getDate()); 
		report.setMediaArchive(getMediaArchive());
		report.setStore(getStore());
		report.generateGroups();		
	}

	/**
	 * Refund inclusion is switched on before prepareReport because grouping happens inside that
	 * call. Setting it on the returned report afterwards would come after the groups were already
	 * built.
	 */
	public ProfitReport getProfitReport()
	{
		ProfitReport report = new ProfitReport();
		report.setIncludeRefunds(true);
		prepareReport(report);
		return report;
	}
	
	public FinancialReport getFinancialReport()
	{
		FinancialReport report = new FinancialReport();
		report.setIncludeRefunds(true);
		prepareReport(report);
		return report;
	}

	public ParticipantsReport getParticipantsReport()
	{
		ParticipantsReport report = new ParticipantsReport();
		prepareReport(report);
		return report;
	}

	public VoucherReport getVoucherReport()
	{
		VoucherReport report = new VoucherReport();
		prepareReport(report);
		return report;
	}
	
	public AccommodationsReport getAccommodationsReport()
	{
		AccommodationsReport report = new AccommodationsReport();
		prepareReport(report);
		return report;
	}
	
	public InternationalParticipantsReport getInternationalParticipantsReport() {
		InternationalParticipantsReport report = new InternationalParticipantsReport();
		prepareReport(report);
		return report;
	}
	
	public RevenueTypesReport getRevenueTypesReport() {
		RevenueTypesReport report = new RevenueTypesReport();
		prepareReport(report);
		return report;
	}
	
	public VocationalReport getVocationalReport() {
		VocationalReport report = new VocationalReport();
		prepareReport(report);
		return report;
	}
	
	public PaymentsAndTransactionsReport getPaymentsAndTransactionsReport() {
		PaymentsAndTransactionsReport report = new PaymentsAndTransactionsReport();
		report.setIncludeRefunds(true);
		prepareReport(report);
		return report;
	}
	
	public PaymentTypesReport getPaymentTypesReport() {
		PaymentTypesReport report = new PaymentTypesReport();
		prepareReport(report);
		return report;
	}

}
