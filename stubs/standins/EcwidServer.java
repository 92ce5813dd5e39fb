// Stand-in for the Ecwid store REST API (v3): an HTTP server on the loopback address whose base URL
// stands for https://app.ecwid.com/api/v3. Under /<storeid>/: GET products lists the products it was
// sent ({"total", "count", "items"}), POST products keeps a new one and answers its new "id",
// PUT products/<id> replaces the fields it is sent (404 for an unknown id), and GET orders lists the
// orders. The store starts with the JSON file given to start: {"products": [...], "orders": [...]},
// Ecwid products (id, sku, name, ...) and orders (email, billingPerson or shippingPerson with name,
// items with sku). One store is kept whatever the store id; the token is not checked.
package standins;

import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class EcwidServer
{
	protected static HttpServer fieldServer;
	protected static JSONArray fieldProducts = new JSONArray();
	protected static JSONArray fieldOrders = new JSONArray();
	protected static long fieldLastId = 100000;

	/** Loads the store of the JSON file (if any), starts the server on a free port if not running, and answers its base URL. */
	public static synchronized String start(String inStoreFile) throws Exception
	{
		if (inStoreFile != null)
		{
			try (Reader reader = new FileReader(inStoreFile, StandardCharsets.UTF_8))
			{
				JSONObject store = (JSONObject) new JSONParser().parse(reader);
				fieldProducts = store.containsKey("products") ? (JSONArray) store.get("products") : new JSONArray();
				fieldOrders = store.containsKey("orders") ? (JSONArray) store.get("orders") : new JSONArray();
			}
		}
		if (fieldServer == null)
		{
			fieldServer = LocalServer.start("/api/v3/", EcwidServer::handle);
		}
		return LocalServer.url(fieldServer) + "/api/v3";
	}

	public static synchronized void stop()
	{
		if (fieldServer != null)
		{
			fieldServer.stop(0);
			fieldServer = null;
			fieldProducts = new JSONArray();
			fieldOrders = new JSONArray();
			fieldLastId = 100000;
		}
	}

	protected static synchronized void handle(HttpExchange inExchange) throws IOException
	{
		// e.g. ["", "api", "v3", "1003", "products", "100001"]
		String[] parts = inExchange.getRequestURI().getPath().split("/");
		String method = inExchange.getRequestMethod();
		String collection = parts.length > 4 ? parts[4] : null;
		String id = parts.length > 5 ? parts[5] : null;
		int status = 200;
		JSONObject answer = new JSONObject();
		try
		{
			if ("products".equals(collection) && id == null && "GET".equals(method))
			{
				answer = list(fieldProducts);
			}
			else if ("products".equals(collection) && id == null && "POST".equals(method))
			{
				JSONObject product = body(inExchange);
				product.put("id", ++fieldLastId);
				fieldProducts.add(product);
				answer.put("id", fieldLastId);
			}
			else if ("products".equals(collection) && id != null && "PUT".equals(method))
			{
				JSONObject product = find(id);
				if (product == null)
				{
					status = 404;
					answer.put("errorMessage", "Product #" + id + " not found");
				}
				else
				{
					JSONObject changes = body(inExchange);
					changes.remove("id");
					product.putAll(changes);
					answer.put("updateCount", 1);
				}
			}
			else if ("orders".equals(collection) && id == null && "GET".equals(method))
			{
				answer = list(fieldOrders);
			}
			else
			{
				status = 404;
				answer.put("errorMessage", "Not found: " + method + " " + inExchange.getRequestURI().getPath());
			}
		}
		catch (Exception ex)
		{
			status = 400;
			answer = new JSONObject();
			answer.put("errorMessage", "Bad request: " + ex.getMessage());
		}
		LocalServer.answer(inExchange, status, answer);
	}

	protected static JSONObject list(JSONArray inItems)
	{
		JSONObject list = new JSONObject();
		list.put("total", inItems.size());
		list.put("count", inItems.size());
		list.put("offset", 0);
		list.put("limit", 100);
		list.put("items", inItems);
		return list;
	}

	protected static JSONObject body(HttpExchange inExchange) throws Exception
	{
		return (JSONObject) new JSONParser().parse(LocalServer.body(inExchange));
	}

	protected static JSONObject find(String inId)
	{
		for (Object one : fieldProducts)
		{
			if (inId.equals(String.valueOf(((JSONObject) one).get("id"))))
			{
				return (JSONObject) one;
			}
		}
		return null;
	}
}
