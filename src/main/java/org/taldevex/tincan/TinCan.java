package org.taldevex.tincan;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.JsonObject;
import com.rusticisoftware.tincan.Activity;
import com.rusticisoftware.tincan.ActivityDefinition;
import com.rusticisoftware.tincan.Agent;
import com.rusticisoftware.tincan.Context;
import com.rusticisoftware.tincan.ContextActivities;
import com.rusticisoftware.tincan.Extensions;
import com.rusticisoftware.tincan.InteractionComponent;
import com.rusticisoftware.tincan.InteractionType;
import com.rusticisoftware.tincan.LanguageMap;
import com.rusticisoftware.tincan.RemoteLRS;
import com.rusticisoftware.tincan.Result;
import com.rusticisoftware.tincan.Score;
import com.rusticisoftware.tincan.Statement;
import com.rusticisoftware.tincan.StatementsResult;
import com.rusticisoftware.tincan.TCAPIVersion;
import com.rusticisoftware.tincan.Verb;
import com.rusticisoftware.tincan.documents.StateDocument;
import com.rusticisoftware.tincan.lrsresponses.StateLRSResponse;
import com.rusticisoftware.tincan.lrsresponses.StatementLRSResponse;
import com.rusticisoftware.tincan.lrsresponses.StatementsResultLRSResponse;
import com.rusticisoftware.tincan.v10x.StatementsQuery;

import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.entermediadb.asset.MediaArchive;
import org.cytazo.testbench.Question;
import org.cytazo.testbench.Response;
import org.cytazo.testbench.Test;
import org.cytazo.testbench.TestBench;
import org.cytazo.testbench.TestNode;
import org.joda.time.DateTime;
import org.joda.time.Period;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.openedit.CatalogEnabled;
import org.openedit.Data;
import org.openedit.ModuleManager;
import org.openedit.OpenEditException;
import org.openedit.WebPageRequest;
import org.openedit.data.Searcher;
import org.openedit.data.SearcherManager;
import org.openedit.event.WebEvent;
import org.openedit.users.User;
import org.openedit.users.UserSearcher;

/**
 * Class for sending test results/activities to an external LRS using the xapi/TinCan
 */
public class TinCan implements CatalogEnabled {
	
	private static final Log log = LogFactory.getLog(TinCan.class);

	protected SearcherManager fieldSearcherManager;
	protected String fieldCatalogId;
	protected ModuleManager fieldModuleManager;
	protected RemoteLRS fieldLrs;
	
	public synchronized RemoteLRS getLrs()
	{
		if (fieldLrs == null)
		{
			fieldLrs = new RemoteLRS(TCAPIVersion.V100);
			try
			{
				TestBench bench = getTestBench();
				String setting = bench.getSetting("lrs-endpoint");

				fieldLrs.setEndpoint(setting);
				fieldLrs.setUsername(bench.getSetting("lrs-username"));
				fieldLrs.setPassword(bench.getSetting("lrs-password"));
				fieldLrs.setAuth(bench.getSetting("lrs-auth"));
				fieldLrs.setVersion(TCAPIVersion.V100);
				
			}
			catch( MalformedURLException ex)
			{
				throw new OpenEditException(ex);
			}
		}
		return fieldLrs;
		
	}

	public SearcherManager getSearcherManager()
	{
		return fieldSearcherManager;
	}

	public void setSearcherManager(SearcherManager inSearcherManager)
	{
		fieldSearcherManager = inSearcherManager;
	}

	public String getCatalogId()
	{
		return fieldCatalogId;
	}

	public void setCatalogId(String inCatalogId)
	{
		fieldCatalogId = inCatalogId;
	}

	public ModuleManager getModuleManager()
	{
		return fieldModuleManager;
	}

	public void setModuleManager(ModuleManager inModuleManager)
	{
		fieldModuleManager = inModuleManager;
	}
	
	protected MediaArchive getMediaArchive()
	{
		return (MediaArchive) getModuleManager().getBean(getCatalogId(), "mediaArchive");
	}
	
	protected TestBench getTestBench()
	{
		return (TestBench) getModuleManager().getBean(getCatalogId(), "testBench");
	}
	
	

