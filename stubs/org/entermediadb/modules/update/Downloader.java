/*
 * Stand-in for the host framework: saves what a URL answers (HTTP GET, httpclient) into a file,
 * making its folder first.
 */
package org.entermediadb.modules.update;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.openedit.OpenEditException;

public class Downloader
{
	public void download(String inUrl, File inTarget)
	{
		File parent = inTarget.getAbsoluteFile().getParentFile();
		if (parent != null)
		{
			parent.mkdirs();
		}
		try (CloseableHttpClient client = HttpClients.createDefault();
			CloseableHttpResponse response = client.execute(new HttpGet(inUrl)))
		{
			int status = response.getStatusLine().getStatusCode();
			if (status >= 300)
			{
				throw new OpenEditException("GET " + inUrl + " answered " + status);
			}
			try (OutputStream out = new FileOutputStream(inTarget))
			{
				response.getEntity().writeTo(out);
			}
		}
		catch (IOException ex)
		{
			throw new OpenEditException("Could not download " + inUrl, ex);
		}
	}
}
