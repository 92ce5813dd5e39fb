package org.oneliveweb.geocode;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.cytazo.testbench.TestBench;
import org.entermediadb.net.HttpSharedConnection;
import org.json.simple.JSONObject;
import org.openedit.ModuleManager;

/**
 * Places near a point, for sponsor reports: a nearby search by keyword within a range (meters
 * around "lat,long"), one page at a time, and the contact details of one place. Catalog settings:
 * placesbaseurl (default https://maps.googleapis.com/maps/api/place) and googleapikey.
 */
public class PositionSearch
{
	protected String fieldCatalogId;
	protected ModuleManager fieldModuleManager;
	protected HttpSharedConnection fieldConnection = new HttpSharedConnection();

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

	protected String getUrl(String inService)
	{
		TestBench bench = (TestBench) getModuleManager().getBean(getCatalogId(), "testBench");
		String root = bench.get("placesbaseurl");
		if (root == null)
		{
			root = "https://maps.googleapis.com/maps/api/place";
		}
		return root + "/" + inService + "/json?key=" + encode(bench.get("googleapikey"));
	}

	protected String encode(String inValue)
	{
		return inValue == null ? "" : URLEncoder.encode(inValue, StandardCharsets.UTF_8);
	}

	/** One page of places: "results", and "next_page_token" when there are more. */
	public JSONObject getPositions(String inLatLong, String inKeyword, String inRange, String inPageToken)
	{
		if (inPageToken == null)
		{
			return fieldConnection.getJson(getUrl("nearbysearch") + "&location=" + encode(inLatLong) + "&radius=" + encode(inRange) + "&keyword=" + encode(inKeyword));
		}
		return fieldConnection.getJson(getUrl("nearbysearch") + "&pagetoken=" + encode(inPageToken));
	}

	/** The place's details: "result" with website and formatted_phone_number. */
	public JSONObject getContactInfo(String inPlaceId)
	{
		return fieldConnection.getJson(getUrl("details") + "&place_id=" + encode(inPlaceId) + "&fields=website,formatted_phone_number");
	}
}
