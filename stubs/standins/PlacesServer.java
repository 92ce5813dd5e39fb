// Stand-in for the places API (nearby search and place details): an HTTP server on the loopback
// address that answers from a JSON file of places, an array of place objects as the API gives them
// (place_id, name, vicinity, types, geometry.location.lat/lng, website, formatted_phone_number, ...).
// /nearbysearch/json?location=lat,lng&radius=meters&keyword=k gives the places within the radius
// whose name, vicinity or types hold the keyword, in pages of PAGESIZE with a next_page_token
// (then ?pagetoken=t gives the next page); /details/json?place_id=id gives {"result": place}.
// The key is not checked.
package standins;

import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class PlacesServer
{
	public static int PAGESIZE = 20;
	protected static HttpServer fieldServer;
	protected static JSONArray fieldPlaces;
	protected static Map<String, List<JSONObject>> fieldPages = new HashMap<String, List<JSONObject>>();

	/** Loads the places of the JSON file, starts the server on a free port if not running, and answers its base URL. */
	public static synchronized String start(String inPlacesFile) throws Exception
	{
		try (Reader reader = new FileReader(inPlacesFile, StandardCharsets.UTF_8))
		{
			fieldPlaces = (JSONArray) new JSONParser().parse(reader);
		}
		if (fieldServer == null)
		{
			fieldServer = LocalServer.start("/nearbysearch/json", PlacesServer::nearby);
			fieldServer.createContext("/details/json", PlacesServer::details);
		}
		return LocalServer.url(fieldServer);
	}

	public static synchronized void stop()
	{
		if (fieldServer != null)
		{
			fieldServer.stop(0);
			fieldServer = null;
			fieldPages.clear();
		}
	}

	protected static synchronized void nearby(HttpExchange inExchange) throws IOException
	{
		Map<String, String> params = LocalServer.params(inExchange);
		List<JSONObject> found = new ArrayList<JSONObject>();
		if (params.get("pagetoken") != null)
		{
			found = fieldPages.remove(params.get("pagetoken"));
		}
		else
		{
			String[] location = params.get("location").split(",");
			String keyword = params.getOrDefault("keyword", "").trim().toLowerCase();
			for (Object one : fieldPlaces)
			{
				JSONObject place = (JSONObject) one;
				JSONObject at = (JSONObject) ((JSONObject) place.get("geometry")).get("location");
				String text = (place.get("name") + " " + place.get("vicinity") + " " + place.get("types")).toLowerCase();
				if (text.contains(keyword) && distance(Double.parseDouble(location[0]), Double.parseDouble(location[1]), ((Number) at.get("lat")).doubleValue(), ((Number) at.get("lng")).doubleValue()) <= Double.parseDouble(params.get("radius")))
				{
					JSONObject result = new JSONObject(place);
					result.remove("website");
					result.remove("formatted_phone_number");
					found.add(result);
				}
			}
		}
		JSONObject answer = new JSONObject();
		if (found == null)
		{
			answer.put("status", "INVALID_REQUEST");
			answer.put("results", new JSONArray());
		}
		else
		{
			answer.put("status", found.isEmpty() ? "ZERO_RESULTS" : "OK");
			answer.put("results", new JSONArray());
			((JSONArray) answer.get("results")).addAll(found.subList(0, Math.min(PAGESIZE, found.size())));
			if (found.size() > PAGESIZE)
			{
				String token = UUID.randomUUID().toString();
				fieldPages.put(token, new ArrayList<JSONObject>(found.subList(PAGESIZE, found.size())));
				answer.put("next_page_token", token);
			}
		}
		LocalServer.answer(inExchange, 200, answer);
	}

	protected static synchronized void details(HttpExchange inExchange) throws IOException
	{
		String id = LocalServer.params(inExchange).get("place_id");
		JSONObject answer = new JSONObject();
		answer.put("status", "NOT_FOUND");
		for (Object place : fieldPlaces)
		{
			if (((JSONObject) place).get("place_id").equals(id))
			{
				answer.put("status", "OK");
				answer.put("result", place);
			}
		}
		LocalServer.answer(inExchange, 200, answer);
	}

	/** Meters between two points on the earth. */
	protected static double distance(double inLat1, double inLng1, double inLat2, double inLng2)
	{
		double dlat = Math.toRadians(inLat2 - inLat1);
		double dlng = Math.toRadians(inLng2 - inLng1);
		double a = Math.pow(Math.sin(dlat / 2), 2) + Math.cos(Math.toRadians(inLat1)) * Math.cos(Math.toRadians(inLat2)) * Math.pow(Math.sin(dlng / 2), 2);
		return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}
}
