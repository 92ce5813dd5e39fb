package org.openedit.runner;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.cytazo.testbench.TestBench;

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

	/** Writes the text to the file at the path below the web root, making its folders. */
	public static File write(File inWebRoot, String inPath, String inText) throws Exception
	{
		File file = new File(inWebRoot, inPath);
		file.getParentFile().mkdirs();
		Files.writeString(file.toPath(), inText);
		return file;
	}

	public static TestBench bench(Runner inRunner)
	{
		return (TestBench) inRunner.getModuleManager().getBean("testbench", "testBench");
	}

	/** Waits up to ten seconds for what runs in the background to make the condition true. */
	public static void waitFor(BooleanSupplier inDone) throws InterruptedException
	{
		for (int i = 0; i < 100 && !inDone.getAsBoolean(); i++)
		{
			Thread.sleep(100);
		}
	}
}
