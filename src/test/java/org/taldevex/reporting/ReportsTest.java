/*
 * Checks the report pages end to end through a scripted runner: each test seeds users, learning
 * groups and store orders, requests a report page and looks for exact text in the HTML, and the
 * first test also reads the PDF report from the last request's output stream and extracts its text
 * with PDFBox.
 */
package org.taldevex.reporting;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.openedit.runner.Runner;
import org.openedit.runner.Scripts;

class ReportsTest
{
	@Test
	void learningGroupReportsTotalOrdersAndInstructorsAndPrintAsPdf(@TempDir File inRoot) throws Exception
	{
		// Expected figures: g1 (Algebra) gets 120.00 plus the 80.50 order tagged g1|g2, giving
		// 200.50; g2 (Biology) gets only that 80.50 since erin's 50.00 order is refunded, and
		// frank joins g2 as instructor through a studentclasses row, so the heading counts 2 + 2 =
		// 4 students.
		Runner runner = Scripts.start(inRoot, "property testbenchid=testbench", "user dave", "user erin", "user frank",
				"data learningGroup id=g1 name=Algebra", "data learningGroup id=g2 name=Biology",
				"LearningGroupModule.addUserToClass classid=g1 userid=dave", "LearningGroupModule.addUserToClass classid=g1 userid=erin",
				"LearningGroupModule.addUserToClass classid=g2 userid=erin",
				"data studentclasses id=frank-g2 userprofile=frank learninggroup=g2 grouprole=instructor",
				"data storeOrder customer=dave learninggroup=g1 orderstatus=authorized totalprice=120.00",
				"data storeOrder customer=erin learninggroup=g1|g2 orderstatus=authorized totalprice=80.50",
				"data storeOrder customer=erin learninggroup=g2 orderstatus=refunded totalprice=50.00");
		String page = (String) runner.step("page /testbench/reports/learninggroups.html");
		assertTrue(page.contains("<h2>Revenue: 4 students</h2>"), page);
		// g1 has no instructor, so the list is empty and the period follows the colon directly.
		assertTrue(page.contains("<h3>Algebra</h3>\n<p>Students: 2. Instructors:. Paid: 200.50</p>"), page);
		assertTrue(page.contains("<h3>Biology</h3>\n<p>Students: 2. Instructors: frank. Paid: 80.50</p>"), page);

		runner.step("page /testbench/reports/pdf/learninggroups.pdf");
		// The cast assumes the runner captures the response body in a ByteArrayOutputStream.
		byte[] pdf = ((ByteArrayOutputStream) runner.getLastRequest().getOutputStream()).toByteArray();
		try (PDDocument document = PDDocument.load(pdf))
		{
			String text = new PDFTextStripper().getText(document);
			assertTrue(text.contains("Vocational revenue: 4 students") && text.contains("Paid: 200.50"), text);
		}
	}

	@Test
	void orderReportsGroupOrdersAndLeaveOutRefundsUnlessAsked(@TempDir File inRoot) throws Exception
	{
		// Expected: totals 120.00 + 1080.50 (parsed from $1,080.50) = 1200.50, cost 40 + 300 + 10
		// = 350.00, profit 1200.50 - 350.00 = 850.50; the count of 3 orders includes the refund.
		Runner runner = Scripts.start(inRoot, "user admin", "data catalogsettings id=homecountry value=US",
				"data storeOrder customer=dave orderstatus=authorized totalprice=120.00 cost=40 paymenttype=visa couponcode=SPRING country=US",
				"data storeOrder customer=erin orderstatus=authorized totalprice=$1,080.50 cost=300 paymenttype=check country=CA",
				"data storeOrder customer=erin orderstatus=refunded totalprice=50.00 cost=10 paymenttype=visa country=MX");
		String page = (String) runner.step("page /testbench/reports/orders.html");
		assertTrue(page.contains("<h2>Profit: 3 orders, total 1200.50, refunds 50.00, cost 350.00, profit 850.50</h2>"), page);
		// The refunded group earns nothing, so its profit is 0.00 minus its cost of 10.
		assertTrue(page.contains("<li>refunded: 1 orders, total 0.00, refunds 50.00, profit -10.00</li>"), page);
		// Refunds stay out of the payment-type breakdown, so visa counts 1 order, not 2.
		assertTrue(page.contains("<h2>Payment types: 2 orders") && page.contains("<li>visa: 1 orders, total 120.00"), page);
		assertTrue(page.contains("<h2>Vouchers: 1 orders") && page.contains("<li>CA: 1 orders, total 1080.50"), page);
	}
}
