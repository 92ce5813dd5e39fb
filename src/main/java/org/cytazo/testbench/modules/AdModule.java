/*
 * Request handlers that pick ads from the adbank searcher and record clicks on them. findAd
 * chooses one matching ad at random and exposes it, its asset and a preview image link. findAds
 * exposes all matches. redirectToTarget logs a click to adhistoryLog, fires a learning event and
 * sends the browser to the ad's target.
 */
package org.cytazo.testbench.modules;

import java.util.Date;
import java.util.Random;

import org.entermediadb.asset.Asset;
import org.entermediadb.asset.MediaArchive;
import org.cytazo.testbench.TestBench;
import org.openedit.Data;
import org.openedit.WebPageRequest;
import org.openedit.data.Searcher;
import org.openedit.hittracker.HitTracker;

public class AdModule extends BaseTestingModule {

	

	/**
	 * Created on first use by getRandom. setRandom lets a caller supply a seeded generator so
	 * picks repeat.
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
	
	public void findAd(WebPageRequest inReq) 
	{
		MediaArchive archive = getMediaArchive(inReq);

		Searcher ads = archive.getSearcher("adbank");
		String type = inReq.findValue("adtype");
		HitTracker matches = ads.query()
			.ignoreEmpty()
			.match("adtype",type)
			.terms(inReq).search();
		
		if(matches.size() > 0)
		{
			// nextInt(n) returns 0 to n-1, so with 3 matches each of index 0, 1 or 2 is equally
			// likely.
			int random  = getRandom().nextInt(matches.size());
			Data ad = (Data)matches.get(random);
			
			
			inReq.putPageValue("ad", ad);
			//get the asset
			String assetid = ad.get("asset");
			// An ad without an asset still sets "ad" but leaves adasset and imageurl unset.
			if( assetid != null)
			{
				Asset target = archive.getAsset(assetid);
				inReq.putPageValue("adasset", target);
				inReq.putPageValue("imageurl", archive.asLinkToPreview(target,"image1500x1500.jpg")); //Todo, add type
				
			}
		}
	}
	
	public void findAds(WebPageRequest inReq) 
	{
		MediaArchive archive = getMediaArchive(inReq);

		Searcher ads = archive.getSearcher("adbank");
		String type = inReq.findValue("adtype");
		HitTracker matches = ads.query()
			.ignoreEmpty()
			.match("adtype",type)
			.terms(inReq).search();
		inReq.putPageValue("ads", matches);
		
		
	}

	public void redirectToTarget(WebPageRequest inReq)
	{
		String ad = inReq.findValue("ad");
		MediaArchive archive = getMediaArchive(inReq);
		TestBench bench = getTestBench(inReq);

		Data add = archive.getData("adbank",ad);
		Searcher history = archive.getSearcher("adhistoryLog");

		// With an unknown ad id or no target URL, nothing is logged and no redirect happens.
		if( add != null)
		{
			String targeturl = (String)add.get("target");
			if( targeturl != null)
			{
				Data entry  = history.createNewData();
				entry.setValue("user",inReq.getUserName());
				entry.setValue("date",new Date() );
				entry.setValue("operation", "click");
				entry.setValue("adbank",ad);
				
				// The click is saved before the event fires, and the event carries the saved
				// entry's properties.
				history.saveData(entry);
				bench.fireLearningEvent(inReq,inReq.getUser(), "clicked",entry, "ad", entry.getProperties()  );
				
				inReq.redirect(targeturl);
			}
		}
	}
}
