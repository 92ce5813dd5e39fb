/*
 * Stand-in for the TinCanJava xAPI client library: the client of a learning
 * record store. It does not talk HTTP: statements and state documents are kept
 * in memory per endpoint URL, so whatever one RemoteLRS saves, any RemoteLRS with
 * the same endpoint can query back (statements filtered by stored time, newest
 * first, paged by limit through "more" URLs). Version and credentials are taken
 * and not checked.
 */
package com.rusticisoftware.tincan;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.rusticisoftware.tincan.documents.StateDocument;
import com.rusticisoftware.tincan.lrsresponses.LRSResponse;
import com.rusticisoftware.tincan.lrsresponses.StateLRSResponse;
import com.rusticisoftware.tincan.lrsresponses.StatementLRSResponse;
import com.rusticisoftware.tincan.lrsresponses.StatementsResultLRSResponse;
import com.rusticisoftware.tincan.v10x.StatementsQuery;

import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.joda.time.DateTime;

public class RemoteLRS
{
	/** What one endpoint keeps. */
	protected static class Store
	{
		/** Statement JSON by statement id, as saved. */
		protected Map<String, ObjectNode> fieldStatements = new LinkedHashMap<String, ObjectNode>();
		/** Content type and bytes by (state id, activity id, agent, registration). */
		protected Map<List<String>, StateDocument> fieldStates = new HashMap<List<String>, StateDocument>();
		/** Later pages of a statement query, by their more URL. */
		protected Map<String, ObjectNode> fieldPages = new HashMap<String, ObjectNode>();
	}

	protected static final Map<String, Store> storesByEndpoint = new ConcurrentHashMap<String, Store>();

	protected String fieldEndpoint;

	public RemoteLRS(TCAPIVersion inVersion)
	{
	}

	public void setEndpoint(String inEndpoint) throws MalformedURLException
	{
		String endpoint = new URL(inEndpoint).toString();
		if (!endpoint.endsWith("/"))
		{
			endpoint = endpoint + "/";
		}
		fieldEndpoint = endpoint;
	}

	public void setUsername(String inUsername)
	{
	}

	public void setPassword(String inPassword)
	{
	}

	public void setAuth(String inAuth)
	{
	}

	public void setVersion(TCAPIVersion inVersion)
	{
	}

	protected Store getStore()
	{
		return storesByEndpoint.computeIfAbsent(fieldEndpoint, inEndpoint -> new Store());
	}

	/** Stores the statement, giving it an id and a stored time when it has none. */
	public StatementLRSResponse saveStatement(Statement inStatement)
	{
		ObjectNode statement = inStatement.toJSONNode();
		String id = JsonUtil.text(statement, "id");
		if (id == null)
		{
			id = UUID.randomUUID().toString();
			statement.put("id", id);
		}
		if (!statement.has("stored"))
		{
			statement.put("stored", JsonUtil.print(new DateTime()));
		}
		Store store = getStore();
		synchronized (store)
		{
			if (store.fieldStatements.containsKey(id))
			{
				return new StatementLRSResponse(false, "Statement " + id + " is already stored");
			}
			store.fieldStatements.put(id, statement);
		}
		return new StatementLRSResponse(true, null);
	}