	/**
	 * Retrieves lrs statements
	 * Uses an optional 'inURL' parameter for paging
	 */
	public StatementsResult getStatements(Date since, String inURL) throws Exception
	{
		StatementsQuery query = new StatementsQuery();
		query.setSince(new DateTime(since));
		query.setUntil( new DateTime( new Date() ) );
		//TODO: Hardcoded limit, this should be configurable
		query.setLimit(1000);
		StatementsResultLRSResponse lrsResponse = null;
		if (inURL == null)
		{
			lrsResponse = getLrs().queryStatements(query);
		}
		else
		{
			lrsResponse = getLrs().moreStatements(inURL);
		}
		
		if( lrsResponse.getSuccess() )
		{
			return lrsResponse.getContent();
		}
		String response = new String(lrsResponse.getResponse().getContentBytes());
		//TODO: Remove this when fixed
		response = response.replaceAll("\"http://\"", "\"http://asdf\"");
		ObjectMapper mapper = new ObjectMapper();
		JsonNode actualObj = mapper.readTree(response);
		return new StatementsResult(actualObj);
	}

	/**
	 * Creates an xapi statement from an openedit user's action
	 * Only called when an event is triggered from openedit.
	 */
	public void composeStatement( final User inUser, final String inVerb, final String inActivityId, final WebEvent inEvent, final boolean localonly)
	{
		final Map<String,String> properties = inEvent.getProperties();
		log.info("About to send statement for " + inUser + inVerb + inActivityId);
		ExecutorService executor = Executors.newSingleThreadExecutor();
		executor.execute(new Runnable() {
			public void run()
			{
				try 
				{
					Statement statement = new Statement();
					Agent agent = new Agent();
					agent.setMbox("mailto:" + inUser.getEmail());
					agent.setName(inUser.getName());
				
					Verb verb = new Verb(inVerb);
					String verbdisplay = properties.get("verb_display");
					if( verbdisplay != null)
					{
						verb.setDisplay(new LanguageMap());
						verb.getDisplay().put("en", verbdisplay);
					}
				
					Activity activity = new Activity(inActivityId);
					String activityname = properties.get("name");
					ActivityDefinition definition = new ActivityDefinition();
					activity.setDefinition(definition);
					definition.setName(new LanguageMap());
					if (activityname != null)
					{
						definition.getName().put("en-US", activityname );
					}		
					
					//handle tests separately, before their properties become extensions
					Object source = inEvent.getSource();
					if( source instanceof Test )
					{
						handleTest(inEvent, statement);
					}
					Context context = new Context();
					
					//TODO: what should we do with the base url?
					Extensions extensions = new Extensions();
					//TODO: Move elsewhere?
					ObjectMapper mapper = new ObjectMapper();
					HashMap extensionmap = new HashMap();
					ArrayList keystoexclude = new ArrayList<String>();
					keystoexclude.add("verb_display");
					keystoexclude.add("verb");
					keystoexclude.add("name");
					keystoexclude.add("activity");
					for (Iterator iterator = properties.keySet().iterator(); iterator.hasNext();)
					{
						String key = (String) iterator.next();
						//Skip the stuff fields above
						if( keystoexclude.contains(key))
						{
							continue;
						}
						Object val = properties.get(key);
						//For now, just assume strings
						if( val instanceof String)
						{
							String value = properties.get(key);
							//TODO: Do we need to set the property inside the inevent?
							//TODO: Is there a better schema namespace to use here?
							extensionmap.put("http://taldevex.com/testbench/tincan/extensions/" + key, value);
						}
					}
					JsonNode jnode = mapper.valueToTree(extensionmap);
					extensions.put("http://taldevex.com/testbench/tincan/extensions/",  jnode);
					context.setExtensions(extensions);
				
					statement.setActor(agent);
					statement.setVerb(verb);
					statement.setObject(activity);
					statement.setContext(context);
				
					Date timestamp = inEvent.getDate("timestamp");
					if( timestamp != null)
					{
						DateTime stamp = new DateTime(timestamp);
						statement.setTimestamp(stamp);
						statement.setStored(stamp);
					}
					
					//handle test questions separately
					if( source instanceof TestNode )
					{	
						handleTestQuestion(inEvent, statement);
					}
				
					Searcher searcher = getTestBench().getSearcher("lrsactivities");

					StatementLRSResponse lrsRes = getLrs().saveStatement(statement);
					if( lrsRes.getSuccess() )
					{
						log.info("sent successfully");
						//Should propogate the results
						getMediaArchive().fireSharedMediaEvent("tincan/retrievestatements");
					}
					else
					{
						log.info("send failed!");
						log.info(lrsRes.getErrMsg());
						ArrayList<Statement> statements = new ArrayList<Statement>();
						statements.add(statement);
						processStatements(getTestBench(), searcher, statements, new HashMap());
					}
				}
				catch(IllegalArgumentException ex)
				{
					throw new OpenEditException(ex);
				}
				catch(URISyntaxException ex)
				{
					//Could be thrown by null uri etc
					throw new OpenEditException(ex);
				}
			}
		});
		executor.shutdown();
	}

