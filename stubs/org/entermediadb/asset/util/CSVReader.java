/*
 * Stand-in for the host framework: reads CSV rows one at a time. Quoted fields may hold the
 * separator, line breaks and doubled quotes (which stand for one quote).
 */
package org.entermediadb.asset.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

public class CSVReader
{
	protected BufferedReader fieldReader;
	protected char fieldSeparator;
	protected char fieldQuote;

	public CSVReader(Reader inReader, char inSeparator, char inQuote)
	{
		fieldReader = new BufferedReader(inReader);
		fieldSeparator = inSeparator;
		fieldQuote = inQuote;
	}

	/**
	 * The cells of the next row, or null at the end of the input.
	 */
	public String[] readNext() throws IOException
	{
		int c = fieldReader.read();
		if (c == -1)
		{
			return null;
		}
		List<String> cells = new ArrayList<String>();
		StringBuilder cell = new StringBuilder();
		boolean quoted = false;
		while (true)
		{
			if (quoted)
			{
				if (c == -1)
				{
					break;
				}
				if (c == fieldQuote)
				{
					fieldReader.mark(1);
					int next = fieldReader.read();
					if (next == fieldQuote)
					{
						cell.append(fieldQuote);
					}
					else
					{
						quoted = false;
						fieldReader.reset();
					}
				}
				else
				{
					cell.append((char) c);
				}
			}
			else if (c == -1 || c == '\n')
			{
				break;
			}
			else if (c == '\r')
			{
				fieldReader.mark(1);
				if (fieldReader.read() != '\n')
				{
					fieldReader.reset();
				}
				break;
			}
			else if (c == fieldSeparator)
			{
				cells.add(cell.toString());
				cell.setLength(0);
			}
			else if (c == fieldQuote)
			{
				quoted = true;
			}
			else
			{
				cell.append((char) c);
			}
			c = fieldReader.read();
		}
		cells.add(cell.toString());
		return cells.toArray(new String[cells.size()]);
	}
}