	public StatementsResultLRSResponse queryStatements(StatementsQuery inQuery)
	{
		Store store = getStore();
		synchronized (store)
		{
			List<ObjectNode> found = new ArrayList<ObjectNode>();
			Map<ObjectNode, DateTime> storedtimes = new IdentityHashMap<ObjectNode, DateTime>();
			for (ObjectNode statement : store.fieldStatements.values())
			{
				DateTime stored = JsonUtil.date(statement, "stored");
				boolean aftersince = inQuery.getSince() == null || stored.isAfter(inQuery.getSince());
				boolean beforeuntil = inQuery.getUntil() == null || !stored.isAfter(inQuery.getUntil());
				if (aftersince && beforeuntil)
				{
					found.add(statement);
					storedtimes.put(statement, stored);
				}
			}
			found.sort((inFirst, inSecond) -> storedtimes.get(inSecond).compareTo(storedtimes.get(inFirst)));

			Integer limit = inQuery.getLimit();
			if (limit == null || limit <= 0)
			{
				limit = Math.max(found.size(), 1);
			}
			// Built from the last page back, so that each page knows the more URL of the next one
			ObjectNode page = null;
			String more = "";
			for (int start = Math.max(found.size() - 1, 0) / limit * limit; start >= 0; start -= limit)
			{
				if (page != null)
				{
					more = fieldEndpoint + "statements?more=" + UUID.randomUUID();
					store.fieldPages.put(more, page);
				}
				page = JsonUtil.mapper.createObjectNode();
				page.putArray("statements").addAll(found.subList(start, Math.min(start + limit, found.size())));
				page.put("more", more);
			}
			return answer(page);
		}
	}

	public StatementsResultLRSResponse moreStatements(String inMoreURL)
	{
		Store store = getStore();
		ObjectNode page;
		synchronized (store)
		{
			page = store.fieldPages.remove(inMoreURL);
		}
		if (page == null)
		{
			String message = "No statements page at " + inMoreURL;
			return new StatementsResultLRSResponse(false, null, message, message.getBytes(StandardCharsets.UTF_8));
		}
		return answer(page);
	}

	protected StatementsResultLRSResponse answer(ObjectNode inPage)
	{
		byte[] body = inPage.toString().getBytes(StandardCharsets.UTF_8);
		try
		{
			return new StatementsResultLRSResponse(true, new StatementsResult(inPage), null, body);
		}
		catch (URISyntaxException ex)
		{
			return new StatementsResultLRSResponse(false, null, ex.getMessage(), body);
		}
	}

	protected List<String> stateKey(String inStateId, Activity inActivity, Agent inAgent, UUID inRegistration)
	{
		String agent = inAgent.getMbox() != null ? inAgent.getMbox() : inAgent.getName();
		String registration = inRegistration == null ? null : inRegistration.toString();
		return Arrays.asList(inStateId, inActivity.getId().toString(), agent, registration);
	}

	/** The content is null when no such state is kept. */
	public StateLRSResponse retrieveState(String inStateId, Activity inActivity, Agent inAgent, UUID inRegistration)
	{
		Store store = getStore();
		StateDocument kept;
		synchronized (store)
		{
			kept = store.fieldStates.get(stateKey(inStateId, inActivity, inAgent, inRegistration));
		}
		if (kept == null)
		{
			return new StateLRSResponse(true, null, null);
		}
		StateDocument document = new StateDocument();
		document.setId(inStateId);
		document.setActivity(inActivity);
		document.setAgent(inAgent);
		document.setContentType(kept.getContentType());
		document.setContent(kept.getContent().clone());
		return new StateLRSResponse(true, document, null);
	}

	public LRSResponse saveState(StateDocument inDocument)
	{
		if (inDocument.getId() == null || inDocument.getActivity() == null || inDocument.getAgent() == null)
		{
			return new LRSResponse(false, "A state needs a state id, an activity and an agent");
		}
		StateDocument kept = new StateDocument();
		kept.setContentType(inDocument.getContentType());
		kept.setContent(inDocument.getContent().clone());
		Store store = getStore();
		synchronized (store)
		{
			store.fieldStates.put(stateKey(inDocument.getId(), inDocument.getActivity(), inDocument.getAgent(), null), kept);
		}
		return new LRSResponse(true, null);
	}

	/** Removes every state of the activity, agent and registration. */
	public LRSResponse clearState(Activity inActivity, Agent inAgent, UUID inRegistration)
	{
		List<String> owner = stateKey(null, inActivity, inAgent, inRegistration).subList(1, 4);
		Store store = getStore();
		synchronized (store)
		{
			store.fieldStates.keySet().removeIf(inKey -> inKey.subList(1, 4).equals(owner));
		}
		return new LRSResponse(true, null);
	}
}