	/**
	 * Takes necessary action if the test question is involved
	 * @param inEvent
	 * @param statement
	 */
	protected void handleTestQuestion(WebEvent inEvent, Statement statement)
	{
		TestNode node = (TestNode)inEvent.getSource();
		
		TestBench testbench = getTestBench();

		ArrayList<InteractionComponent> choices = new ArrayList<InteractionComponent>();
		Question question = node.getQuestion();
		List<Response> responses = question.getResponses();
		for (Iterator i = responses.iterator(); i.hasNext();) {
			Response response = (Response) i.next();
			
			InteractionComponent component = new InteractionComponent();
			component.setId(response.getId());
			LanguageMap map = new LanguageMap();
			map.put("en-US", response.getText());
			component.setDescription(map);
				
			choices.add(component);	
		}
		
		ActivityDefinition definition = ((Activity)statement.getObject()).getDefinition();
		definition.setChoices(choices);

		ArrayList<String> correctResponsesPattern = new ArrayList<String>();
		LanguageMap questionname = definition.getName();
		String questiontext = testbench.clean(question.getText(), 40);

		if( question.hasCorrectResponse() )
		{
			correctResponsesPattern.add( question.getCorrectResponse().getId() );
			definition.setCorrectResponsesPattern(correctResponsesPattern);
		}

		if( "multiplechoice".equals( question.get("questiontype")) )
		{
			definition.setInteractionType(InteractionType.CHOICE);
			if(questiontext==null || questiontext.length()==0)
				questiontext = "multiple choice";
		}
		else if( "dropdown".equals( question.get("questiontype")) )
		{
			definition.setInteractionType(InteractionType.CHOICE);
			if(questiontext==null || questiontext.length()==0)
				questiontext = "dropdown";
		}
		else if( "textfield".equals( question.get("questiontype")) )
		{
			definition.setInteractionType(InteractionType.FILL_IN);
			if(questiontext==null || questiontext.length()==0)
				questiontext = "text field";
		}
		else if( "longanswer".equals( question.get("questiontype")) )
		{
			definition.setInteractionType(InteractionType.LONG_FILL_IN);
			if(questiontext==null || questiontext.length()==0)
				questiontext = "long answer";
		}
		
		else
		{
			definition.setInteractionType(InteractionType.OTHER);
			if(questiontext==null || questiontext.length()==0)
				questiontext = "other quesiton type";
		}		
		questionname.put("en-US", questiontext );
		
		Result questionresult = new Result();
		questionresult.setSuccess( node.wasUserCorrect() );

		Period period = new Period(0,0,node.getTimeSpentOnQuestion(),0);
		questionresult.setDuration( period );			
		if( node.getResponse() != null )			
		{
			questionresult.setResponse( node.getResponse().getId() );
		}
		statement.setResult(questionresult);
	}

	/**
	 * Attaches test metadata to xapi statement
	 * @param inEvent
	 * @param statement
	 */
	protected void handleTest(WebEvent inEvent, Statement statement)
	{
		Test test = (Test)inEvent.getSource();
		inEvent.setProperty("learningGroup", test.get("class"));
		inEvent.setProperty("testplan", test.get("plan"));
		inEvent.setProperty("course", test.get("course"));
		
		Score score = new Score();
		score.setRaw( (double) test.getCorrectResponses().size() );
		score.setScaled( test.getPercentageScore() );
		score.setMax( (double) test.getNodes().size() );
		score.setMin(0.0);
			
		Result result = new Result();
		result.setScore( score );
		result.setSuccess( test.isTestPassed() );
		result.setCompletion( test.isComplete() );
		Period period = new Period(0,0,test.getTotalSeconds(),0);
		result.setDuration( period );
		statement.setResult(result);		
	}

	/**
	 * Creates a statement if the tracking feature for this module is turned on
	 * @param inEvent
	 */
	public void logEvent(WebEvent inEvent)
	{
		String inVerb = inEvent.get("verb");
		String activityid = inEvent.get("activity");
		composeStatement(inEvent.getUser(), inVerb, activityid, inEvent, !isConnected() );
	}
	
	private boolean isConnected()
	{
		TestBench bench = getTestBench();
		String setting = bench.getSetting("lrs-endpoint");
		return setting!=null;
	}


	
	/**
	 * Creates a URI from the group id, course id, and plan id
	 * Appends extra url params so the xapi client has all the information needed to submit a statement
	 * E.g. auth, endpoint, original request post data, etc.
	 * 
	 * @param inReq
	 * @param inUser
	 * @param inTestPlan 
	 * @return
	 * @throws Exception 
	 */
	public String getLaunchParams(WebPageRequest inReq, User inUser, String inTestPlan) throws Exception 
	{
		return getLaunchParams( inReq, inUser, inTestPlan, false);
	}

