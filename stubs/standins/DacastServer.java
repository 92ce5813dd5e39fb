// Stand-in for the Dacast video API (v2): an HTTP server on the loopback address that answers from a
// JSON file {"apikey": k, "channels": [item...], "vods": [item...]}, each item as the API gives it
// (id, title, description, filename, ...). /v2/channel and /v2/vod list the items in pages of
// PAGESIZE as {"data": [...], "paging": {"next": "/v2/vod?page=2" or null}}; /v2/vod/<id>/download
// answers the bytes of the vod's file, the file named by its "filename" in the JSON file's folder.
// When the file names an apikey, a request without that apikey is refused (403).
package standins;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class DacastServer
{
	public static int PAGESIZE = 2;
	protected static HttpServer fieldServer;
	protected static JSONObject fieldContent;
	protected static File fieldFolder;

	/** Loads the JSON file, starts the server on a free port if not running, and answers its base URL. */
	public static synchronized String start(String inJsonFile) throws Exception
	{
		File file = new File(inJsonFile);
		try (FileReader reader = new FileReader(file, StandardCharsets.UTF_8))
		{
			fieldContent = (JSONObject) new JSONParser().parse(reader);
		}
		fieldFolder = file.getAbsoluteFile().getParentFile();
		if (fieldServer == null)
		{
			fieldServer = LocalServer.start("/v2/", DacastServer::handle);
		}
		return LocalServer.url(fieldServer);
	}

	public static synchronized void stop()
	{
		if (fieldServer != null)
		{
			fieldServer.stop(0);
			fieldServer = null;
		}
	}

	protected static synchronized void handle(HttpExchange inExchange) throws IOException
	{
		Map<String, String> params = LocalServer.params(inExchange);
		String path = inExchange.getRequestURI().getPath();
		Object key = fieldContent.get("apikey");
		if (key != null && !key.equals(params.get("apikey")))
		{
			LocalServer.answer(inExchange, 403, "{\"error\":\"invalid apikey\"}".getBytes(StandardCharsets.UTF_8));
			return;
		}
		if (path.equals("/v2/channel") || path.equals("/v2/vod"))
		{
			JSONArray all = (JSONArray) fieldContent.get(path.equals("/v2/vod") ? "vods" : "channels");
			all = all == null ? new JSONArray() : all;
			int page = Integer.parseInt(params.getOrDefault("page", "1"));
			JSONArray data = new JSONArray();
			data.addAll(all.subList(Math.min(all.size(), (page - 1) * PAGESIZE), Math.min(all.size(), page * PAGESIZE)));
			JSONObject paging = new JSONObject();
			paging.put("next", page * PAGESIZE < all.size() ? path + "?page=" + (page + 1) : null);
			JSONObject answer = new JSONObject();
			answer.put("data", data);
			answer.put("paging", paging);
			answer.put("totalCount", all.size());
			LocalServer.answer(inExchange, 200, answer);
			return;
		}
		String[] parts = path.split("/"); // ["", "v2", "vod", id, "download"]
		if (parts.length == 5 && "vod".equals(parts[2]) && "download".equals(parts[4]) && fieldContent.get("vods") != null)
		{
			for (Object one : (JSONArray) fieldContent.get("vods"))
			{
				JSONObject vod = (JSONObject) one;
				File file = new File(fieldFolder, String.valueOf(vod.get("filename")));
				if (parts[3].equals(String.valueOf(vod.get("id"))) && file.isFile())
				{
					LocalServer.answer(inExchange, 200, Files.readAllBytes(file.toPath()));
					return;
				}
			}
		}
		LocalServer.answer(inExchange, 404, "{\"error\":\"not found\"}".getBytes(StandardCharsets.UTF_8));
	}
}
