// Stand-in for the host program's start: loads the plug-in's wiring and plays a script, one step a
// line, as pages a user opens (see README, "The start"). Each step prints what it did.
package org.openedit.runner;

import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.openedit.BaseWebPageRequest;
import org.openedit.Data;
import org.openedit.ModuleManager;
import org.openedit.data.BaseData;
import org.openedit.data.PropertyDetail;
import org.openedit.data.Searcher;
import org.openedit.data.SearcherManager;
import org.openedit.page.Page;
import org.openedit.profile.UserProfile;
import org.openedit.servlet.OpenEditEngine;
import org.openedit.users.Group;
import org.openedit.users.User;
import org.openedit.users.UserManager;
import org.openedit.util.RequestUtils;
import org.springframework.beans.BeanWrapperImpl;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.mock.web.MockMultipartHttpServletRequest;

public class Runner
{
	protected ModuleManager fieldModuleManager = new ModuleManager();
	protected MockHttpSession fieldSession = new MockHttpSession();
	protected String fieldCatalogId = "testbench";
	protected User fieldUser;
	protected Map<String, String> fieldProperties = new LinkedHashMap<String, String>();
	protected Map<String, MockMultipartFile> fieldFiles = new HashMap<String, MockMultipartFile>();
	protected byte[] fieldBody;
	protected BaseWebPageRequest fieldLastRequest;
	protected PrintStream fieldOut = System.out;

	public static void main(String[] inArgs) throws Exception
	{
		Runner runner = new Runner();
		for (String line : Files.readAllLines(new File(inArgs[0]).toPath()))
		{
			try
			{
				runner.step(line);
			}
			catch (Exception ex)
			{
				System.out.println("  failed: " + ex);
			}
		}
		System.exit(0);
	}

	public ModuleManager getModuleManager()
	{
		return fieldModuleManager;
	}

	public SearcherManager getSearcherManager()
	{
		return (SearcherManager) fieldModuleManager.getBean("searcherManager");
	}

	public BaseWebPageRequest getLastRequest()
	{
		return fieldLastRequest;
	}

	/** Plays one script line and answers what the step returned. */
	public Object step(String inLine) throws Exception
	{
		String line = inLine.trim();
		if (line.isEmpty() || line.startsWith("#"))
		{
			return null;
		}
		fieldOut.println("> " + line);
		String[] words = line.split("\\s+");
		String command = words[0];
		if ("catalog".equals(command))
		{
			fieldCatalogId = words[1];
		}
		else if ("user".equals(command))
		{
			login(words);
		}
		else if ("property".equals(command))
		{
			String[] pair = words[1].split("=", 2);
			fieldProperties.put(pair[0], pair[1]);
		}
		else if ("data".equals(command))
		{
			return saveData(words);
		}
		else if ("body".equals(command))
		{
			fieldBody = Files.readAllBytes(new File(words[1]).toPath());
		}
		else if ("file".equals(command))
		{
			String[] pair = words[1].split("=", 2);
			File file = new File(pair[1]);
			fieldFiles.put(pair[0], new MockMultipartFile(pair[0], file.getName(), null, Files.readAllBytes(file.toPath())));
		}
		else if ("page".equals(command))
		{
			return showPage(words);
		}
		else if ("show".equals(command))
		{
			Object value = fieldLastRequest.getPageValue(words[1]);
			fieldOut.println(describe(value, Integer.MAX_VALUE));
			return value;
		}
		else if ("search".equals(command))
		{
			// the search of a type on the page of the last step, narrowed by the type's search security
			Searcher searcher = getSearcherManager().getSearcher(fieldCatalogId, words[1]);
			Object hits = searcher.cachedSearch(fieldLastRequest, searcher.createSearchQuery());
			fieldOut.println("  found: " + describe(hits, 400));
			return hits;
		}
		else if ("select".equals(command))
		{
			// a search page listing every record of the type, kept in the session, with these ticked
			org.openedit.hittracker.HitTracker hits = getSearcherManager().getSearcher(fieldCatalogId, words[1]).getAllHits();
			hits.setSessionId("hits" + words[1] + fieldCatalogId);
			for (int i = 2; i < words.length; i++)
			{
				hits.addSelection(words[i]);
			}
			fieldSession.setAttribute(hits.getSessionId(), hits);
			fieldOut.println("  " + hits.getSessionId() + ": " + hits.getSelectedHitracker().size() + " of " + hits.size() + " ticked");
		}
		else if ("wait".equals(command))
		{
			Thread.sleep((long) (Double.parseDouble(words[1]) * 1000));
		}
		else if ("serve".equals(command))
		{
			return serve(words);
		}
		else
		{
			return runAction(words);
		}
		return null;
	}