	/**
	 * 
	 * @param inReq
	 * @param inUser
	 * @param inTestPlan
	 * @param includeRegistration  If true, stores a uuid in the registration table. xapi data sends back include a reference back to this to map activities to an actual plan id in our system.
	 * @return
	 * @throws Exception
	 */
	public String getLaunchParams(WebPageRequest inReq, User inUser, String inTestPlan, boolean includeRegistration) throws Exception 
	{
		TestBench bench = getTestBench();
		String endpoint = bench.getSetting("lrs-endpoint");

		if( endpoint == null || endpoint.length() == 0 )
		{
			endpoint = "/" + bench.getApplicationId() + "/xAPI";
		}
		
		String classid = inReq.findValue("classid");
		String courseid = inReq.findValue("courseid");
		
		String auth = bench.getSetting("lrs-auth");
		
		StringBuffer buffer = new StringBuffer();
		buffer.append("?endpoint=");		
		buffer.append(endpoint);
		buffer.append("&auth=");
		buffer.append( URLEncoder.encode(String.valueOf(auth), "UTF-8") );	

		JsonObject actor = new JsonObject();
		actor.addProperty("mbox", "mailto:" + inUser.getEmail());
		actor.addProperty("name", inUser.getName());
		
		buffer.append("&actor=");		
		buffer.append( URLEncoder.encode(actor.toString(), "UTF-8") );
		buffer.append("&activityid=");	

		
		String activityid = getActivityUri(classid, courseid, inTestPlan);
		buffer.append( URLEncoder.encode(activityid, "UTF-8") );
		
		if( includeRegistration )
		{
			
			Data registration = bench.getSearcher("registration").query().exact("user", inUser.getId() ).exact("testplan", inTestPlan).searchOne();
			if( registration == null)
			{
				//create one
				registration = bench.getSearcher("registration").createNewData();
				registration.setValue("user", inUser.getId() );
				registration.setValue("testplan", inTestPlan );
				String registrationid = UUID.randomUUID().toString();
				registration.setProperty("registrationuuid", registrationid );
				registration.setValue("class", classid);
				registration.setValue("course", courseid);
				bench.getSearcher("registration").saveData(registration);
			}
			buffer.append("&registration=");
			buffer.append( registration.get("registrationuuid") );
		}
		
		return buffer.toString();
	}

	public void processStatements(TestBench inBench, Searcher searcher, ArrayList<Statement> statementList, HashMap inExtraDetails) throws URISyntaxException
	{
		//TODO: should check that id is a valid uuid?  Otherwise, impersonation might be possible.
		ArrayList tosave = new ArrayList();
		for (Iterator iterator = statementList.iterator(); iterator.hasNext();)
		{
			Statement statement = (Statement) iterator.next();
			HashMap extradetails = new HashMap(inExtraDetails);
			
			UUID currentid = statement.getId();
			if( currentid == null)
			{
				currentid = UUID.randomUUID();
			}
			String uuid = currentid.toString();

			Data data = (Data)searcher.searchById(uuid);
			if( data == null )
			{
				data = searcher.createNewData();
				data.setId(uuid);
			}

			DateTime timestamp = statement.getTimestamp();
			if( timestamp == null)
			{
				timestamp = new DateTime(new Date());
			}

			Date date = new Date(timestamp.getMillis());
			data.setValue("date", date);
			data.setValue("UUID", uuid);

			
			getActorData(inBench, statement.getActor(), data, "");
			getVerbData(inBench, statement.getVerb(), data);
			getObjectData( (Activity)statement.getObject(), data);
			
			getContextData(statement.getContext(), data, inBench);
			
			getResultsData(inBench, statement, data);

			
			String source = statement.toJSON().toString();
			data.setValue("src", source);

			if( statement.getContext() != null )
			{
				if( statement.getContext().getRegistration() != null )
				{
					String registrationid = statement.getContext().getRegistration().toString();
					log.info("Reg ID WAS " + registrationid);
					Data registration = inBench.getSearcher("registration").query().match("registrationuuid", registrationid ).searchOne();
					if( registration != null )
					{
						extradetails.put("learningGroup", registration.getValue("class"));
						extradetails.put("testplan",  registration.getValue("testplan"));
						extradetails.put("course",  registration.getValue("course"));
						extradetails.put("registrationuuid", registration.getValue("registrationuuid"));
					}
				}
			}
			
			for (Iterator iterator2 = extradetails.keySet().iterator(); iterator2.hasNext();) 
			{
				String key = (String) iterator2.next();
				Object val = extradetails.get(key);
				data.setValue(key, val);
				
			}
			tosave.add(data);
		}
		log.info( tosave.size() );
		searcher.saveAllData(tosave, null);
	}
	
