package org.openedit.runner;

import java.io.File;

/** Starts a runner on a fresh web root and plays the given script lines on it. */
public class Scripts
{
	public static Runner start(File inWebRoot, String... inLines) throws Exception
	{
		System.setProperty("webroot", inWebRoot.getPath());
		System.setProperty("outbox", new File(inWebRoot, "outbox").getPath());
		Runner runner = new Runner();
		play(runner, inLines);
		return runner;
	}

	public static Object play(Runner inRunner, String... inLines) throws Exception
	{
		Object last = null;
		for (String line : inLines)
		{
			last = inRunner.step(line);
		}
		return last;
	}
}
