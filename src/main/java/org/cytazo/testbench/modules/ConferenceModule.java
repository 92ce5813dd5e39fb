/*
 * Conference request handlers cover several jobs. They show promoted learning groups as ads and
 * report room status through the bench's Twilio manager, which also handles participant muting.
 * They also send a broadcast notice and build a sponsor report from place searches.
 * createSponsorReport runs positionSearch for each extra keyword and for each sponsor category
 * linked to the event category. It follows next-page tokens until none is returned and hands every
 * page to savePageOfResults, which stores places not yet in sponsorreport together with their
 * contact details. Handlers that use the bench need a request with a usable bench id, since
 * getTestBench returns null otherwise.
 */
package org.cytazo.testbench.modules;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.entermediadb.asset.Asset;
import org.entermediadb.asset.MediaArchive;
import org.cytazo.testbench.TestBench;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.oneliveweb.geocode.PositionSearch;
import org.openedit.Data;
import org.openedit.WebPageRequest;
import org.openedit.data.Searcher;
import org.openedit.hittracker.HitTracker;

public class ConferenceModule extends BaseTestingModule {


	private static final Log log = LogFactory.getLog(ConferenceModule.class);
	/**
	 * Created on first use by getRandom. setRandom can inject a seeded generator.
	 */
	Random fieldRandom;
	
	public Random getRandom()
	{
		if( fieldRandom == null)
		{
			fieldRandom = new Random();
		}
		return fieldRandom;
	}
	public void setRandom(Random inRandom)
	{
		fieldRandom = inRandom;
	}

	/**
	 * The room id comes from the room request value. The returned status JSON is published as a
	 * string in the state page value.
	 */
	public void getRoomStatus(WebPageRequest inReq)
	{
		MediaArchive archive = getMediaArchive(inReq);
		TestBench tb = getTestBench(inReq);
		String roomid = inReq.findValue("room");
		JSONObject object = tb.getTwilioManager().getRoomStatus(tb, roomid);
		inReq.putPageValue("state", object.toJSONString());
		
	}
	
	
	/**
	 * Same random pick as the ad module, but the candidates are promoted learning groups sorted by
	 * ordering. The image comes from the group's classbanner asset.
	 */
	public void findAd(WebPageRequest inReq) 
	{
		MediaArchive archive = getMediaArchive(inReq);

		Searcher ads = archive.getSearcher("learningGroup");
		HitTracker matches = ads.query()
			.ignoreEmpty()
			.match("promoted","true")
			.terms(inReq)
			.sort("ordering")
			.search();
		
		if(matches.size() > 0)
		{
			int random  = getRandom().nextInt(matches.size());
			Data ad = (Data)matches.get(random);
			
			
			inReq.putPageValue("ad", ad);
			//get the asset
			String assetid = ad.get("classbanner");
			if( assetid != null)
			{
				Asset target = archive.getAsset(assetid);
				inReq.putPageValue("adasset", target);
				inReq.putPageValue("imageurl", archive.asLinkToPreview(target,"image1500x1500.jpg")); //Todo, add type
				
			}
		}
	}
	
	/**
	 * Collects promoted learning groups in ordering order, up to adcount (default 1). adasset and
	 * imageurl are overwritten for each group, so they end up describing the last selected group
	 * that has a banner.
	 */
	public void findAds(WebPageRequest inReq) 
	{
		MediaArchive archive = getMediaArchive(inReq);

		Searcher ads = archive.getSearcher("learningGroup");
		
		ArrayList selections = new ArrayList();
		HitTracker matches = ads.query()
			.ignoreEmpty()
			.match("promoted","true")
			.sort("ordering")
			.terms(inReq).search();
		String count = inReq.findValue("adcount");
		int total = 1;
		if( count != null) {
			// A non-numeric adcount makes parseInt throw NumberFormatException.
			total = Integer.parseInt(count);
		}
		Iterator iterator = matches.iterator();
		
		while (iterator.hasNext()) {
			if(matches.size() > 0)
			{
				Data ad = (Data)iterator.next();
				selections.add(ad);
				//get the asset
				String assetid = ad.get("classbanner");
				if( assetid != null)
				{
					Asset target = archive.getAsset(assetid);
					inReq.putPageValue("adasset", target);
					inReq.putPageValue("imageurl", archive.asLinkToPreview(target,"image1500x1500.jpg")); //Todo, add type
					
				}
			}
			// The limit is checked after adding, so at least one group is taken even when adcount
			// is 0 or negative. For example, adcount=3 with 5 matches gives the first 3, and with
			// 2 matches gives both.
			if( selections.size() >= total )
			{
				break;
			}
		}

		inReq.putPageValue("ads", selections);
		
	
	}

	/**
	 * Sends a fixed notify command through the bench server's broadcastMessage.
	 */
	public void sendBroadcast(WebPageRequest inReq)
	{
		JSONObject command = new JSONObject();
		command.put("command","notify");
		command.put("content", "Alex was Here");
		
		MediaArchive archive = getMediaArchive(inReq);
		TestBench tb = getTestBench(inReq);
		tb.getBenchServer().broadcastMessage(command);
	}
	
	public void handleIncomingCall(WebPageRequest inReq) throws Exception
	{
		TestBench tb = getTestBench(inReq);
		tb.getTwilioManager().handleIncomingCall(inReq);
	}
	
	public void loadCallParticipant(WebPageRequest inReq){
		TestBench tb = getTestBench(inReq);
		tb.getTwilioManager().loadCallParticipant(inReq);
	}
	