	protected void login(String[] inWords)
	{
		UserManager users = (UserManager) fieldModuleManager.getBean(fieldCatalogId, "userManager");
		User user = users.getUser(inWords[1]);
		if (user == null)
		{
			user = users.createUser(inWords[1], inWords[1]);
			user.setFirstName(inWords[1]);
			user.setEmail(inWords[1] + "@localhost");
		}
		for (int i = 2; i < inWords.length; i++)
		{
			Group group = users.getGroup(inWords[i]);
			if (group == null)
			{
				group = users.createGroup(inWords[i], inWords[i]);
				users.saveGroup(group);
			}
			user.addGroup(group);
		}
		users.getUserSearcher().saveData(user, null);
		Searcher profiles = getSearcherManager().getSearcher(fieldCatalogId, "userprofile");
		if (profiles.searchById(user.getId()) == null)
		{
			UserProfile profile = (UserProfile) profiles.createNewData();
			profile.setId(user.getId());
			profile.setUser(user);
			profiles.saveData(profile, user);
		}
		fieldSession.setAttribute(users.getUserSearcher().getCatalogId() + "user", user);
		fieldUser = user;
		fieldOut.println("  logged in: " + user.getId() + " " + user.getGroups());
	}

	protected Data saveData(String[] inWords)
	{
		Searcher searcher = getSearcherManager().getSearcher(fieldCatalogId, inWords[1]);
		Data data = null;
		Map<String, String> values = pairs(inWords, 2);
		if (values.get("id") != null)
		{
			data = (Data) searcher.searchById(values.get("id"));
		}
		if (data == null)
		{
			data = searcher.createNewData();
		}
		for (Map.Entry<String, String> entry : values.entrySet())
		{
			PropertyDetail detail = searcher.getPropertyDetails().getDetail(entry.getKey());
			data.setValue(entry.getKey(), detail == null ? entry.getValue() : detail.toValue(entry.getValue()));
		}
		searcher.saveData(data);
		fieldOut.println("  saved " + inWords[1] + " " + describe(data, 400));
		return data;
	}

	/** Starts a stand-in server (class standins.<Name>Server) and puts its URL in the setting. */
	protected String serve(String[] inWords) throws Exception
	{
		String name = inWords[1];
		Class server = Class.forName("standins." + Character.toUpperCase(name.charAt(0)) + name.substring(1) + "Server");
		String url = (String) server.getMethod("start", String.class).invoke(null, inWords.length > 3 ? inWords[3] : null);
		String setting = inWords[2];
		if (setting.contains("."))
		{
			Object bean = fieldModuleManager.getBean(fieldCatalogId, setting.substring(0, setting.indexOf('.')));
			new BeanWrapperImpl(bean).setPropertyValue(setting.substring(setting.indexOf('.') + 1), url);
		}
		else
		{
			saveData(new String[] { "data", "catalogsettings", "id=" + setting, "value=" + url });
			saveData(new String[] { "data", "testbenchsetting", "id=default", setting + "=" + url });
		}
		fieldOut.println("  " + name + " at " + url);
		return url;
	}

