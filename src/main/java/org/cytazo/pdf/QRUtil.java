/*
 * Renders a string as a 500 by 500 QR code. It goes either directly into a zero-margin PDF page
 * or, for jpg and png targets, into a temporary PDF that the archive's image converter then turns
 * into the requested file.
 */
package org.cytazo.pdf;

import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.BarcodeQRCode;
import com.itextpdf.text.pdf.PdfWriter;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

import org.entermediadb.asset.MediaArchive;
import org.entermediadb.asset.convert.ConversionManager;
import org.entermediadb.asset.convert.ConvertInstructions;
import org.entermediadb.asset.convert.TranscodeTools;
import org.openedit.page.Page;
import org.openedit.page.manage.PageManager;

public class QRUtil {

	protected PageManager fieldPageManager;
	protected File fieldRoot;

	public PageManager getPageManager() {
		return fieldPageManager;
	}

	public void setPageManager(PageManager inPageManager) {
		fieldPageManager = inPageManager;
	}

	public File getRoot() {
		return fieldRoot;
	}

	public void setRoot(File inRoot) {
		fieldRoot = inRoot;
	}

	public void createQR(OutputStream out, String data) throws IOException, DocumentException {
		Document document = new Document(new Rectangle(500, 500));
		document.setMargins(0, 0, 0, 0);
		PdfWriter writer = PdfWriter.getInstance(document, out);
		document.open();
		writer.getDirectContent();

		BarcodeQRCode qrcode = new BarcodeQRCode(data, 500, 500, null);

		document.add(qrcode.getImage());

		document.close();
	}

	/**
	 * The path suffix picks the output. A path ending in pdf is written only when no page exists
	 * there yet, while a path ending in jpg or png is always regenerated. Any other suffix writes
	 * nothing, and the given path is returned in every case.
	 */
	public String createQR(MediaArchive inArchive, String path, String data) throws IOException, DocumentException {
		if (path.endsWith("pdf")) {

			Page output = getPageManager().getPage(path);
			if (output.exists()) {
				//No need to add one
			} else {
				createQR(output.getContentItem().getOutputStream(), data);
			}
		}

		if (path.endsWith("jpg") || path.endsWith("png"))
		{
			// The QR code is written to a fixed temporary PDF page first because the image
			// conversion takes a content item as its input.
			Page temp = getPageManager().getPage("/WEB-INF/temp/tempqr.pdf");

			createQR(temp.getContentItem().getOutputStream(), data);
			Page output = getPageManager().getPage(path);

			TranscodeTools creatorManager = inArchive.getTranscodeTools();
			ConversionManager transcoder = creatorManager.getManagerByRenderType("image");
			ConvertInstructions cacheInsructions = new ConvertInstructions(inArchive);
			cacheInsructions.setInputFile(temp.getContentItem());
			cacheInsructions.setOutputFile(output.getContentItem());

			transcoder.createOutput(cacheInsructions);
		}
		return path;
	}

}
