/*
 * Checks two sign-in gates. An auto-login key built from the user id and an MD5 hex digest signs
 * that user in, while a key that doesn't match leaves no session. A reCAPTCHA check against a
 * local verify server cancels the page's actions unless the posted token is accepted.
 * RecaptchaServer is stopped after each test so no server carries into the next.
 */
package org.cytazo.testbench.modules;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.openedit.users.User;
import org.openedit.runner.Runner;
import org.openedit.runner.Scripts;

import standins.RecaptchaServer;

class SignInTest
{
	@AfterEach
	void stopServer()
	{
		RecaptchaServer.stop();
	}

	@Test
	void aKeyLogsTheUserIn(@TempDir File inRoot) throws Exception
	{
		Runner runner = Scripts.start(inRoot, "property testbenchid=testbench", "data user id=carol", "TestBenchModule.autoLogin entermediakey=carolmd5deadbeef");
		// After the first autoLogin call, createUserSession returns null, so that key signed
		// nobody in.
		assertNull(runner.step("TestBenchModule.createUserSession"));
		// The key is the id, the text "md5", then the hex MD5 of "carol:null"; the timestamp text
		// appended on the next line becomes part of the parameter value.
		String key = "carolmd5" + DigestUtils.md5Hex("carol:null");
		runner.step("TestBenchModule.autoLogin entermedia.key=" + key + "tstamp1700000000");
		assertEquals("carol", ((User) runner.getLastRequest().getPageValue("user")).getId());
		assertEquals("carol", ((User) runner.step("TestBenchModule.createUserSession")).getId());
	}

	@Test
	void aFailedReCaptchaStopsThePage(@TempDir File inRoot) throws Exception
	{
		// The verify file lists the site secret and then the accepted token, one per line, and
		// matches the recaptchakey setting stored below.
		File issued = Scripts.write(inRoot, "recaptcha.txt", "sitesecret\ntoken1\n");
		Runner runner = Scripts.start(inRoot, "property testbenchid=testbench", "serve recaptcha recaptchaverifyurl " + issued,
				"data testbenchsetting id=default recaptchakey=sitesecret", "TestBenchModule.checkReCaptcha g-recaptcha-response=token1");
		assertFalse(runner.getLastRequest().isCancelActions());
		// A wrong token, an empty token and no parameter at all must each cancel actions; the
		// response text is passed as the failure message to show which case failed.
		for (String response : new String[] { "g-recaptcha-response=forged", "g-recaptcha-response=", "" })
		{
			runner.step("TestBenchModule.checkReCaptcha " + response);
			assertTrue(runner.getLastRequest().isCancelActions(), response);
		}
	}
}