	/**
	 * Obtains actor (e.g. learner) details from an xapi statement
	 * @param inBench
	 * @param inActor
	 * @param inData
	 * @param inPrefix  
	 */
	public void getActorData(TestBench inBench, Agent inActor, Data inData, String inPrefix) 
	{
		String mbox =  inActor.getMbox();
		String email = mbox == null ? null : mbox.substring( mbox.indexOf(":")+1, mbox.length() ); 
		UserSearcher searcher = (UserSearcher)inBench.getSearcher("user");
		String actorname = inActor.getName();
		//TODO: Can I lookup a single user this way?
		User user = email == null ? null : inBench.getUserManager().getUserByEmail(email);
		
		//Automatically updates the user db for consistency
		if( user != null)
		{
			inData.setValue(inPrefix + "userid", user.getId() );
		}
		else if( email != null )
		{
			user = (User)searcher.createNewData();
			user.setEmail(email);
			user.setName(actorname);
			searcher.saveData(user);
			inData.setValue(inPrefix + "userid", user.getId() );
		}
		inData.setValue(inPrefix + "email", email );
		
		String actortype =  inActor.getObjectType();
		inData.setValue(inPrefix + "actortype", actortype );
		inData.setValue(inPrefix + "actorname", actorname );
	}

	/**
	 * Obtains action verb details from an xapi statement.
	 * Updates the local OE verb database if needed 
	 *
	 */
	public void getVerbData(TestBench inBench, Verb inVerb, Data inData) 
	{
		String verbid =  inVerb.getId().toString();

		//We want to store just the string since that's all we care about.
		String verbdisplay = null;
		if( inVerb.getDisplay() != null) 
		{
			verbdisplay = extractValueInfo(inVerb.getDisplay());
		}
		if(verbdisplay ==null)
		{
			verbdisplay = "no verb display";
		}
		inData.setValue("verb", verbdisplay );
		inData.setValue("verbid", verbid );

		//TODO: Should ensure there's only one display value
		Searcher verbsearcher = inBench.getSearcher("tincanverb");
		
		Data verbdata = (Data)verbsearcher.searchById(verbid);
		if ( verbdata == null)
		{
			verbdata=verbsearcher.createNewData();
			verbdata.setId(verbid);
			verbdata.setName(verbdisplay);
			verbsearcher.saveData(verbdata);
		}
	}
	
	/**
	 * Obtains object (i.e. activity) details from an xapi statement
	 * Note that our OE activities already exist and are known.
	 *   @todo we need to sync these known activities with the lrs status, so we know which ones have been completed, in progress, etc.
	 * In the future, other elearning systems can define their own activities
	 * @param inActivity
	 * @param inData
	 */
	public void getObjectData(Activity inActivity, Data inData)
	{
		String objecttype = inActivity.getObjectType();
		inData.setValue("objecttype", objecttype);
		
		String activitydefinition = null;
		String activitydescription = null;
		if( inActivity != null && inActivity.getDefinition() != null )
		{
			activitydefinition = extractValueInfo( inActivity.getDefinition().getName() );
			activitydescription = extractValueInfo( inActivity.getDefinition().getDescription() );

			Extensions activityextensions = inActivity.getDefinition().getExtensions();
			if (activityextensions != null)
			{
				try {
					handleExtensions(inData, activityextensions);
				} catch (URISyntaxException e) {
					log.info("Invalid URI for Activity Extensions");
				}
			}
		}
		
		
		inData.setValue("activity", inActivity.getId().toString() );
		inData.setValue("activitydefinition", activitydefinition);
		inData.setValue("activitydescription", activitydescription);

	}