	protected BaseWebPageRequest createRequest(String inPath, String[] inWords, int inStart)
	{
		MockHttpServletRequest servlet = fieldFiles.isEmpty() ? new MockHttpServletRequest("POST", inPath) : new MockMultipartHttpServletRequest();
		for (MockMultipartFile file : fieldFiles.values())
		{
			((MockMultipartHttpServletRequest) servlet).addFile(file);
		}
		fieldFiles.clear();
		if (fieldBody != null)
		{
			servlet.setContent(fieldBody);
			servlet.setContentType("application/json");
			servlet.setCharacterEncoding("UTF-8");
			fieldBody = null;
		}
		servlet.setSession(fieldSession);
		servlet.setRemoteAddr("127.0.0.1");
		servlet.addHeader("User-Agent", "runner");
		for (int i = inStart; i < inWords.length; i++)
		{
			String[] pair = inWords[i].split("=", 2);
			servlet.addParameter(pair[0], pair.length > 1 ? pair[1].replace("+", " ").replace("%0A", "\n") : "");
		}
		BaseWebPageRequest req = ((RequestUtils) fieldModuleManager.getBean("requestUtils")).createPageRequest(servlet, inPath, fieldUser);
		for (Map.Entry<String, String> entry : fieldProperties.entrySet())
		{
			req.putPageValue(entry.getKey(), entry.getValue());
		}
		req.putPageValue("catalogid", fieldCatalogId);
		if (fieldUser != null)
		{
			req.setUserProfile((UserProfile) getSearcherManager().getData(fieldCatalogId, "userprofile", fieldUser.getId()));
		}
		fieldLastRequest = req;
		return req;
	}

	protected Object runAction(String[] inWords)
	{
		BaseWebPageRequest req = createRequest("/" + fieldCatalogId + "/index.html", inWords, 1);
		Map<String, Object> before = new HashMap<String, Object>(req.getPageValues());
		Object result = fieldModuleManager.execute(inWords[0], req);
		fieldOut.println("  returned: " + describe(result, 400));
		report(req, before);
		return result;
	}

	protected String showPage(String[] inWords)
	{
		BaseWebPageRequest req = createRequest(inWords[1], inWords, 2);
		Map<String, Object> before = new HashMap<String, Object>(req.getPageValues());
		((OpenEditEngine) fieldModuleManager.getBean("OpenEditEngine")).executePathActions(req);
		report(req, before);
		Page page = req.getPage();
		if (req.getRedirectPath() == null && (page.exists() || page.getPageSettings().getGenerator() != null) && !page.isFolder())
		{
			req.getPageStreamer().render();
		}
		String output = req.getOutput();
		fieldOut.println(output);
		return output;
	}

	protected void report(BaseWebPageRequest inReq, Map<String, Object> inBefore)
	{
		if (inReq.getRedirectPath() != null)
		{
			fieldOut.println("  redirect: " + inReq.getRedirectPath());
		}
		if (inReq.getForwardPath() != null)
		{
			fieldOut.println("  forward: " + inReq.getForwardPath());
		}
		if (inReq.isCancelActions())
		{
			fieldOut.println("  actions cancelled");
		}
		for (Map.Entry<String, Object> entry : inReq.getPageValues().entrySet())
		{
			if (inBefore.get(entry.getKey()) != entry.getValue())
			{
				fieldOut.println("  " + entry.getKey() + " = " + describe(entry.getValue(), 200));
			}
		}
	}

	protected Map<String, String> pairs(String[] inWords, int inStart)
	{
		Map<String, String> pairs = new LinkedHashMap<String, String>();
		for (int i = inStart; i < inWords.length; i++)
		{
			String[] pair = inWords[i].split("=", 2);
			pairs.put(pair[0], pair.length > 1 ? pair[1].replace("+", " ") : "");
		}
		return pairs;
	}

	protected String describe(Object inValue, int inLimit)
	{
		String text;
		if (inValue instanceof Data)
		{
			Data data = (Data) inValue;
			text = inValue.getClass().getSimpleName() + " " + data.getId() + " " + data.getProperties();
		}
		else if (inValue instanceof List)
		{
			StringBuffer all = new StringBuffer("[" + ((List) inValue).size() + "]");
			for (Object one : (List) inValue)
			{
				all.append(" ").append(one instanceof Data ? ((Data) one).getId() + ":" + BaseData.toText(((Data) one).getName()) : String.valueOf(one));
			}
			text = all.toString();
		}
		else
		{
			text = String.valueOf(inValue);
		}
		return text.length() > inLimit ? text.substring(0, inLimit) + "..." : text;
	}
}
