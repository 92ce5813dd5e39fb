// The shared part of the outside-service stand-ins (standins.<Name>Server): an HTTP server on a free
// port of this machine's loopback address, its base URL, its answers (bytes, or a JSON object as
// application/json), and the query parameters, body and form parameters of a request.
package standins;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.json.simple.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class LocalServer
{
	/** Starts a server on a free loopback port that hands the requests under the context to the handler. */
	public static HttpServer start(String inContext, HttpHandler inHandler) throws IOException
	{
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext(inContext, inHandler);
		server.start();
		return server;
	}

	public static String url(HttpServer inServer)
	{
		return "http://127.0.0.1:" + inServer.getAddress().getPort();
	}

	public static void answer(HttpExchange inExchange, int inStatus, byte[] inBody) throws IOException
	{
		inExchange.sendResponseHeaders(inStatus, inBody.length);
		try (OutputStream out = inExchange.getResponseBody())
		{
			out.write(inBody);
		}
	}

	public static void answer(HttpExchange inExchange, int inStatus, JSONObject inAnswer) throws IOException
	{
		inExchange.getResponseHeaders().set("Content-Type", "application/json");
		answer(inExchange, inStatus, inAnswer.toJSONString().getBytes(StandardCharsets.UTF_8));
	}

	/** The query parameters of the request, the last one of a name. */
	public static Map<String, String> params(HttpExchange inExchange)
	{
		Map<String, String> params = new HashMap<String, String>();
		for (NameValuePair pair : URLEncodedUtils.parse(inExchange.getRequestURI(), StandardCharsets.UTF_8))
		{
			params.put(pair.getName(), pair.getValue());
		}
		return params;
	}

	public static String body(HttpExchange inExchange) throws IOException
	{
		return new String(inExchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
	}

	/** The form parameters in the body of the request. */
	public static List<NameValuePair> form(HttpExchange inExchange) throws IOException
	{
		return URLEncodedUtils.parse(body(inExchange), StandardCharsets.UTF_8);
	}
}