	/**
	 * example of context:
	 *	      "context": {
		         "registration": "ec531277-b57b-4c15-8d91-d292c5b2b8f7",
        		 "instructor": { 
        		    "account": {
                		"homePage": "http://www.example.com", 
		                "name": "13936749"
        		     },
        		     "objectType": "Agent" 
        		  },
		          "team": {
		                "name": "Team PB", 
		                "mbox": "mailto:teampb@example.com",
				"objectType": "Group" 
			  },
                          "contextActivities": { 
		            "category": {
		                "id": "http://www.example.com/meetings/categories/teammeeting", 
		                "objectType": "Activity"
		              }
	   	      }
	 * @param inContext
	 * @param inData
	 * @param inBench
	 * @throws URISyntaxException 
	 */
	public void getContextData(Context inContext, Data inData, TestBench inBench) throws URISyntaxException 
	{
		// TODO: Uses extension namespace, so reserve these
		if( inContext != null )
		{
			Extensions extensions = inContext.getExtensions();
			if( extensions != null )
			{
				handleExtensions(inData, extensions);
			}
		
			Agent instructor = inContext.getInstructor();
			if( instructor != null)
			{
				getActorData(inBench, instructor, inData, "instructor ");
			}
			
			ContextActivities contextactivities = inContext.getContextActivities();
			
			if( contextactivities != null)
			{
				//TODO: Need to grab the last one in the list instead, based on specs
				//Also, should handle other types?
				
				List<Activity> parents = contextactivities.getParent();
				if( parents != null )
				{
					List<String> parentids = new ArrayList<String>();
					for (Iterator iterator = parents.iterator(); iterator.hasNext();)
					{
						Activity activity = (Activity) iterator.next();
						parentids.add( activity.getId().toString() );
					}
					inData.setValue("parentids", parentids);
				}
				
				List<Activity> groupings = contextactivities.getGrouping();
				if( groupings != null )
				{
					List<String> groupingids = new ArrayList<String>();
					for (Iterator iterator = groupings.iterator(); iterator.hasNext();)
					{
						Activity activity = (Activity) iterator.next();
						groupingids.add( activity.getId().toString() );
					}
					inData.setValue("groupingids", groupingids);
				}
			}
		}
		
	}

	/**
	 * example:
	 * 		"result": {
	        	 "score": {
		            "scaled": 0.95, 
        			"raw": 95, 
        			"min": 0, 
			        "max": 100
	       		 }, 
		         "success": true, 
	        	 "completion": true, 
		         "response": "We agreed on some example actions.", 
	        	 "duration": "PT1H0M0S",
			 "extensions": {
				 "http://sumerian.com/status/view": { 
		                      "timeInStageSeconds": "0.001",
		                       "attemptsUsed": "10",
		                       "attemptsAllowed": "50"
		                  }
		         }  
      		},
	 * @param inBench
	 * @param statement
	 * @param inData
	 * @throws URISyntaxException 
	 */
	public void getResultsData(TestBench inBench, Statement statement, Data inData) throws URISyntaxException
	{
		Result result = statement.getResult();
		if( result == null )
		{
			return;
		}
		
		Boolean success = result.getSuccess();
		if( success != null)
		{
			inData.setValue("success", success);
		}

		Boolean completion = result.getCompletion();
		if( completion != null)
		{
			inData.setValue("completion", completion);
		}
		
		Period period = result.getDuration();
		if( period != null)
		{
			inData.setValue("period", period.toStandardSeconds().getSeconds() );
		}

		String response = result.getResponse();
		if( response != null)
		{
			inData.setValue("response", response );
		}

		Score score = result.getScore();
		if( score != null)
		{
			inData.setValue("scaled", score.getScaled() );
			inData.setValue("raw", score.getRaw() );
			inData.setValue("min", score.getMin() );
			inData.setValue("max", score.getMax() );
		}

		Extensions extensions = statement.getResult().getExtensions();
		if( extensions != null )
		{
			handleExtensions(inData, extensions);
		}
		
	}

	public void handleExtensions(Data inData, Extensions extensions) throws URISyntaxException 
	{
		JsonNode node = extensions.get("http://taldevex.com/testbench/tincan/extensions/");
		ObjectMapper mapper = new ObjectMapper();
			
		Map<String,Object> result = mapper.convertValue(node, new TypeReference<Map<String, Object>>(){});
		if( result != null )
		{
			for (Iterator iterator2 = result.keySet().iterator(); iterator2.hasNext();)
			{
				String key = (String) iterator2.next();
				//TODO: How do we handle ints/dates?
				String value = (String)result.get(key);
				//Store the last part of the url as the field name
				key = key.substring( key.lastIndexOf("/") +1, key.length() );
				inData.setValue(key, value);
			}
		}
	}

	/**
	 * Retrieves a display value by order of preference: en, en-US, und, (any one)
	 * @param map
	 * @return
	 */
	public String extractValueInfo(LanguageMap map)
	{
		if( map == null)
		{
			return null;
		}
		String value = map.get("en");
		if( value == null)
		{
			value = map.get("en-US");
		}
		if( value == null)
		{
			value = map.get("und");
		}
		if( value == null)
		{
			for (Iterator iterator = map.iterator(); iterator.hasNext();)
			{
				Map.Entry<String,String> entry = (Map.Entry<String, String>) iterator.next();
				value = entry.getValue();
				break;
			}
		}
		return value;
	}







