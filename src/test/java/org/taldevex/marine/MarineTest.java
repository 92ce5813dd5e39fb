/*
 * Checks the tide page and the SignalK client. For tides, each tideduration row gives minutes per
 * column A to J for one total duration, and each tiderange row gives height adjustments per column
 * for one range. The page takes the readings around the target and picks the duration row and
 * column by minutes and the range row by height difference. It then adds the adjustment to a low
 * or subtracts it from a high. The SignalK test serves one delta and then drops the connection,
 * and expects the client to open a new socket.
 */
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
				"data tideduration tideduration=330 A=33 B=66 C=99 D=132 E=165 F=198 G=231 H=264 I=297 J=330",
				"data tideduration tideduration=370 A=37 B=74 C=111 D=148 E=185 F=222 G=259 H=296 I=333 J=370",
				"data tideduration tideduration=410 A=41 B=82 C=123 D=164 E=205 F=246 G=287 H=328 I=369 J=410",
				"data tiderange tiderange=2 A=0.0 B=0.05 C=0.1 D=0.2 E=0.3 F=0.4 G=0.5 H=0.6 I=0.7 J=0.8",
				"data tiderange tiderange=3 A=0.0 B=0.1 C=0.2 D=0.3 E=0.4 F=0.5 G=0.6 H=0.7 I=0.8 J=0.9",
				"data tiderange tiderange=4 A=0.0 B=0.2 C=0.4 D=0.6 E=0.8 F=1.0 G=1.2 H=1.4 I=1.6 J=1.8");
		// Readings are given out of time order, and dock has just one reading.
		Scripts.play(runner, "data tides tidelocation=harbor tidedate=2024-05-01T09:00:00 tideheight=3.9",
				"data tides tidelocation=harbor tidedate=2024-05-01T03:00:00 tideheight=0.8",
				"data tides tidelocation=harbor tidedate=2024-05-01T15:12:00 tideheight=1.6",
				"data tides tidelocation=dock tidedate=2024-05-01T04:00:00 tideheight=9.0");
		// 05:00 is 120 minutes after the low of 0.8: row 370 (360 minutes), column C (111), range row 3 (3.1): 0.8 + 0.2
		String rising = (String) runner.step("page /testbench/marine/tide.html location=harbor date=2024-05-01T05:00:00");
		// 3.9 − 0.8 is 3.0999… in double arithmetic and the page shows 3.09, so the range is cut
		// to two places, not rounded.
		assertTrue(rising.contains("360 minutes, range 3.09") && rising.contains("column C, adjustment 0.2, expected 1.0"), rising);
		// 07:00 is 240 minutes after it: column F (222), so higher: 0.8 + 0.5
		assertTrue(((String) runner.step("page /testbench/marine/tide.html location=harbor date=2024-05-01T07:00:00")).contains("column F, adjustment 0.5, expected 1.3"));
		// 12:00 is 180 minutes after the high of 3.9: row 370 (372 minutes), column E (185), range row 2 (2.3): 3.9 - 0.3
		String falling = (String) runner.step("page /testbench/marine/tide.html location=harbor date=2024-05-01T12:00:00");
		// 180 minutes lies between D (148) and E (185) and the page picks E, the nearer column,
		// not the lower one.
		assertTrue(falling.contains("column E, adjustment 0.3, expected 3.6"), falling);
		// a target at a reading time; no reading after the target, or a single reading: no tide data
		assertTrue(((String) runner.step("page /testbench/marine/tide.html location=harbor date=2024-05-01T09:00:00")).contains("360 minutes, range 3.09"));
		assertTrue(((String) runner.step("page /testbench/marine/tide.html location=harbor date=2024-05-01T20:00:00")).contains("No tide readings"));
		assertTrue(((String) runner.step("page /testbench/marine/tide.html location=dock date=2024-05-01T05:00:00")).contains("No tide readings"));
		// pier: 370 minutes, range 3.0 and 111 minutes equal to a row and column C; quay: 480 minutes, range 5.0
		// and 420 minutes past the last row and column J (1.8)
		Scripts.play(runner, "data tides tidelocation=pier tidedate=2024-05-01T00:00:00 tideheight=1.0", "data tides tidelocation=pier tidedate=2024-05-01T06:10:00 tideheight=4.0",
				"data tides tidelocation=quay tidedate=2024-05-01T00:00:00 tideheight=1.0", "data tides tidelocation=quay tidedate=2024-05-01T08:00:00 tideheight=6.0");
		// Pier: 00:00 to 06:10 is 370 minutes and 01:51 is 111 minutes in; rising from 1.0, that
		// gives 1.0 + 0.2 = 1.2.
		assertTrue(((String) runner.step("page /testbench/marine/tide.html location=pier date=2024-05-01T01:51:00")).contains("column C, adjustment 0.2, expected 1.2"));
		// Quay: rising from 1.0 with the last column's 1.8 gives 2.8.
		assertTrue(((String) runner.step("page /testbench/marine/tide.html location=quay date=2024-05-01T07:00:00")).contains("column J, adjustment 1.8, expected 2.8"));
	}

	@Test
	void signalKClientReconnectsWhenTheServerDropsIt(@TempDir File inRoot) throws Exception
	{
		File deltas = new File(inRoot, "deltas.txt");
		// The server plays the delta line and then acts on "drop" by closing the socket.
		Files.writeString(deltas.toPath(), "{\"updates\":[{\"values\":[{\"path\":\"navigation.speedOverGround\",\"value\":7.46}]}]}\ndrop\n");
		try
		{
			Runner runner = Scripts.start(inRoot, "property testbenchid=testbench", "serve signalK signalKClient.uri " + deltas.getPath());
			// Before connect=true the page reports the client as not connected.
			assertTrue(((String) runner.step("page /testbench/marine/signalk.html")).contains("Connected: false"));
			assertTrue(((String) runner.step("page /testbench/marine/signalk.html connect=true")).contains("signalk/v1/stream: true"));
			SignalKClient client = (SignalKClient) runner.getModuleManager().getBean("signalKClient");
			com.neovisionaries.ws.client.WebSocket first = client.socket;
			// Polls for up to five seconds until the client replaces its socket after the drop;
			// assertNotSame fails if it never does.
			for (int i = 0; i < 50 && client.socket == first; i++)
			{
				Thread.sleep(100);
			}
			assertNotSame(first, client.socket);
			assertTrue(((String) runner.step("page /testbench/marine/signalk.html")).contains("Connected: true"));
			// Disconnecting here and stopping the server in finally keep a failed assert from
			// leaving either running.
			client.disconnect();
		}
		finally
		{
			SignalKServer.stop();
		}
	}
}
