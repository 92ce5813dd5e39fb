// Stand-in for the host framework's web server, which holds its page engine.
package org.openedit.servlet;

public class WebServer
{
	protected OpenEditEngine fieldOpenEditEngine;

	public WebServer(OpenEditEngine inEngine)
	{
		fieldOpenEditEngine = inEngine;
	}

	public OpenEditEngine getOpenEditEngine()
	{
		return fieldOpenEditEngine;
	}
}
