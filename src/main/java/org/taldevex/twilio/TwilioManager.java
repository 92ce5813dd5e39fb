package org.taldevex.twilio;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.cytazo.testbench.TestBench;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;
import org.openedit.ModuleManager;
import org.openedit.OpenEditException;
import org.openedit.WebPageRequest;
import org.openedit.users.User;

/**
 * The phone conference and the video rooms of one catalog, over the Twilio REST API. Calls,
 * conferences, their participants (muted or not) and rooms are asked of the API each time; only the
 * activity each call chose is kept here. Catalog settings: twiliobaseurl (default
 * https://api.twilio.com), twiliovideourl (default https://video.twilio.com), twilioaccountsid,
 * twilioauthtoken. A user's phone is the user field "phone", compared by its digits with the
 * caller's number.
 */
public class TwilioManager
{
	private static final Log log = LogFactory.getLog(TwilioManager.class);
	protected String fieldCatalogId;
	protected ModuleManager fieldModuleManager;
	protected CloseableHttpClient fieldClient = HttpClients.createDefault();
	protected Map<String, String> fieldCallPlans = Collections.synchronizedMap(new HashMap<String, String>());

	public String getCatalogId()
	{
		return fieldCatalogId;
	}

	public void setCatalogId(String inCatalogId)
	{
		fieldCatalogId = inCatalogId;
	}

	public ModuleManager getModuleManager()
	{
		return fieldModuleManager;
	}

	public void setModuleManager(ModuleManager inModuleManager)
	{
		fieldModuleManager = inModuleManager;
	}

	protected TestBench getTestBench()
	{
		return (TestBench) getModuleManager().getBean(getCatalogId(), "testBench");
	}

	protected String getSetting(String inName, String inDefault)
	{
		String value = getTestBench().get(inName);
		return value == null ? inDefault : value;
	}

	protected String getAccountUrl()
	{
		return getSetting("twiliobaseurl", "https://api.twilio.com") + "/2010-04-01/Accounts/" + getTestBench().get("twilioaccountsid");
	}

	protected String getRoomUrl(String inRoomId)
	{
		return getSetting("twiliovideourl", "https://video.twilio.com") + "/v1/Rooms/" + URLEncoder.encode(inRoomId, StandardCharsets.UTF_8).replace("+", "%20");
	}

	/** Sends with the account's credentials and gives the JSON answered, also for an error. */
	protected JSONObject send(HttpRequestBase inMethod)
	{
		String account = getTestBench().get("twilioaccountsid") + ":" + getTestBench().get("twilioauthtoken");
		inMethod.setHeader("Authorization", "Basic " + Base64.getEncoder().encodeToString(account.getBytes(StandardCharsets.UTF_8)));
		try (CloseableHttpResponse response = fieldClient.execute(inMethod))
		{
			String body = EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
			if (response.getStatusLine().getStatusCode() >= 300)
			{
				log.error(inMethod.getMethod() + " " + inMethod.getURI() + " answered " + response.getStatusLine().getStatusCode() + ": " + body);
			}
			return (JSONObject) new JSONParser().parse(body);
		}
		catch (IOException | ParseException ex)
		{
			throw new OpenEditException("Twilio request failed: " + inMethod.getURI(), ex);
		}
	}

	protected JSONObject get(String inUrl)
	{
		return send(new HttpGet(inUrl));
	}

	protected JSONObject post(String inUrl, String inName, String inValue)
	{
		HttpPost post = new HttpPost(inUrl);
		post.setEntity(new UrlEncodedFormEntity(Collections.singletonList(new BasicNameValuePair(inName, inValue)), StandardCharsets.UTF_8));
		return send(post);
	}

	/** Answers the voice webhook: a known caller gives the activity number, then joins the conference of the class. */
	public void handleIncomingCall(WebPageRequest inReq) throws Exception
	{
		Element response = DocumentHelper.createElement("Response");
		User user = authenticatePhone(inReq);
		String classid = inReq.findValue("classid");
		String planid = inReq.findValue("planid");
		if (planid == null)
		{
			planid = inReq.getRequestParameter("Digits");
		}
		if (user == null || classid == null)
		{
			response.addElement("Say").setText("This phone number is not registered for a class.");
			response.addElement("Hangup");
		}
		else if (planid == null)
		{
			// A Gather without an action posts the digits back to this same webhook
			response.addElement("Gather").addAttribute("finishOnKey", "#").addElement("Say").setText("Enter the activity number, then press the pound key.");
		}
		else
		{
			fieldCallPlans.put(inReq.getRequestParameter("CallSid"), planid);
			response.addElement("Dial").addElement("Conference").setText(classid);
		}
		inReq.getWriter().write(response.asXML());
		inReq.getWriter().flush();
	}

