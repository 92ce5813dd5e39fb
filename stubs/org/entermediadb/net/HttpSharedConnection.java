/*
 * Stand-in for the host framework: one reused HTTP client (httpclient) that fetches a URL and
 * parses the JSON object it answers with (json-simple).
 */
package org.entermediadb.net;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;
import org.openedit.OpenEditException;

public class HttpSharedConnection
{
	protected CloseableHttpClient fieldClient = HttpClients.createDefault();

	public JSONObject getJson(String inUrl)
	{
		HttpGet get = new HttpGet(inUrl);
		try (CloseableHttpResponse response = fieldClient.execute(get))
		{
			int status = response.getStatusLine().getStatusCode();
			String body = EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
			if (status >= 300)
			{
				throw new OpenEditException("GET " + inUrl + " answered " + status + ": " + body);
			}
			return (JSONObject) new JSONParser().parse(body);
		}
		catch (IOException | ParseException ex)
		{
			throw new OpenEditException("Could not get JSON from " + inUrl, ex);
		}
	}
}
