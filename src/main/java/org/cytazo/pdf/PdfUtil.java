/*
 * Fills a PDF template's AcroForm fields and overlays images once for each "document" element of a
 * dom4j tree, then joins every filled copy into one output PDF through a PdfCopy. Both generate
 * methods share addData, which stamps a fresh reader into a memory buffer and imports the pages of
 * the result. The template stream is wrapped once and rewound for each element. Reading form
 * values back and extracting page text with PDFBox are separate entry points, and image properties
 * need the page manager and root to be set.
 */
package org.cytazo.pdf;

import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Image;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.AcroFields;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfCopy;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfStamper;
import com.lowagie.text.pdf.PdfWriter;
import com.lowagie.text.pdf.RandomAccessFileOrArray;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.pdfbox.cos.COSDocument;
import org.apache.pdfbox.io.RandomAccessFile;
import org.apache.pdfbox.pdfparser.PDFParser;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.dom4j.Element;
import org.openedit.OpenEditException;
import org.openedit.page.Page;
import org.openedit.page.manage.PageManager;
import org.openedit.repository.ContentItem;

public class PdfUtil {

	private static final Log log = LogFactory.getLog(PdfUtil.class);
	protected PageManager fieldPageManager;
	protected File fieldRoot;

	public File getRoot() {
		return fieldRoot;
	}

	public void setRoot(File inRoot) {
		fieldRoot = inRoot;
	}

	public PageManager getPageManager() {
		return fieldPageManager;
	}

	public void setPageManager(PageManager inPageManager) {
		fieldPageManager = inPageManager;
	}

	/**
	 * The document and writer are created on the first document element, sized to page 1 of the
	 * template; with no such elements nothing is opened, closed or written.
	 */
	public void generateMultiPagePDF(InputStream inTemplate, OutputStream inOut, Element inRoot, PDFInstructions instructions) throws DocumentException, IOException
	{
		Document document = null;
		PdfCopy writer = null;

		RandomAccessFileOrArray target = new RandomAccessFileOrArray(inTemplate);
		PdfReader reader = new PdfReader(target, null);

		for (Iterator iterator = inRoot.elementIterator("document"); iterator.hasNext();)
		{
			Element element = (Element) iterator.next();
			if (document == null)
			{
				document = new Document(reader.getPageSizeWithRotation(1));
				writer = new PdfCopy(document, inOut);
				// Encryption is 128-bit, passes null passwords and grants printing as the only
				// permission.
				if (instructions.isLock())
				{
					writer.setEncryption(null, null, PdfWriter.ALLOW_PRINTING, PdfWriter.STRENGTH128BITS);
				}
				writer.setFullCompression();
				document.open();
			}
			// Rewinding and re-reading gives each element an unfilled template, since the stamper
			// in addData consumes the reader it is given.
			target.seek(0);
			reader = new PdfReader(target, null);
			addData(reader, writer, document, element, instructions);
		}
		if (document == null)
		{
			return;
		}

		document.close();
		writer.flush();
		writer.close();
	}

	/**
	 * Unlike generateMultiPagePDF, the writer is opened before the loop, even when no document
	 * elements exist.
	 */
	public void generatePDF(InputStream inTemplate, OutputStream inOut, Element inRoot, PDFInstructions instructions) throws DocumentException, IOException {

		RandomAccessFileOrArray target = new RandomAccessFileOrArray(inTemplate);
		PdfReader reader = new PdfReader(target, null);

		Document document = null;
		PdfCopy writer = null;
		if (document == null) {
			document = new Document(reader.getPageSizeWithRotation(1));
			writer = new PdfCopy(document, inOut);
			if (instructions.isLock()) {
				writer.setEncryption(null, null, PdfWriter.ALLOW_PRINTING, PdfWriter.STRENGTH128BITS);
			}
			writer.setFullCompression();

			document.open();
		}

		for (Iterator iterator = inRoot.elementIterator("document"); iterator.hasNext();) {
			Element doc = (Element) iterator.next();
			target.seek(0);
			reader = new PdfReader(target, null);

			addData(reader, writer, document, doc, instructions);
		}

		document.close();
		writer.flush();
		writer.close();
	}

	/**
	 * A property's type attribute picks its handling: absent or "text" sets the named field from
	 * the element text, "image" draws a file on the page, and other types do nothing. The result
	 * is stamped into a buffer and re-read so its pages can be appended to the shared writer.
	 */
	private void addData(PdfReader target, PdfCopy inWriter, Document inDocument, Element inDoc, PDFInstructions inStructions) throws DocumentException, IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		PdfStamper stamper = new PdfStamper(target, baos);
		stamper.setFullCompression();
		stamper.setFormFlattening(inStructions.isFlatten());
		AcroFields form = stamper.getAcroFields();
		log.info("form has the following fields: " + form.getFields().keySet());

