/*
 * Checks the ad and promoted-class page actions against a scripted site in a temporary folder.
 * Scripts.start seeds a user, two assets, two ads and three learning groups, then runs the first
 * findAd. Each later runner.step runs against that same site. getLastRequest reads only the most
 * recent step, so every assertion must come right after the step it checks.
 */
package org.cytazo.testbench.modules;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.openedit.Data;
import org.openedit.runner.Runner;
import org.openedit.runner.Scripts;

class AdsTest
{
	@Test
	void adsShowTheirPreviewAndLogClicks(@TempDir File inRoot) throws Exception
	{
		Runner runner = Scripts.start(inRoot, "property testbenchid=testbench", "user alice", "data asset id=a1 sourcepath=ads/one",
				"data asset id=a2 sourcepath=ads/two", "data adbank id=ad1 adtype=sidebar asset=a1 target=https://example.org/one",
				"data adbank id=ad2 adtype=footer target=https://example.org/two", "data learningGroup id=g1 name=One promoted=true ordering=2 classbanner=a1",
				"data learningGroup id=g2 name=Two promoted=true ordering=1 classbanner=a2", "data learningGroup id=g3 name=Three ordering=0",
				"AdModule.findAd adtype=sidebar");
		// The sidebar ad ad1 points at asset a1, and the image path is built from that asset's
		// sourcepath ads/one.
		assertEquals("ads/one/image1500x1500.jpg", runner.getLastRequest().getPageValue("imageurl"));
		runner.step("AdModule.findAd adtype=nosuchtype");
		assertNull(runner.getLastRequest().getPageValue("ad"));

		runner.step("ConferenceModule.findAds adcount=2");
		// Only promoted groups come back, g2 (ordering 1) before g1 (ordering 2). g3 is not
		// promoted and is left out even though its ordering 0 is lowest.
		assertEquals(List.of("g2", "g1"), ((List<Data>) runner.getLastRequest().getPageValue("ads")).stream().map(Data::getId).toList());
		assertEquals("ads/one/image1500x1500.jpg", runner.getLastRequest().getPageValue("imageurl"));

		runner.step("AdModule.redirectToTarget ad=ad2");
		assertEquals("https://example.org/two", runner.getLastRequest().getRedirectPath());
		// Besides redirecting, the action writes an adhistoryLog row naming the acting user.
		assertEquals("alice", runner.getSearcherManager().getSearcher("testbench", "adhistoryLog").query().exact("adbank", "ad2").searchOne().get("user"));
	}
}