	/**
	 * Retrieve the saved state
	 * @param inUser
	 * @param inActivityId
	 * @param statetype
	 * @return
	 * @throws Exception
	 */
	public JSONObject getState(User inUser, String inActivityId, String statetype) throws Exception
	{
		Activity activity = new Activity();
		activity.setId( inActivityId );
	
		Agent agent = new Agent();
		agent.setMbox("mailto:" + inUser.getEmail() );
		agent.setName(inUser.getName());

		StateLRSResponse stateResponse = getLrs().retrieveState(statetype, activity , agent, null);
		StateDocument statedoc = stateResponse.getContent();
		//TODO: Update the activity id, in case it got updated (should happen when publishing but this app isn't the one synchronously publising, so it doesnt know it got updated)
		if( statedoc == null )
		{
			return null;
		}
		String statedata = new String(statedoc.getContent());
		JSONParser parser = new JSONParser();
		return (JSONObject)parser.parse(statedata);
	}
	
	/**
	 * Reset the state to last backup
	 * @param inStateId the stored id for the state backup
	 * @throws Exception
	 */
	public void restoreState(String inStateId) throws Exception
	{
		Data oldstate = getTestBench().getData("lrsstate", inStateId);
		User user = getTestBench().getUserManager().getUser( oldstate.get("user") );
		
		//TODO: Store the activity as user data??
		log.info("Found oldstate" + oldstate);

		
		Activity activity = new Activity();
		activity.setId( oldstate.get("activityid") );
	
		Agent agent = new Agent();
		agent.setMbox("mailto:" + user.getEmail() );
		agent.setName( user.getName() );

		StateLRSResponse stateResponse = getLrs().retrieveState("suspend_data", activity , agent, null);
		StateDocument statedoc = stateResponse.getContent();
		//TODO: Update the activity id, in case it got updated (should happen when publishing but this app isn't the one synchronously publising, so it doesnt know it got updated)
		if( statedoc == null )
		{
			log.info("No suspend data was found, trying to create a new one");
			statedoc = new StateDocument();
			statedoc.setActivity(activity);
			statedoc.setId("suspend_data");
			statedoc.setAgent(agent);
			statedoc.setContentType("application/json");
		}
		String statedata = oldstate.get("statedata");
		statedoc.setContent(statedata.getBytes());

		getLrs().saveState(statedoc);
		//TODO:=Add a flag that says it was restored so this reset won't happen twice?
		
	}
	
	public void clearState(User inUser, String inActivityId ) throws Exception
	{
		Activity activity = new Activity();
		activity.setId( inActivityId );

		Agent agent = new Agent();
		agent.setMbox("mailto:" + inUser.getEmail());
		agent.setName(inUser.getName() );

		getLrs().clearState( activity, agent, null ) ;
	}


