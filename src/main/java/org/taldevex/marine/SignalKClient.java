/*
 * Keeps a WebSocket connection to a Signal K server at a configured URI and handles its events as
 * its own listener. connect opens the socket with a 30-second ping, and when the link drops
 * onDisconnected calls reconnect unless disconnect has set the stop flag first. Incoming byte-form
 * text messages are only logged, and most other callbacks do nothing. JSON parsers are handed out
 * one per thread.
 */
package org.taldevex.marine;

import com.neovisionaries.ws.client.ThreadType;
import com.neovisionaries.ws.client.WebSocket;
import com.neovisionaries.ws.client.WebSocketException;
import com.neovisionaries.ws.client.WebSocketFactory;
import com.neovisionaries.ws.client.WebSocketFrame;
import com.neovisionaries.ws.client.WebSocketListener;
import com.neovisionaries.ws.client.WebSocketState;

import java.net.URI;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.simple.parser.JSONParser;

public class SignalKClient implements WebSocketListener
{
	private static final Log log  = LogFactory.getLog(SignalKClient.class);

	/**
	 * Holds one JSONParser per thread for getJSONParser.
	 */
	protected ThreadLocal perThreadCache = new ThreadLocal();

	/**
	 * Set by disconnect and cleared by connect; onDisconnected reads it to tell a requested close
	 * from a dropped link.
	 */
	protected boolean disconnect = false;
	protected boolean autoreconnect = false;
	WebSocket socket;
	protected String fieldUri;


	public String getUri()
	{
		return fieldUri;
	}

	public void setUri(String inUri)
	{
		fieldUri = inUri;
	}

	/**
	 * Creates a fresh socket from the URI, registers this object as its listener and connects it
	 * before setting the ping to 30000 ms, which is 30 seconds. Any Throwable, including a bad or
	 * null URI, yields false with no logging, and the socket field may already hold the new,
	 * unconnected socket.
	 */
	public boolean connect()
	{
		WebSocketFactory factory = new WebSocketFactory();
		// Cleared first so that a later drop on this connection triggers a reconnect.
		disconnect = false;
		try
		{  
		    URI uri = new URI(getUri());      
			socket = factory.createSocket(uri);
		

			socket.addListener(this);
			socket.connect();
			socket.setPingInterval(30000);
			return true;
		}
		catch (Throwable e)
		{
			//any failure is reported as not connected
			return false;
		}
	}

	public JSONParser getJSONParser()
	{
		// Creates a parser on a thread's first call and returns that same instance to the thread
		// afterwards.
		JSONParser jSONParser = (JSONParser)perThreadCache.get();
		if( jSONParser == null)
		{
			jSONParser = new JSONParser();
			perThreadCache.set(jSONParser);
		}
		return jSONParser;
	}

	private void send(String inText)
	{
		// Needs a socket from connect; the text goes out as a text message.
		socket.sendText(inText);
	}

	/**
	 * Received text messages in string form are not handled.
	 */
	@Override
	public void onTextMessage(WebSocket inWebsocket, String inMessage) throws Exception {
		
	}

	/**
	 * The flag is set before closing, so the onDisconnected callback that follows sees it and does
	 * not reconnect. connect must have run first.
	 */
	public void disconnect()
	{
		disconnect=true;
		socket.disconnect();
	}

	public boolean isConnected()
	{
		// False before any connect and after the socket closes.
		return socket != null && socket.isOpen();
	}

	/**
	 * Builds a new socket with recreate and connects it, replacing the field only on success.
	 * Failures print the stack trace and return false, leaving the old socket in place.
	 */
	public boolean reconnect()
	{
		try
		{
			socket = socket.recreate().connect();
			return true;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return false;
		}

	}

	@Override
	public void onStateChanged(WebSocket inWebsocket, WebSocketState inNewState) throws Exception
	{

	}

	@Override
	public void onConnected(WebSocket inWebsocket, Map<String, List<String>> inHeaders) throws Exception
	{
		
	}

