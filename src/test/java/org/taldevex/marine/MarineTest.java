package org.taldevex.marine;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.openedit.runner.Runner;
import org.openedit.runner.Scripts;

import standins.SignalKServer;

class MarineTest
{
	@Test
	void expectedTideFromReadingsAndTables(@TempDir File inRoot) throws Exception
	{
		Runner runner = Scripts.start(inRoot, "property testbenchid=testbench", "user skipper",
				"data tideduration tideduration=300 A=0.5 B=1.0 C=1.5 D=2.0 E=2.5 F=3.0 G=3.5 H=4.0 I=4.5 J=5.0",
				"data tideduration tideduration=360 A=0.5 B=1.0 C=1.5 D=2.0 E=2.5 F=3.0 G=3.5 H=4.0 I=4.5 J=5.0",
				"data tideduration tideduration=420 A=1.0 B=1.5 C=2.0 D=2.5 E=3.0 F=3.5 G=4.0 H=4.5 I=5.0 J=5.5",
				"data tiderange tiderange=3 A=0.0 B=0.1 C=0.2 D=0.3 E=0.4 F=0.5 G=0.6 H=0.7 I=0.8 J=0.9",
				"data tiderange tiderange=4 A=0.0 B=0.2 C=0.4 D=0.6 E=0.8 F=1.0 G=1.2 H=1.4 I=1.6 J=1.8");
		Scripts.play(runner, "data tides tidelocation=harbor tidedate=2024-05-01T08:10:00 tideheight=4.1",
				"data tides tidelocation=harbor tidedate=2024-05-01T02:00:00 tideheight=0.5",
				"data tides tidelocation=harbor tidedate=2024-05-01T14:20:00 tideheight=0.7",
				"data tides tidelocation=dock tidedate=2024-05-01T04:00:00 tideheight=9.0");
		String rising = (String) runner.step("page /testbench/marine/tide.html location=harbor date=2024-05-01T05:00:00");
		assertTrue(rising.contains("370 minutes, range 3.59") && rising.contains("column G, adjustment 1.2, expected 1.7"), rising);
		String falling = (String) runner.step("page /testbench/marine/tide.html location=harbor date=2024-05-01T12:00:00");
		assertTrue(falling.contains("column G, adjustment 0.6, expected 3.49"), falling);
	}

	@Test
	void signalKClientReconnectsWhenTheServerDropsIt(@TempDir File inRoot) throws Exception
	{
		File deltas = new File(inRoot, "deltas.txt");
		Files.writeString(deltas.toPath(), "{\"updates\":[{\"values\":[{\"path\":\"navigation.speedOverGround\",\"value\":7.46}]}]}\ndrop\n");
		try
		{
			Runner runner = Scripts.start(inRoot, "property testbenchid=testbench", "serve signalK signalKClient.uri " + deltas.getPath());
			assertTrue(((String) runner.step("page /testbench/marine/signalk.html connect=true")).contains("signalk/v1/stream: true"));
			SignalKClient client = (SignalKClient) runner.getModuleManager().getBean("signalKClient");
			com.neovisionaries.ws.client.WebSocket first = client.socket;
			for (int i = 0; i < 50 && client.socket == first; i++)
			{
				Thread.sleep(100);
			}
			assertNotSame(first, client.socket);
			assertTrue(((String) runner.step("page /testbench/marine/signalk.html")).contains("Connected: true"));
			client.disconnect();
		}
		finally
		{
			SignalKServer.stop();
		}
	}
}
