package org.taldevex.websocket;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.simple.JSONObject;

/**
 * Pushes JSON commands to the browsers of the users taking part in a live class. A websocket
 * server on the loopback address and the port of the bean property (0 takes any free port; getPort
 * then tells the bound one), started by start() when the bean is made. A browser says which user
 * it is with the userid parameter of its URL (ws://host:port/?userid=u1); a user may have several
 * connections, and the connected users are those of the open connections.
 */
public class BenchServer
{
	private static final Log log = LogFactory.getLog(BenchServer.class);
	protected int fieldPort;
	protected WebSocketServer fieldServer;

	public int getPort()
	{
		if (fieldServer != null)
		{
			return fieldServer.getPort();
		}
		return fieldPort;
	}

	public void setPort(int inPort)
	{
		fieldPort = inPort;
	}

	public void start() throws InterruptedException
	{
		CountDownLatch started = new CountDownLatch(1);
		fieldServer = new WebSocketServer(new InetSocketAddress(InetAddress.getLoopbackAddress(), fieldPort))
		{
			public void onOpen(WebSocket inConnection, ClientHandshake inHandshake)
			{
				for (NameValuePair pair : URLEncodedUtils.parse(URI.create(inHandshake.getResourceDescriptor()), StandardCharsets.UTF_8))
				{
					if ("userid".equals(pair.getName()))
					{
						inConnection.setAttachment(pair.getValue());
					}
				}
			}

			public void onClose(WebSocket inConnection, int inCode, String inReason, boolean inRemote)
			{
			}

			public void onMessage(WebSocket inConnection, String inMessage)
			{
			}

			public void onError(WebSocket inConnection, Exception inException)
			{
				log.error("Websocket error on " + (inConnection == null ? "the server" : inConnection.getAttachment()), inException);
				if (inConnection == null)
				{
					started.countDown();
				}
			}

			public void onStart()
			{
				started.countDown();
			}
		};
		fieldServer.setDaemon(true);
		fieldServer.setReuseAddr(true);
		fieldServer.start();
		started.await(10, TimeUnit.SECONDS);
		log.info("Bench websocket server on port " + getPort());
	}

	public Collection<String> getConnectedUsers()
	{
		Set<String> users = new HashSet<String>();
		for (WebSocket connection : fieldServer.getConnections())
		{
			if (connection.getAttachment() != null)
			{
				users.add((String) connection.getAttachment());
			}
		}
		return users;
	}

	public boolean isUserConnected(String inUserid)
	{
		return getConnectedUsers().contains(inUserid);
	}

	public void sendMessage(String inUserid, JSONObject inMessage)
	{
		broadcastMessage(Collections.singletonList(inUserid), inMessage);
	}

	public void broadcastMessage(List inUserids, JSONObject inMessage)
	{
		List<WebSocket> connections = new ArrayList<WebSocket>();
		for (WebSocket connection : fieldServer.getConnections())
		{
			if (inUserids.contains(connection.getAttachment()))
			{
				connections.add(connection);
			}
		}
		fieldServer.broadcast(inMessage.toJSONString(), connections);
	}

	public void broadcastMessage(JSONObject inMessage)
	{
		fieldServer.broadcast(inMessage.toJSONString());
	}
}
