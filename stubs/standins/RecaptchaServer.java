// Stand-in for the reCAPTCHA verify service: an HTTP server on the loopback address that answers a
// request (at any path) with {"success": true|false} for the "secret" and "response" it is sent, in the
// query or the form body. A response passes when it is not empty and not "bad", and, if start was
// given a secret, only when the secret sent is that one.
package standins;

import java.io.IOException;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.json.simple.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class RecaptchaServer
{
	protected static HttpServer fieldServer;
	protected static String fieldSecret;

	/** Starts the server on a free port if not running, keeps the secret to accept (null: any) and answers its base URL. */
	public static synchronized String start(String inSecret) throws IOException
	{
		fieldSecret = inSecret;
		if (fieldServer == null)
		{
			fieldServer = LocalServer.start("/", RecaptchaServer::verify);
		}
		return LocalServer.url(fieldServer);
	}

	public static synchronized void stop()
	{
		if (fieldServer != null)
		{
			fieldServer.stop(0);
			fieldServer = null;
		}
	}

	protected static synchronized void verify(HttpExchange inExchange) throws IOException
	{
		Map<String, String> params = LocalServer.params(inExchange);
		for (NameValuePair pair : LocalServer.form(inExchange))
		{
			params.put(pair.getName(), pair.getValue());
		}
		String secret = params.get("secret");
		String response = params.get("response");
		boolean success = (fieldSecret == null || fieldSecret.equals(secret)) && response != null && !response.isEmpty() && !"bad".equals(response);
		JSONObject answer = new JSONObject();
		answer.put("success", success);
		LocalServer.answer(inExchange, 200, answer);
	}
}