	public void phoneAuthenticate(WebPageRequest inReq) throws Exception
	{
		TestBench tb = getTestBench(inReq);
		tb.getTwilioManager().authenticatePhone(inReq);
	}
	
	/**
	 * Reads the bench's mute state for the participant and sends the opposite request, so repeated
	 * calls alternate between mute and unmute.
	 */
	public void toggleParticipantMute(WebPageRequest inReq) throws Exception
	{
		TestBench tb = getTestBench(inReq);
		String id = inReq.findValue("userid");
		if( tb.isMuted(id) )
		{
			tb.getTwilioManager().unmuteCallParticipant(id);
		}
		else
		{
			tb.getTwilioManager().muteCallParticipant(id);
		}
	}
	public void muteAll(WebPageRequest inReq) throws Exception
	{
		TestBench tb = getTestBench(inReq);
		tb.getTwilioManager().muteCallParticipants();
	}
	public void unMuteAll(WebPageRequest inReq) throws Exception
	{
		TestBench tb = getTestBench(inReq);
		tb.getTwilioManager().unmuteCallParticipants();
	}
	
	/**
	 * extrakeywords.value must be present because it is split on commas. Parts are not trimmed, so
	 * "music, food" searches "music" and " food".
	 */
	public void createSponsorReport(WebPageRequest inReq) throws Exception
	{
		TestBench tb = getTestBench(inReq);
		
		PositionSearch ps = (PositionSearch)tb.getBean("positionSearch");
		
		String latlong = inReq.findValue("latandlong");
		String eventtype = inReq.findValue("eventcat.value");
		String extrakeywords = inReq.findValue("extrakeywords.value");
		String range = inReq.findValue("range");
		
		Searcher sponsorreports = tb.getSearcher("sponsorreport");
		
		List<String> extralist = Arrays.asList(extrakeywords.split(","));
		for (Iterator iterator = extralist.iterator(); iterator.hasNext();) {
			String val = (String) iterator.next();
			JSONObject positions = ps.getPositions(latlong, val, range, null);
			String pagetoken;
			savePageOfResults(tb, latlong, eventtype, sponsorreports, val, positions,false);
			
			// Each next_page_token fetches another page for the same keyword, and the loop ends
			// when a response carries no token.
			pagetoken = (String) positions.get("next_page_token");
			while (pagetoken != null) { 
				positions = ps.getPositions(latlong, val, range, pagetoken);
				savePageOfResults(tb, latlong, eventtype, sponsorreports, val, positions,false);

				pagetoken = (String) positions.get("next_page_token");
			}
		
		}
		
		Searcher sponsoroptions = tb.getSearcher("sponsoroptions");
		// Second pass: search by the name of each sponsor category configured for the event
		// category, paging the same way.
		HitTracker searchcategories = sponsoroptions.query().match("eventcat", eventtype).search();
		for (Iterator iterator = searchcategories.iterator(); iterator.hasNext();) {
			Data category = (Data) iterator.next();
			Data sponsorcat = tb.getData("sponsorcat", category.get("sponsorcat"));
			JSONObject positions = ps.getPositions(latlong, sponsorcat.getName(), range, null);
			savePageOfResults(tb, latlong, eventtype, sponsorreports, sponsorcat.getName(), positions,false);
			String pagetoken = (String) positions.get("next_page_token");
			while (pagetoken != null) { 
				positions = ps.getPositions(latlong, sponsorcat.getName(), range, pagetoken);
				savePageOfResults(tb, latlong, eventtype, sponsorreports, sponsorcat.getName(), positions,false);
				pagetoken = (String) positions.get("next_page_token");
			}
		}
	}

	/**
	 * A place already stored under the same place_id is skipped unless refresh is true. Each new
	 * place gets website and phone from a contact lookup. The photos, opening_hours, geometry and
	 * plus_code fields are removed from the hit, and the rest is copied into the record along with
	 * the search context. The trimmed hit is also kept as resultjson.
	 */
	protected void savePageOfResults(TestBench inTb, String latlong, String eventtype, Searcher sponsorreports, String val, JSONObject positions, boolean refresh) throws Exception
	{
		ArrayList hits = new ArrayList();
		JSONArray resultlist = (JSONArray) positions.get("results");
		for (Iterator iterator2 = resultlist.iterator(); iterator2.hasNext();) {
			JSONObject hit = (JSONObject) iterator2.next();
			String place_id = (String) hit.get("place_id");
			Data place = sponsorreports.query().exact("place_id", place_id).searchOne();
			if(place == null || refresh) {
				place = sponsorreports.createNewData();
				PositionSearch ps = (PositionSearch)inTb.getBean("positionSearch");
				JSONObject contactinfo = ps.getContactInfo(place_id);
				JSONObject content  = (JSONObject) contactinfo.get("result");
				place.setValue("website", content.get("website"));
				place.setValue("formatted_phone", content.get("formatted_phone_number"));
				place.setName((String)hit.get("name"));
				hit.remove("photos");
				hit.remove("opening_hours");
				hit.remove("geometry");
				hit.remove("plus_code");
				place.setProperties(hit);
				place.setProperty("eventcat", eventtype);
				place.setProperty("resultjson", hit.toJSONString());
				place.setProperty("latandlong", latlong);
				place.setProperty("keyword", val);
				hits.add(place);
			} 
			// Saves in batches: once 11 new places have built up they are written and the list is
			// cleared. The final call writes the rest, which may be an empty list. For example, 25
			// new places are saved as 11, 11, then 3.
			if( hits.size() > 10) {
				sponsorreports.saveAllData(hits, null);
				hits.clear();
			}
		}
		sponsorreports.saveAllData(hits, null);
	}

}