		for (Iterator i = inDoc.elementIterator("property"); i.hasNext();) {
			Element prop = (Element) i.next();
			String val = prop.getText();
			String field = prop.attributeValue("name");
			String type = prop.attributeValue("type");
			if (type == null || "text".equals(type)) {
				// setField returns false for a field name that is not in the form; the value is
				// then only logged.
				boolean success = form.setField(field, val);
				log.info("field" + field + "val" + val + success);
			} else if ("image".equals(type)) {
				String page = prop.attributeValue("path");
				// The path attribute is resolved through the page manager, and the actual content
				// path is taken relative to the root directory.
				String path = getPageManager().getPage(page).getContentItem().getActualPath();
				File input = new File(getRoot(), path);

				Image image = Image.getInstance(input.getAbsolutePath());
				boolean centered = false;
				float[] photo = new float[5];
				// llx and lly (and urx and ury when no width is given) must be present and numeric,
				// because Float.parseFloat throws on a missing or bad value.
				String llx = prop.attributeValue("llx");
				String lly = prop.attributeValue("lly");
				// photo[0] is the page number passed to getOverContent, so images always go on
				// page 1.
				photo[0] = 1;
				photo[1] = Float.parseFloat(llx);
				photo[2] = Float.parseFloat(lly);

				String rotation = prop.attributeValue("rotate");
				if (rotation != null) {
					float degrees = Float.parseFloat(rotation);
					image.setRotationDegrees(degrees);
				}
				String width = prop.attributeValue("width");
				String height = prop.attributeValue("height");
				// When width is given, height must be too; scaleToFit keeps the aspect ratio, so a
				// 400x200 image in a 100 by 100 box becomes 100x50.
				if (width != null)
				{
					image.scaleToFit(Float.parseFloat(width),  Float.parseFloat(height));
				}
				else 
				{
					// Otherwise the box spans llx to urx and lly to ury, e.g. llx 50 and urx 250
					// give a width of 200.
					photo[3] = Float.parseFloat(prop.attributeValue("urx"));
					photo[4] = Float.parseFloat(prop.attributeValue("ury"));
					Rectangle rect = new Rectangle(photo[1], photo[2], photo[3], photo[4]);
					image.scaleToFit(rect.getWidth(), rect.getHeight());
				}
				if (centered) {
					Rectangle rect = new Rectangle(photo[1], photo[2], photo[3], photo[4]);
					image.setAbsolutePosition(photo[1] + (rect.getWidth() - image.getScaledWidth()) / 2,
							photo[2] + (rect.getHeight() - image.getScaledHeight()) / 2);
				} else {
					image.setAbsolutePosition(photo[1], photo[2]);
				}
				PdfContentByte cb = stamper.getOverContent((int) photo[0]);
				cb.addImage(image);
			} else if ("qrcode".equals(type)) {
			}
		}
		// Closing the stamper completes the bytes in baos, so it must come before they are read.
		stamper.close();

		PdfReader fromstream = new PdfReader(baos.toByteArray());

		// Pages are numbered from 1, so the pre-increment imports pages 1 through the last, in
		// order.
		int i = 0;
		while (i < fromstream.getNumberOfPages()) {
			inWriter.addPage(inWriter.getImportedPage(fromstream, ++i));
		}

	}

	/**
	 * Maps each AcroForm field name in the page's PDF to its current string value.
	 */
	public Map loadFormData(Page inPage) throws Exception {
		Document document = null;
		PdfCopy writer = null;

		RandomAccessFileOrArray target = new RandomAccessFileOrArray(inPage.getInputStream());
		PdfReader reader = new PdfReader(target, null);

		AcroFields form = reader.getAcroFields();
		log.info("form has the following fields: " + form.getFields().keySet());
		Map map = new HashMap();
		for (Iterator iterator = form.getFields().keySet().iterator(); iterator.hasNext();) {
			String key = (String) iterator.next();
			String val = form.getField(key);
			map.put(key, val);
		}
		return map;
	}
	
	
	/**
	 * Setting the start and end page to the same number yields the text of that one page, numbered
	 * from 1; any failure, such as an unreadable file, is rethrown as OpenEditException.
	 */
	public String getTextForPage(ContentItem inItem, int pagenumber)
	{
		try (RandomAccessFile source = new RandomAccessFile(new File(inItem.getAbsolutePath()), "r"))
		{
			PDFTextStripper pdfStripper = null;
			PDDocument pdDoc = null;
			COSDocument cosDoc = null;
			PDFParser parser = new PDFParser(source);
			parser.parse();
			pdfStripper = new PDFTextStripper();
			cosDoc = parser.getDocument();
			pdDoc = new PDDocument(cosDoc);
			pdfStripper.setStartPage(pagenumber);
			pdfStripper.setEndPage(pagenumber);
			String parsedText = pdfStripper.getText(pdDoc);
			pdDoc.close();
			System.out.println(parsedText);
			return parsedText;
		}
		catch (Exception e)
		{
			throw new OpenEditException(e);
		}
	}
	
	
	

}
