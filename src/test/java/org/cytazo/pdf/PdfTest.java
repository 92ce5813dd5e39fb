package org.cytazo.pdf;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.entermediadb.asset.MediaArchive;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.openedit.page.Page;
import org.openedit.page.manage.PageManager;
import org.openedit.runner.Runner;
import org.openedit.runner.Scripts;

import com.lowagie.text.Document;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfDictionary;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfWriter;
import com.lowagie.text.pdf.TextField;

class PdfTest
{
	@Test
	void printsBatchOnFormAndMakesQrCodes(@TempDir File inRoot) throws Exception
	{
		Runner runner = Scripts.start(inRoot, "property testbenchid=testbench", "user admin",
				"TestBenchModule.generatePrepaidCodes number=2 field=batchid batchid.value=b7", "TestBenchModule.generateBatchXml batchid=b7");
		PageManager pages = (PageManager) runner.getModuleManager().getBean("pageManager");
		Page form = pages.getPage("/testbench/forms/code.pdf");
		Document template = new Document(PageSize.A6);
		PdfWriter writer = PdfWriter.getInstance(template, form.getContentItem().getOutputStream());
		template.open();
		template.add(new Paragraph("Prepaid code"));
		TextField field = new TextField(writer, new Rectangle(40, 200, 240, 230), "code");
		field.setText("blank");
		writer.addAnnotation(field.getTextField());
		template.close();

		PdfUtil pdf = (PdfUtil) runner.getModuleManager().getBean("pdfUtil");
		assertEquals("blank", pdf.loadFormData(form).get("code"));
		PDFInstructions instructions = new PDFInstructions();
		instructions.setFlatten(true);
		Page output = pages.getPage("/testbench/forms/b7.pdf");
		pdf.generateMultiPagePDF(form.getInputStream(), output.getContentItem().getOutputStream(), (Element) runner.getLastRequest().getPageValue("xmlmap"), instructions);
		assertTrue(pdf.getTextForPage(output.getContentItem(), 2).contains("2"));
		assertFalse(pdf.getTextForPage(output.getContentItem(), 1).contains("2"));
		for (File fd : new File("/proc/self/fd").listFiles())
		{
			assertNotEquals(new File(inRoot, "testbench/forms/b7.pdf").getCanonicalPath(), fd.getCanonicalPath());
		}

		QRUtil qr = (QRUtil) runner.getModuleManager().getBean("qrUtil");
		MediaArchive archive = (MediaArchive) runner.getModuleManager().getBean("testbench", "mediaArchive");
		qr.createQR(archive, "/testbench/forms/qr.png", "b7-1");
		qr.createQR(archive, "/testbench/forms/qr.txt", "b7-1");
		assertTrue(new File(inRoot, "testbench/forms/qr.png").length() > 0);
		assertFalse(new File(inRoot, "testbench/forms/qr.txt").exists());

		// an image property names a picture below the web root, fitted in width and height or in its corners
		javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(8, 8, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", new File(inRoot, "testbench/forms/logo.png"));
		Element map = DocumentHelper.parseText("<map><document><property name=\"code\">b7-1</property>"
				+ "<property type=\"image\" path=\"/testbench/forms/logo.png\" llx=\"40\" lly=\"40\" width=\"90\" height=\"90\"/>"
				+ "<property type=\"image\" path=\"/testbench/forms/logo.png\" llx=\"150\" lly=\"40\" urx=\"240\" ury=\"130\"/></document></map>").getRootElement();
		Page stamped = pages.getPage("/testbench/forms/stamped.pdf");
		pdf.generatePDF(form.getInputStream(), stamped.getContentItem().getOutputStream(), map, instructions);
		PdfReader reader = new PdfReader(stamped.getInputStream());
		assertTrue(new String(reader.getPageContent(1)).contains("q 90 0 0 90 150 40 cm"));
		PdfDictionary pictures = reader.getPageN(1).getAsDict(PdfName.RESOURCES).getAsDict(PdfName.XOBJECT);
		assertTrue(pictures.getKeys().stream().anyMatch(key -> PdfName.IMAGE.equals(pictures.getAsStream((PdfName) key).get(PdfName.SUBTYPE))));
	}
}