	@Override
	public void onConnectError(WebSocket inWebsocket, WebSocketException inCause) throws Exception
	{

	}

	
	@Override
	public void onDisconnected(WebSocket inWebsocket, WebSocketFrame inServerCloseFrame,
			WebSocketFrame inClientCloseFrame,boolean inClosedByServer) throws Exception
	{
		//reconnect unless the disconnect was requested
		if(!disconnect) 
		{
			reconnect();
		}
	}
	
	
	@Override
	public void onFrame(WebSocket inWebsocket, WebSocketFrame inFrame) throws Exception
	{
		
	}

	@Override
	public void onContinuationFrame(WebSocket inWebsocket, WebSocketFrame inFrame) throws Exception
	{
		
	}

	@Override
	public void onTextFrame(WebSocket inWebsocket, WebSocketFrame inFrame) throws Exception
	{
		
	}

	@Override
	public void onBinaryFrame(WebSocket inWebsocket, WebSocketFrame inFrame) throws Exception
	{
		
	}

	@Override
	public void onCloseFrame(WebSocket inWebsocket, WebSocketFrame inFrame) throws Exception
	{
		
	}

	@Override
	public void onPingFrame(WebSocket inWebsocket, WebSocketFrame inFrame) throws Exception
	{
		
	}

	@Override
	public void onPongFrame(WebSocket inWebsocket, WebSocketFrame inFrame) throws Exception
	{
		
	}

	/**
	 * Decodes the bytes with the platform default charset before logging them.
	 */
	@Override
	public void onTextMessage(WebSocket inWebsocket, byte[] inBinary) throws Exception
	{
		log.info(new String(inBinary));
		
	}

	@Override
	public void onBinaryMessage(WebSocket inWebsocket, byte[] inBinary) throws Exception
	{
		
	}

	@Override
	public void onSendingFrame(WebSocket inWebsocket, WebSocketFrame inFrame) throws Exception
	{
		
	}

	@Override
	public void onFrameSent(WebSocket inWebsocket, WebSocketFrame inFrame) throws Exception
	{
		
	}

	@Override
	public void onFrameUnsent(WebSocket inWebsocket, WebSocketFrame inFrame) throws Exception
	{
		
	}

	@Override
	public void onThreadCreated(WebSocket inWebsocket, ThreadType inThreadType, Thread inThread) throws Exception
	{
		
	}

	@Override
	public void onThreadStarted(WebSocket inWebsocket, ThreadType inThreadType, Thread inThread) throws Exception
	{
		
	}

	@Override
	public void onThreadStopping(WebSocket inWebsocket, ThreadType inThreadType, Thread inThread) throws Exception
	{
		
	}

	@Override
	public void onError(WebSocket inWebsocket, WebSocketException inCause) throws Exception
	{
		
	}

	@Override
	public void onFrameError(WebSocket inWebsocket, WebSocketException inCause, WebSocketFrame inFrame) throws Exception
	{
		
	}

	@Override
	public void onMessageError(WebSocket inWebsocket, WebSocketException inCause, List<WebSocketFrame> inFrames)
			throws Exception
	{
		
	}

	@Override
	public void onMessageDecompressionError(WebSocket inWebsocket, WebSocketException inCause, byte[] inCompressed)
			throws Exception
	{
		
	}

	@Override
	public void onTextMessageError(WebSocket inWebsocket, WebSocketException inCause, byte[] inData) throws Exception
	{
		
	}

	@Override
	public void onSendError(WebSocket inWebsocket, WebSocketException inCause, WebSocketFrame inFrame) throws Exception
	{
		
	}

	@Override
	public void onUnexpectedError(WebSocket inWebsocket, WebSocketException inCause) throws Exception
	{
		
	}

	@Override
	public void handleCallbackError(WebSocket inWebsocket, Throwable inCause) throws Exception
	{
		
	}

	@Override
	public void onSendingHandshake(WebSocket inWebsocket, String inRequestLine, List<String[]> inHeaders)
			throws Exception
	{
		
	}
}