	/** Signs the caller in as the user whose phone is the webhook's From number. */
	public User authenticatePhone(WebPageRequest inReq)
	{
		String from = inReq.getRequestParameter("From");
		User user = from == null ? null : getTestBench().getUserByPhone("phone", from);
		if (user != null)
		{
			inReq.setUser(user);
			inReq.putPageValue("user", user);
		}
		return user;
	}

	/** The caller of the webhook's call, with the activity it chose; null for an unknown number. */
	public CallParticipant loadCallParticipant(WebPageRequest inReq)
	{
		User user = authenticatePhone(inReq);
		if (user == null)
		{
			return null;
		}
		CallParticipant participant = new CallParticipant();
		participant.setId(inReq.getRequestParameter("CallSid"));
		participant.setValue("phone", inReq.getRequestParameter("From"));
		participant.setValue("planid", fieldCallPlans.get(participant.getId()));
		participant.setUser(user);
		inReq.putPageValue("participant", participant);
		return participant;
	}

	/** Sids of the calls in progress from the user's phone. */
	protected List<String> findCalls(String inUserid)
	{
		List<String> found = new ArrayList<String>();
		User user = getTestBench().getUserManager().getUser(inUserid);
		String phone = user == null ? null : user.get("phone");
		if (phone == null)
		{
			return found;
		}
		phone = phone.replaceAll("[^0-9]", "");
		JSONArray calls = (JSONArray) get(getAccountUrl() + "/Calls.json?Status=in-progress&PageSize=1000").get("calls");
		for (Object one : calls)
		{
			JSONObject call = (JSONObject) one;
			if (phone.equals(String.valueOf(call.get("from")).replaceAll("[^0-9]", "")))
			{
				found.add((String) call.get("sid"));
			}
		}
		return found;
	}

	/** Participants of the conferences in progress: all of them for a null user id, else those on the user's calls. */
	protected List<JSONObject> findParticipants(String inUserid)
	{
		List<JSONObject> found = new ArrayList<JSONObject>();
		List<String> calls = inUserid == null ? null : findCalls(inUserid);
		if (calls != null && calls.isEmpty())
		{
			return found;
		}
		JSONArray conferences = (JSONArray) get(getAccountUrl() + "/Conferences.json?Status=in-progress&PageSize=1000").get("conferences");
		for (Object conference : conferences)
		{
			JSONArray participants = (JSONArray) get(getAccountUrl() + "/Conferences/" + ((JSONObject) conference).get("sid") + "/Participants.json?PageSize=1000").get("participants");
			for (Object participant : participants)
			{
				if (calls == null || calls.contains(((JSONObject) participant).get("call_sid")))
				{
					found.add((JSONObject) participant);
				}
			}
		}
		return found;
	}

	protected void setMuted(List<JSONObject> inParticipants, boolean inMuted)
	{
		for (JSONObject participant : inParticipants)
		{
			post(getAccountUrl() + "/Conferences/" + participant.get("conference_sid") + "/Participants/" + participant.get("call_sid") + ".json", "Muted", String.valueOf(inMuted));
		}
	}

	/** Whether the user is on a call in progress. */
	public boolean isUserConnected(String inUserid)
	{
		return !findCalls(inUserid).isEmpty();
	}

	public boolean isMuted(String inUserid)
	{
		for (JSONObject participant : findParticipants(inUserid))
		{
			if (Boolean.TRUE.equals(participant.get("muted")))
			{
				return true;
			}
		}
		return false;
	}

	public void muteCallParticipant(String inUserid)
	{
		setMuted(findParticipants(inUserid), true);
	}

	public void unmuteCallParticipant(String inUserid)
	{
		setMuted(findParticipants(inUserid), false);
	}

	public void muteCallParticipants()
	{
		setMuted(findParticipants(null), true);
	}

	public void unmuteCallParticipants()
	{
		setMuted(findParticipants(null), false);
	}

	/** Ends the video room (its sid or unique name). */
	public void closeRoom(String inRoomId)
	{
		post(getRoomUrl(inRoomId), "Status", "completed");
	}

	/** The video room as the API gives it (sid, unique_name, status, ...), or the API's error. */
	public JSONObject getRoomStatus(TestBench inBench, String inRoomId)
	{
		return get(getRoomUrl(inRoomId));
	}
}
