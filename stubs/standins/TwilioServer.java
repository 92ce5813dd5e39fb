// Stand-in for the Twilio REST API (voice calls and conferences under /2010-04-01/Accounts/<sid>/,
// video rooms under /v1/Rooms): an HTTP server on the loopback address that keeps the calls,
// conferences, participants and rooms it is sent, in memory, and answers from them in Twilio's JSON
// shapes. Form fields are kept as snake_case fields ("UniqueName" -> unique_name, "true"/"false" as
// booleans); list filters (Status, From, FriendlyName, ...) match those fields. A call given Twiml
// with <Conference>name</Conference> joins that conference as a participant; a call that is no
// longer in-progress leaves it, and a conference left empty completes. Credentials are not checked.
package standins;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class TwilioServer
{
	protected static HttpServer fieldServer;
	protected static List<JSONObject> fieldCalls = new ArrayList<JSONObject>();
	protected static List<JSONObject> fieldConferences = new ArrayList<JSONObject>();
	protected static List<JSONObject> fieldParticipants = new ArrayList<JSONObject>();
	protected static List<JSONObject> fieldRooms = new ArrayList<JSONObject>();

	/** Starts the server on a free port (once; later calls give the same one) and answers its base URL. */
	public static synchronized String start(String inIgnored) throws IOException
	{
		if (fieldServer == null)
		{
			fieldServer = LocalServer.start("/", TwilioServer::handle);
		}
		return LocalServer.url(fieldServer);
	}

	public static synchronized void stop()
	{
		if (fieldServer != null)
		{
			fieldServer.stop(0);
			fieldServer = null;
			fieldCalls.clear();
			fieldConferences.clear();
			fieldParticipants.clear();
			fieldRooms.clear();
		}
	}

	protected static synchronized void handle(HttpExchange inExchange) throws IOException
	{
		URI uri = inExchange.getRequestURI();
		List<NameValuePair> query = new ArrayList<NameValuePair>(URLEncodedUtils.parse(uri, StandardCharsets.UTF_8));
		List<NameValuePair> form = LocalServer.form(inExchange);
		boolean post = "POST".equals(inExchange.getRequestMethod());
		// e.g. ["", "2010-04-01", "Accounts", "AC1", "Conferences", "CF1", "Participants", "CA1"] or ["", "v1", "Rooms", "RM1"]
		String[] parts = uri.getPath().replaceAll("\\.json$", "").split("/");
		String id = parts.length % 2 == 0 ? parts[parts.length - 1] : null;
		String collection = parts[parts.length - (id == null ? 1 : 2)];
		JSONObject answer = null;
		if (parts.length <= 4 && "Rooms".equals(collection))
		{
			answer = resource(fieldRooms, "rooms", "RM", id, post, query, form);
		}
		else if (parts.length <= 6 && "Calls".equals(collection))
		{
			answer = resource(fieldCalls, "calls", "CA", id, post, query, form);
			if (post && answer != null)
			{
				updateCall(answer);
			}
		}
		else if (parts.length == 5 && "Conferences".equals(collection) && !post)
		{
			answer = resource(fieldConferences, "conferences", "CF", null, false, query, form);
		}
		else if (parts.length >= 7 && "Participants".equals(collection) && (id != null || !post))
		{
			// a participant is known by its call's sid within its conference
			query.add(new BasicNameValuePair("ConferenceSid", parts[5]));
			if (id != null)
			{
				query.add(new BasicNameValuePair("CallSid", id));
			}
			answer = resource(fieldParticipants, "participants", null, null, false, query, form);
			if (id != null)
			{
				JSONArray found = (JSONArray) answer.get("participants");
				answer = found.isEmpty() ? null : (JSONObject) found.get(0);
				if (answer != null && post)
				{
					update(answer, form);
				}
			}
		}
		JSONObject error = new JSONObject();
		error.put("code", 20404);
		error.put("message", "The requested resource " + uri.getPath() + " was not found");
		error.put("status", 404);
		LocalServer.answer(inExchange, answer == null ? 404 : (post && id == null ? 201 : 200), answer == null ? error : answer);
	}

	/**
	 * With no id: lists the records matching the query (a GET) or creates one (a POST). With an id:
	 * the last record of that sid or unique_name, updated by a POST; null if none.
	 */
	protected static JSONObject resource(List<JSONObject> inRecords, String inName, String inPrefix, String inId, boolean inPost, List<NameValuePair> inQuery, List<NameValuePair> inForm)
	{
		JSONObject record = null;
		if (inId == null && !inPost)
		{
			JSONArray list = new JSONArray();
			for (JSONObject one : inRecords)
			{
				boolean matches = true;
				for (NameValuePair pair : inQuery)
				{
					matches = matches && (pair.getName().startsWith("Page") || pair.getValue().equals(String.valueOf(one.get(field(pair.getName())))));
				}
				if (matches)
				{
					list.add(one);
				}
			}
			record = new JSONObject();
			record.put(inName, list);
			return record;
		}
		if (inId == null)
		{
			record = new JSONObject();
			record.put("sid", inPrefix + UUID.randomUUID().toString().replace("-", ""));
			record.put("status", "in-progress");
			inRecords.add(record);
		}
		for (JSONObject one : inRecords)
		{
			if (inId != null && (inId.equals(one.get("sid")) || inId.equals(one.get("unique_name"))))
			{
				record = one;
			}
		}
		if (record != null && inPost)
		{
			update(record, inForm);
		}
		return record;
	}

	protected static void update(JSONObject inRecord, List<NameValuePair> inForm)
	{
		for (NameValuePair pair : inForm)
		{
			String value = pair.getValue();
			inRecord.put(field(pair.getName()), "true".equals(value) || "false".equals(value) ? (Object) Boolean.valueOf(value) : value);
		}
	}

	/** Twilio's form names are CamelCase, its JSON fields snake_case. */
	protected static String field(String inName)
	{
		return inName.replaceAll("(?<=.)([A-Z])", "_$1").toLowerCase();
	}

	/** Joins the conference named in the call's Twiml; leaves its conference on joining another or ending. */
	protected static void updateCall(JSONObject inCall)
	{
		String twiml = (String) inCall.remove("twiml");
		Matcher named = Pattern.compile("<Conference[^>]*>([^<]+)</Conference>").matcher(twiml == null ? "" : twiml);
		boolean live = "in-progress".equals(inCall.get("status"));
		boolean joins = live && named.find();
		if (joins || !live)
		{
			for (JSONObject participant : new ArrayList<JSONObject>(fieldParticipants))
			{
				if (participant.get("call_sid").equals(inCall.get("sid")))
				{
					fieldParticipants.remove(participant);
					endIfEmpty(participant.get("conference_sid"));
				}
			}
		}
		if (joins)
		{
			JSONObject conference = null;
			for (JSONObject one : fieldConferences)
			{
				if (named.group(1).equals(one.get("friendly_name")) && "in-progress".equals(one.get("status")))
				{
					conference = one;
				}
			}
			if (conference == null)
			{
				conference = resource(fieldConferences, "conferences", "CF", null, true, null, List.of(new BasicNameValuePair("FriendlyName", named.group(1))));
			}
			JSONObject participant = new JSONObject();
			participant.put("call_sid", inCall.get("sid"));
			participant.put("conference_sid", conference.get("sid"));
			participant.put("muted", Boolean.FALSE);
			participant.put("hold", Boolean.FALSE);
			participant.put("status", "connected");
			fieldParticipants.add(participant);
		}
	}

	protected static void endIfEmpty(Object inConferenceSid)
	{
		for (JSONObject participant : fieldParticipants)
		{
			if (inConferenceSid.equals(participant.get("conference_sid")))
			{
				return;
			}
		}
		for (JSONObject conference : fieldConferences)
		{
			if (inConferenceSid.equals(conference.get("sid")))
			{
				conference.put("status", "completed");
			}
		}
	}
}
