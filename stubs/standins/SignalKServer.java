// Stand-in for a Signal K server's websocket delta stream (ws://host/signalk/v1/stream): a
// Java-WebSocket server on the loopback address that plays the lines of the file given to start to
// its clients, one delta (a JSON text) a line. The file is played once across connections: each new
// client is sent the lines from where the last one stopped, and a line "drop" closes that client's
// connection there (as a server going away), so a client's reconnect picks up the rest. What clients
// send is ignored. Connections and drops are printed.
package standins;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.java_websocket.WebSocket;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

public class SignalKServer
{
	protected static Stream sServer;

	/** Loads the lines of the file (if any), starts the server on a free port if not running, and answers the stream's URL. */
	public static synchronized String start(String inDeltaFile) throws Exception
	{
		if (sServer == null)
		{
			sServer = new Stream(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
			sServer.start();
			sServer.fieldStarted.await();
		}
		synchronized (sServer)
		{
			sServer.fieldLines = inDeltaFile == null ? new ArrayList<String>() : Files.readAllLines(new File(inDeltaFile).toPath());
			sServer.fieldNext = 0;
		}
		return "ws://127.0.0.1:" + sServer.getPort() + "/signalk/v1/stream";
	}

	public static synchronized void stop() throws InterruptedException
	{
		if (sServer != null)
		{
			sServer.stop(1000);
			sServer = null;
		}
	}

	protected static class Stream extends WebSocketServer
	{
		protected List<String> fieldLines = new ArrayList<String>();
		protected int fieldNext;
		protected int fieldConnections;
		protected CountDownLatch fieldStarted = new CountDownLatch(1);

		public Stream(InetSocketAddress inAddress)
		{
			super(inAddress);
		}

		public void onStart()
		{
			fieldStarted.countDown();
		}

		public synchronized void onOpen(WebSocket inConnection, ClientHandshake inHandshake)
		{
			int client = ++fieldConnections;
			System.out.println("  signalK: client " + client + " connected to " + inHandshake.getResourceDescriptor());
			while (fieldNext < fieldLines.size())
			{
				String line = fieldLines.get(fieldNext++).trim();
				if ("drop".equals(line))
				{
					System.out.println("  signalK: dropping client " + client);
					inConnection.close(CloseFrame.GOING_AWAY, "dropped");
					return;
				}
				if (!line.isEmpty())
				{
					inConnection.send(line);
				}
			}
		}

		public void onClose(WebSocket inConnection, int inCode, String inReason, boolean inRemote)
		{
		}

		public void onMessage(WebSocket inConnection, String inMessage)
		{
		}

		public void onError(WebSocket inConnection, Exception inError)
		{
			System.out.println("  signalK: " + inError);
			fieldStarted.countDown();
		}
	}
}