	/**
	 * Creates a JSONObject of the lessons d object (comes from the lrs utility)
	 * @param object
	 * @return
	 * @throws Exception
	 */
	public JSONObject getLessonData(JSONObject object) throws Exception
	{
		//TODO: Move this logic elsewhere? Probably not in testbench?
		JSONParser parser = new JSONParser();

		JSONArray array = (JSONArray)object.get("d");
		ArrayList<Integer> ints = new ArrayList();

		for (Iterator iterator = array.iterator(); iterator.hasNext();)
		{
			Long l = (Long) iterator.next();
			ints.add( Math.toIntExact(l) );
		}
		String json = Lzw.decompress(ints);

		JSONObject progressmap = (JSONObject)parser.parse(json);
		return progressmap;
		
	}
	public int getTotalCompletedLessons(User inUser, String inActivityId) throws Exception
	{
		Activity activity = new Activity();
		activity.setId( inActivityId );
	
		Agent agent = new Agent();
		agent.setMbox("mailto:" + inUser.getEmail() );
		agent.setName(inUser.getName());

		StateLRSResponse stateResponse = getLrs().retrieveState("suspend_data", activity , agent, null);
		StateDocument statedoc = stateResponse.getContent();
		//TODO: Update the activity id, in case it got updated (should happen when publishing but this app isn't the one synchronously publising, so it doesnt know it got updated)
		if( statedoc == null )
		{
			return 0;
		}
		String statedata = new String(statedoc.getContent());
		JSONParser parser = new JSONParser();
		JSONObject obj = (JSONObject)parser.parse(statedata);
		
		
		JSONArray array = (JSONArray)obj.get("d");
		ArrayList<Integer> ints = new ArrayList<Integer>();

		for (Iterator iterator = array.iterator(); iterator.hasNext();)
		{
			Long l = (Long) iterator.next();
			ints.add( Math.toIntExact(l) );
		}
		String json = Lzw.decompress(ints);
		JSONObject progressmap = (JSONObject)parser.parse(json);

		JSONObject progress = (JSONObject)progressmap.get("progress");
		JSONObject lessons = (JSONObject)progress.get("lessons");
		return lessons.keySet().size();
	}
	/**
	 * Bookmarks/resets to plan and lesson 0
	 * @param inUser
	 * @param inActivityId
	 * @param jump  How many lessons ahead we jumpped - sets all lessons up to this one as completed
	 * @throws Exception
	 */
	public void updateBookmark(User inUser, String inActivityId, int jump) throws Exception
	{
		//TODO: don't save full, but instead use etag and if modified etag.length=0, it has been modified.

		JSONObject inode = createInode();
		Activity activity = new Activity();
		activity.setId( inActivityId );
	
		Agent agent = new Agent();
		agent.setMbox("mailto:" + inUser.getEmail() );
		agent.setName(inUser.getName());

		StateLRSResponse stateResponse = getLrs().retrieveState("suspend_data", activity , agent, null);
		StateDocument statedoc = stateResponse.getContent();
		//TODO: Update the activity id, in case it got updated (should happen when publishing but this app isn't the one synchronously publising, so it doesnt know it got updated)

		if( statedoc == null )
		{
			return;
		}
		String statedata = new String(statedoc.getContent());
		JSONParser parser = new JSONParser();
		JSONObject obj = (JSONObject)parser.parse(statedata);
		
		
		JSONArray array = (JSONArray)obj.get("d");
		ArrayList<Integer> ints = new ArrayList<Integer>();

		for (Iterator iterator = array.iterator(); iterator.hasNext();)
		{
			Long l = (Long) iterator.next();
			ints.add( Math.toIntExact(l) );
		}
		String json = Lzw.decompress(ints);
		JSONObject progressmap = (JSONObject)parser.parse(json);

		log.info(json);
		JSONObject progress = (JSONObject)progressmap.get("progress");
		JSONObject lessons = (JSONObject)progress.get("lessons");
		
		//Set some things back to zero.
		ArrayList toremove = new ArrayList();
		for (Iterator iterator = lessons.keySet().iterator(); iterator.hasNext();)
		{
			String key = (String) iterator.next();
			int keyint = new Integer(key);
			if( keyint  >= jump)
			{
				toremove.add(key);
			}
		}
		for (Iterator iterator = toremove.iterator(); iterator.hasNext();)
		{
			String key = (String) iterator.next();
			lessons.remove(key);
		}
		//Now reset the percentage score.
		//I can't just remove the lessons I need to finish for the bookmark
		//I also have to store the inode itself for these bookmarked lessons
		for( int i=0;i<jump;i++)
		{
			JSONObject extra = new JSONObject();
			extra.put("c",1);
			extra.put("p",100);
			extra.put("i",inode);
			
			lessons.put(i, extra);
		}
		String toencode = progressmap.toJSONString();
		List<Integer> encoded = Lzw.compress(toencode);
		obj.put("d", encoded);
		statedoc.setContent(obj.toJSONString().getBytes());
		statedoc.setAgent(agent);
		getLrs().saveState(statedoc);

		//TODO:=Add a flag that says it was restored so this reset won't happen twice?
		
	}
	
	private JSONObject createInode()
	{
		JSONObject object = new JSONObject();
		for (int i = 0; i < 40; i++) {
			JSONObject node = new JSONObject();
			
			node.put("c",1);
			object.put(i, node );
			
			JSONObject sub = new JSONObject();

			node.put("i",sub );
			for( int j=0;j<40;j++) {
				JSONObject lowest = new JSONObject();
				lowest.put("c",1);
				sub.put(j, lowest );
			}
			
        }
		return object;
	}

	
	/**
	 * Retrieves the states based on the xapi knowledge for the course, the user, the courseplan
	 * @return
	 */
	public String getProgress( String userid,  String inGroupId, String inCourseId, String inPlanId) {

		getActivityUri(inGroupId, inCourseId, inPlanId);
		Searcher statesearcher = getTestBench().getSearcher("lrsstate");
		
		Data oldstate = statesearcher.query().exact("testplan", inPlanId).exact("user", userid).sort("dateDown").searchOne();
		log.info("Search found" + oldstate);
		log.info("planid: "+ inPlanId);
		
		if( oldstate != null )
		{
			return oldstate.get("progress");
		}
		return "0";
	}

	public String getActivityUri(String inGroupId, String inCourseId, String inPlanId)
	{
		return "http://classes/" + inGroupId + "/courses/" +  inCourseId + "/" + inPlanId;
	}	
}
