/*
 * Generates prepaid codes as an administrator: two for batch b7 with product course1, and one call
 * for batch b8 that gives no number. It then builds the batch XML for b7 and checks that its
 * second document points to a stored code with that product, the issuing user and a 13-digit id
 * that starts with 1.
 */
package org.cytazo.testbench.modules;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.util.List;

import org.dom4j.Element;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.openedit.Data;
import org.openedit.runner.Runner;
import org.openedit.runner.Scripts;

class PrepaidCodesTest
{
	@Test
	void generatesCodesAndBatchXml(@TempDir File inRoot) throws Exception
	{
		Runner runner = Scripts.start(inRoot, "property testbenchid=testbench", "user admin administrators",
				"TestBenchModule.generatePrepaidCodes number=2 field=batchid batchid.value=b7 field=product product.value=course1",
				"TestBenchModule.generatePrepaidCodes field=batchid batchid.value=b8", "TestBenchModule.generateBatchXml batchid=b7");
		// Two documents means the XML covers only b7's codes and leaves out the b8 call's codes.
		List<Element> documents = ((Element) runner.getLastRequest().getPageValue("xmlmap")).elements("document");
		assertEquals(2, documents.size());
		// The first child, the property element, holds the code's sequencenumber, which is used
		// here to find the stored record.
		Data code = runner.getSearcherManager().getSearcher("testbench", "prepaid").query().exact("sequencenumber", documents.get(1).elementText("property")).searchOne();
		assertEquals("course1", code.get("product"));
		assertEquals("admin", code.get("issuedby"));
		// The second child element of each document carries the code's id.
		assertEquals(code.getId(), ((Element) documents.get(1).elements().get(1)).getText());
		assertTrue(code.getId().matches("1\\d{12}"));
	}
}
