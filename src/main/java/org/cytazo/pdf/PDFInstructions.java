/*
 * Holds two flags that PdfUtil reads while building PDFs: whether form fields are flattened, and
 * whether output is print-only encrypted.
 */
package org.cytazo.pdf;

public class PDFInstructions
{
	protected boolean fieldFlatten;
	protected boolean fieldLock;
	public boolean isFlatten()
	{
		return fieldFlatten;
	}
	public void setFlatten(boolean inFlatten)
	{
		fieldFlatten = inFlatten;
	}
	public boolean isLock()
	{
		return fieldLock;
	}
	public void setLock(boolean inLock)
	{
		fieldLock = inLock;
	}
	
	
}
