/*
 * Drives the store page against a local EcwidServer that serves store.json. It lists store
 * products and links them to local ones by SKU, then pushes one product and then all of them. It
 * then syncs orders into users, groups, organization and class memberships. The server is stopped
 * after each test. At the end the test reads the kernel's TCP tables to check that no connection
 * to the server's port is still established.
 */
package org.taldevex.integration.ecwid;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.openedit.runner.Runner;
import org.openedit.runner.Scripts;

import standins.EcwidServer;

class EcwidManagerTest
{
	@AfterEach
	void stopStore()
	{
		EcwidServer.stop();
	}

	@Test
	void linksAndPushesProductsAndSyncsOrdersIntoUsersGroupsAndClasses(@TempDir File inRoot) throws Exception
	{
		File store = new File(inRoot, "store.json");
		// The store already has biology as 5001. One order comes from an existing user with a
		// billing name; the other comes from a new customer with a shipping name and an unknown
		// giftcard SKU.
		Files.writeString(store.toPath(), "{\"products\": [{\"id\": 5001, \"sku\": \"biology\"}], \"orders\": ["
				+ "{\"email\": \"dave@localhost\", \"billingPerson\": {\"name\": \"Dave\"}, \"items\": [{\"sku\": \"algebra\"}]},"
				+ " {\"email\": \"grace@example.com\", \"shippingPerson\": {\"name\": \"Grace\"}, \"items\": [{\"sku\": \"biology\"}, {\"sku\": \"giftcard\"}]}]}");
		Runner runner = Scripts.start(inRoot, "property testbenchid=testbench", "property applicationid=testbench", "user dave",
				"data product id=algebra name=Algebra retailprice=120.00 yourprice=99.00 group=algebrastudents college=north classlist=g1",
				"data product id=biology name=Biology retailprice=80.50 group=biostudents classlist=g2|g3",
				"serve ecwid ecwidbaseurl " + store.getPath(), "data catalogsettings id=ecwidstoreid value=1003");
		// The local biology product is linked to store id 5001 by its matching SKU.
		assertTrue(((String) runner.step("page /testbench/store/ecwid.html do=products")).contains("Product biology ecwidid=5001"));
		runner.step("page /testbench/store/ecwid.html do=add product=algebra");
		String products = (String) Scripts.play(runner, "page /testbench/store/ecwid.html do=addall", "page /testbench/store/ecwid.html do=products");
		// Two SKU entries after add and addall means algebra was not pushed twice.
		assertEquals(2, products.split("\"sku\"").length - 1, products);
		// The pushed price is yourprice, 99.00, not retailprice, 120.00.
		assertTrue(products.contains("\"price\":99.0") && products.contains("\"name\":\"Biology\""), products);

		String synced = (String) runner.step("page /testbench/store/ecwid.html do=orders");
		// The algebra product's group and college both join the user's groups, and the college
		// becomes the organization.
		assertTrue(synced.contains("User dave dave@localhost enabled=true groups=[algebrastudents, north] organization=north"), synced);
		// Biology has no college, so the new customer's organization is empty.
		assertTrue(synced.contains("grace@example.com enabled=true groups=[biostudents] organization=\n"), synced);
		// biology's classlist g2|g3 is split on the bar, and g3 lists the new customer by the id
		// it was given.
		assertTrue(synced.contains("Class g1: dave (student)") && synced.contains("Class g3: 1 (student)"), synced);
		// Exactly one file lands in the outbox after the sync.
		assertEquals(1, new File(inRoot, "outbox").list().length);
		// every call closes its connection to the store: none is left established (state 01)
		String established = String.format(":%04X 01 ", java.net.URI.create(EcwidServer.start(null)).getPort());
		assertFalse((Files.readString(new File("/proc/net/tcp").toPath()) + Files.readString(new File("/proc/net/tcp6").toPath())).contains(established));
	}
}
