// Stand-in for the reCAPTCHA verify service: an HTTP server on the loopback address that answers a
// request (at any path) with {"success": true|false} for the "secret" and "response" it is sent, in the
// query or the form body. It passes only a response it issued, listed in the file given to start
// below the secret on its first line, and only with that secret; it refuses all else.
package standins;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.json.simple.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class RecaptchaServer
{
	protected static HttpServer fieldServer;
	protected static List<String> fieldIssued;

	/** Reads the file of the secret and the responses issued, one a line (none: nothing passes), starts the server on a free port if not running and answers its base URL. */
	public static synchronized String start(String inFile) throws IOException
	{
		fieldIssued = inFile == null ? new ArrayList<String>() : Files.readAllLines(Paths.get(inFile));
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
		boolean success = !fieldIssued.isEmpty() && fieldIssued.get(0).equals(secret) && fieldIssued.indexOf(response) > 0;
		JSONObject answer = new JSONObject();
		answer.put("success", success);
		LocalServer.answer(inExchange, 200, answer);
	}
}
