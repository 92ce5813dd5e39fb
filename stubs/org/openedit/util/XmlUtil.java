/*
 * Stand-in for the host framework: reads an XML document to its root element and writes an
 * element as indented XML, with dom4j.
 */
package org.openedit.util;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;

import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;
import org.openedit.OpenEditException;
import org.xml.sax.SAXException;

public class XmlUtil
{
	public Element getXml(Reader inReader, String inEncoding)
	{
		try
		{
			SAXReader reader = SAXReader.createDefault();
			reader.setEncoding(inEncoding);
			return reader.read(inReader).getRootElement();
		}
		catch (DocumentException ex)
		{
			throw new OpenEditException(ex);
		}
		finally
		{
			FileUtils.safeClose(inReader);
		}
	}

	/**
	 * Writes the element as the root of a document (declaration first), then flushes and closes
	 * the stream.
	 */
	public void saveXml(Element inRoot, OutputStream inOut, String inEncoding)
	{
		OutputFormat format = OutputFormat.createPrettyPrint();
		format.setNewLineAfterDeclaration(false);
		if (inEncoding != null)
		{
			format.setEncoding(inEncoding);
		}
		try
		{
			XMLWriter writer = new XMLWriter(inOut, format);
			writer.startDocument();
			writer.write(inRoot);
			writer.endDocument();
			writer.flush();
		}
		catch (IOException | SAXException ex)
		{
			throw new OpenEditException(ex);
		}
		finally
		{
			try
			{
				inOut.close();
			}
			catch (IOException ex)
			{
				throw new OpenEditException(ex);
			}
		}
	}
}
