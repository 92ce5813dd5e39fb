package org.cytazo.testbench.modules;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;

import org.cytazo.testbench.TestBench;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.openedit.BaseWebPageRequest;
import org.openedit.Data;
import org.openedit.hittracker.HitTracker;
import org.openedit.profile.UserProfile;
import org.openedit.runner.Runner;
import org.openedit.runner.Scripts;

class AccountsTest
{
	@Test
	void newUsersGetTheirOwnProfileAndAWelcomeEmail(@TempDir File inRoot) throws Exception
	{
		// a user made elsewhere without a profile takes the first free number
		Runner runner = Scripts.start(inRoot, "property testbenchid=testbench", "property applicationid=testbench", "user admin", "data user email=old@example.com",
				"TestBenchModule.addUser password.value=pw1 field=email field=firstName email.value=carol@example.com firstName.value=Carol");
		UserProfile carol = (UserProfile) runner.getLastRequest().getPageValue("data");
		runner.step("TestBenchModule.saveUserProfile id=guest password.value=pw3 field=email email.value=erin@example.com");
		UserProfile erin = (UserProfile) runner.getLastRequest().getPageValue("data");
		assertEquals("erin@example.com", erin.getUser().getEmail());
		assertEquals(erin.getUser().getId(), erin.getId());
		runner.step("TestBenchModule.saveUserProfile id=admin field=firstName firstName.value=Boss");
		assertEquals("Boss", runner.getSearcherManager().getData("testbench", "userprofile", "admin").get("firstName"));

		TestBench bench = Scripts.bench(runner);
		bench.sendWelcomeEmail(carol.getUser(), "Class starts Monday.");
		String mail = Files.readString(new File(inRoot, "outbox").listFiles()[0].toPath());
		assertTrue(mail.contains("To: Carol <carol@example.com>") && mail.contains("Class starts Monday.") && mail.contains("password <b>pw1</b>"), mail);
	}

	@Test
	void anEmailOfAnotherUserIsRefused(@TempDir File inRoot) throws Exception
	{
		Runner runner = Scripts.start(inRoot, "property testbenchid=testbench", "user admin", "data user id=carol email=carol@example.com",
				"TestBenchModule.checkUniqueEmail email.value=carol@example.com id=admin errorURL=/testbench/error.html");
		BaseWebPageRequest req = runner.getLastRequest();
		assertEquals("/testbench/error.html", req.getForwardPath());
		assertTrue(req.isCancelActions());
		assertEquals(Boolean.TRUE, req.getPageValue("emailinuse"));
		assertEquals("admin@localhost", req.getRequestParameter("email.value"));
		for (String line : new String[] { "TestBenchModule.checkUniqueEmail email=carol@example.com id=carol", "TestBenchModule.checkUniqueEmail email.value=new@example.com id=admin" })
		{
			runner.step(line);
			assertNull(runner.getLastRequest().getForwardPath(), line);
		}
	}

	@Test
	void usersJoinTheDemoAndDefaultClassesAndOnePod(@TempDir File inRoot) throws Exception
	{
		Runner runner = Scripts.start(inRoot, "property testbenchid=testbench", "user alice", "TestBenchModule.addToDemo", "data learningGroup id=demo name=Demo",
				"data learningGroup id=open1 addonregistration=true", "data learningGroup id=closed", "TestBenchModule.addToDemo",
				"data testbenchsetting id=default enableuserrooms=true", "TestBenchModule.addDefaultClasses", "TestBenchModule.addDefaultClasses");
		HitTracker pods = runner.getSearcherManager().getSearcher("testbench", "learningGroup").query().exact("owner", "alice").search();
		assertEquals(1, pods.size());
		Data pod = pods.get(0);
		assertEquals("guestroom", pod.get("deliverytype"));
		StringBuffer roles = new StringBuffer();
		for (Data row : runner.getSearcherManager().getSearcher("testbench", "studentclasses").query().exact("userprofile", "alice").sort("learninggroup").search())
		{
			roles.append(row.get("learninggroup") + "=" + row.get("grouprole") + " ");
		}
		assertEquals(pod.getId() + "=owner demo=student open1=student ", roles.toString());
		assertNotNull(runner.getSearcherManager().getData("testbench", "user", "alice").get("studentid"));
	}
}
