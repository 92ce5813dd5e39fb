/*
 * Tracks one user's attempt at a test: an ordered list of nodes, each pairing a question with the
 * user's response, plus a countdown timer and a submitted flag. recordResponse stores an answer on
 * a node, stamps its elapsed and per-question seconds from the timer, then calls nextQuestion to
 * make the next unanswered node current, wrapping round the list. Completion is worked out on each
 * call, as every node answered or a timed test whose timer has finished, and a timeout also marks
 * the test submitted. Score, progress and category queries recompute from the node list every
 * time, and getValue and the setProperty overloads expose several of them as named properties
 * while keeping the submitted and timed flags in step with stored values. The allowed time must be
 * set before the timer is first used, since it is copied in only once.
 */
package org.cytazo.testbench;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.cytazo.testbench.util.TestTimer;
import org.openedit.data.BaseData;
import org.openedit.hittracker.HitTracker;
import org.openedit.hittracker.ListHitTracker;
import org.openedit.users.User;
import org.openedit.util.DateStorageUtil;

public class Test extends BaseData
{
	private static final Log log = LogFactory.getLog(Test.class);
	
	protected User fieldUser;

	
	
	protected List fieldCategories;
	
	protected Date fieldStartTime;

	protected Date fieldFinishTime;

	protected List fieldNodes;

	/**
	 * Total seconds allowed, copied into the timer once when it is first created, so set it before
	 * any timer call; elapsed figures are this value minus the timer's seconds.
	 */
	protected int fieldTime = Integer.MAX_VALUE;

	
	protected int fieldLastNodeAnsweredTime;

	/**
	 * Node the user is on; filled lazily by getCurrentNode and moved by nextQuestion,
	 * jumpToQuestion and jumpToCategory.
	 */
	private TestNode fieldCurrentNode;

	/**
	 * Last node passed to recordResponse, whatever its position; its elapsed seconds are the
	 * baseline for the next answer's time on question.
	 */
	private TestNode fieldPreviousNode;
	
	private boolean fieldStarted;
	
	private boolean fieldTimed;
	
	/**
	 * Also set by isComplete when a timed test's timer has finished, and by both setProperty
	 * overloads for the submitted key.
	 */
	private boolean fieldSubmitted;
	
	
	protected TestPlan fieldTestPlan;
	
	protected List fieldPages;
	
	protected TestTimer fieldTestTimer;
	
	public Test()
	{
		
	}
	
	
	/**
	 * Requires a test plan; the name is read from it on each call, not stored here.
	 */
	@Override
	public String getName()
	{
		return getTestPlan().getName();
	}
	
	public boolean isSubmitted()
	{
		return fieldSubmitted;
	}

	
	
	public void setSubmitted(boolean inSubmitted)
	{
		fieldSubmitted = inSubmitted;
	}
	
	

	/**
	 * Only flags the timer; isComplete reads that flag back, together with isTimed, to detect a
	 * timeout.
	 */
	public void setComplete(boolean inComplete)
	{
		getTestTimer().setComplete(inComplete);
	}

	public TestTimer getTestTimer()
	{
		// Created once on first use and seeded with getTime(), so a later setTime does not change
		// an existing timer's seconds.
		if( fieldTestTimer == null)
		{
			fieldTestTimer = new TestTimer();
			fieldTestTimer.setPeriod(1000);
			fieldTestTimer.setDelay(0);
			fieldTestTimer.setSeconds(getTime());
			
		}
		return fieldTestTimer;
	}
	public void setTestTimer(TestTimer inTestTimer)
	{
		fieldTestTimer = inTestTimer;
	}


	public void setCurrentNode(TestNode inTestNode)
	{
		fieldCurrentNode = inTestNode;
	}

	public void setStarted(boolean inStarted)
	{
		fieldStarted = inStarted;
	}

	public void setTimed(boolean inTimed)
	{
		fieldTimed = inTimed;
	}


	public int getTime()
	{
		return fieldTime;
	}
	
	public void setTime(int inTime)
	{
		fieldTime = inTime;
	}

	public List getNodes()
	{
		if( fieldNodes == null)
		{
			fieldNodes = new ArrayList();
		}
		return fieldNodes;
	}

	public void setNodes(List inNodes)
	{
		fieldNodes = inNodes;
	}

	public Date getStartTime()
	{
		return fieldStartTime;
	}

	public void setStartTime(Date inStartTime)
	{
		fieldStartTime = inStartTime;
	}

	public Date getFinishTime()
	{
		return fieldFinishTime;
	}

	public void setFinishTime(Date inFinishTime)
	{
		fieldFinishTime = inFinishTime;
	}

	public User getUser()
	{
		return fieldUser;
	}

	public void setUser(User inUser)
	{
		fieldUser = inUser;
	}

	public List getCategories()
	{
		if( fieldCategories == null)
		{
			fieldCategories = new ArrayList();
		}
		return fieldCategories;
	}

	public void setCategories(List inCategories)
	{
		fieldCategories = inCategories;
	}

	public List getNodesForCategory(String inId)
	{
		// Keeps list order, and nodes without a question are skipped rather than failing.
		ArrayList nodes = new ArrayList();
		
		for (Iterator iterator = getNodes().iterator(); iterator.hasNext();)
		{
			TestNode testNode = (TestNode) iterator.next();
			Question question = testNode.getQuestion();
			if( question != null && question.isInCategory(inId))
			{
				nodes.add(testNode);
			}
		}
		
		return nodes;
	}
	public List getNodesByQuestionType(String inId)
	{
		ArrayList nodes = new ArrayList();
		
		for (Iterator iterator = getNodes().iterator(); iterator.hasNext();)
		{
			TestNode testNode = (TestNode) iterator.next();
			Question q = testNode.getQuestion();
			// Matches the question's stored questiontype value exactly; a null id matches nothing,
			// giving an empty list.
			if( q != null && inId != null && inId.equals(q.get("questiontype")))
			{
				nodes.add( testNode);
			}
	
		}
		
		return nodes;
	}
	
	public void addNode(TestNode inTestNode)
	{
		// Id is testId-position-questionId, with the position taken before the add, so it is zero
		// based: the first node of test "t1" for question "q7" gets "t1-0-q7". A node without a
		// question gets only "t1-0".
		inTestNode.setId(getId() + "-" + String.valueOf( getNodes().size() ) + (inTestNode.getQuestion() == null ? "" : "-" + inTestNode.getQuestion().getId()));
		getNodes().add(inTestNode);
		inTestNode.setTest(this);
	}

	public TestNode getCurrentNode()
	{
		// Picks the first unanswered node only while nothing is current; stays null when every
		// node is answered or there are none.
		if( fieldCurrentNode == null &&  getRemainingNodes().size() > 0)
		{
			fieldCurrentNode = (TestNode)getRemainingNodes().get(0);
		}
		
		return fieldCurrentNode;
	}


	public HitTracker getCorrectResponses()
	{
		HitTracker hits = new ListHitTracker();
		for (Iterator iterator = getNodes().iterator(); iterator.hasNext();)
		{
			TestNode testNode = (TestNode) iterator.next();
			if( testNode.wasUserCorrect() )
			{
				hits.add(testNode);
			}
		}
		return hits;
	}

	/**
	 * The hits here are Question objects, not nodes as in getCorrectResponses.
	 */
	public HitTracker getCorrectByCategory(String inCategoryId)
	{
		HitTracker hits = new ListHitTracker();
		for (Iterator iterator = getNodes().iterator(); iterator.hasNext();)
		{
			TestNode testNode = (TestNode) iterator.next();
			Question q = testNode.getQuestion();
			boolean inCategory = q.isInCategory(inCategoryId);
			if( !inCategory)
			{
				continue;
			}
			if( testNode.wasUserCorrect() )
			{
				hits.add(q);
			}
		}
		return hits;
	}

	/**
	 * Collects the nodes' questions rather than the nodes themselves.
	 */
	public HitTracker getIncorrectResponses()
	{
		HitTracker hits = new ListHitTracker();
		for (Iterator iterator = getNodes().iterator(); iterator.hasNext();)
		{
			TestNode testNode = (TestNode) iterator.next();
			Question question = testNode.getQuestion();
			if( !testNode.wasUserCorrect() )
			{
				hits.add(question);
			}
		}
		return hits;
	}
		


	public Response recordResponse( TestNode inNode, String inVal, boolean updatetime, boolean starttimer)
	{
		//we may already be timing, in which case we dont want to pause
		if( starttimer && !isStarted() )
		{
			getTestTimer().start();
		}
		Response response = new Response();
		// A value matching one of the question's response ids is stored as that id plus the
		// response's text; any other value is kept as free text.
		if( inNode.getQuestion().getResponse( inVal ) != null )
		{
			Response valid = inNode.getQuestion().getResponse( inVal );
			response.setProperty("responseid", inVal);
			response.setText( valid.getText() );
		}
		else
		{
			response.setText(inVal);
		}
		// Only stamped when asked; getValue("totaltime") reads this stamp to measure the test's
		// duration.
		if( updatetime ) 
		{
		inNode.setProperty("lastupdated", DateStorageUtil.getStorageUtil().formatForStorage( new Date() ) );
		}
		inNode.setResponse(response);
		
		// Timer-based seconds since the test started, e.g. a time of 600 with 480 left on the
		// timer gives 120.
		int elapsedSeconds = getTotalSeconds();
		int previousElapsedSeconds = 0;
		if( getPreviousNode() != null )
		{
			previousElapsedSeconds = getPreviousNode().getElapsedSeconds();
		}
		inNode.setElapsedSeconds(elapsedSeconds);
		int timeSpentOnQuestion = 0;
		// The first answer owns all elapsed time and later ones get the difference, e.g. a
		// previous node stamped at 40 and now 95 gives 55 seconds on this question.
		if( getPreviousNode() == null)
		{
			timeSpentOnQuestion = elapsedSeconds;
		}
		else
		{
			timeSpentOnQuestion = elapsedSeconds - previousElapsedSeconds;
		}
		inNode.setTimeSpentOnQuestion(timeSpentOnQuestion);
		// Must follow the timing step, so the baseline for the next answer is this node's elapsed
		// seconds.
		setPreviousNode(inNode);
		
		// Advancing here means callers need not move the current node themselves.
		nextQuestion();
		return response;
	}

	public TestNode getNextQuestion()
	{
		// With no current node indexOf gives -1, so next is 0; past the last node it wraps to 0.
		// An empty node list makes get(0) throw.
		int current = getNodes().indexOf(getCurrentNode());
		int next =  current+ 1;
		int size = getNodes().size();
		if( next >= size)
		{
			next = 0;
		}
		return (TestNode)getNodes().get(next);
		
		
		
	}
	public TestNode getPreviousQuestion()
	{
		int current = getNodes().indexOf(getCurrentNode());
		int previous =  current- 1;
		int size = getNodes().size();
		// Wraps from the first node to the last; a missing current node (-1) also lands on the
		// last.
		if( previous < 0)
		{
			previous = size - 1;
		}
		return (TestNode)getNodes().get(previous);
		
	}


	public TestNode getFirstQuestion()
	{
		return (TestNode)getNodes().get(0);
		
	}
	/**
	 * Searches from the current node's own position to the end, then from the start up to it, and
	 * makes the first unanswered node current; e.g. with A to D, current B, B and C answered and D
	 * not, D becomes current. If none is unanswered the current node is left unchanged.
	 */
	public void nextQuestion()
	{
		// When every node is answered getCurrentNode may be null, so returning here keeps a -1
		// index from reaching get().
		if( isComplete() )
		{
			return;
		}
		int current = getNodes().indexOf(getCurrentNode());
		for (int i = current; i < getNodes().size(); i++)
		{
			TestNode testNode = (TestNode) getNodes().get(i);
			if( testNode.getResponse() == null )
			{
				setCurrentNode(testNode);
				return;
			}
		}
		for (int i = 0; i < current; i++)
		{
			TestNode testNode = (TestNode) getNodes().get(i);
			if( testNode.getResponse() == null )
			{
				setCurrentNode(testNode);
				return;
			}
			
		}
	}


	public boolean isComplete()
	{
		if( isSubmitted() )
		{
			return true;
		}
		// A timeout only counts for timed tests, and it sticks: submitted is set so later calls
		// return true from the first check.
		boolean timeout = getTestTimer().isComplete() && isTimed();
		if( timeout )
		{
			setSubmitted(true);
		}
		// E.g. 10 nodes with 10 answered is complete even untimed; with 9 answered it needs a
		// timeout.
		boolean complete = getCompletedQuestions().size() == getNodes().size() || timeout;
		return complete;
	}


	public void jumpToQuestion( int index)
	{
		// Index is zero based into the node list; an out-of-range index throws.
		setCurrentNode((TestNode)getNodes().get(index));
	}

	public TestNode getNode(String inId)
	{
		if( inId == null)
		{
			return null;
		}
		for (Iterator iterator = getNodes().iterator(); iterator.hasNext();)
		{
			TestNode testNode = (TestNode) iterator.next();
			// Relies on every node having an id, which addNode assigns.
			if( testNode.getId().equals(inId) )
			{
				return testNode;
			}
		}			
		return null;
	}

	/**
	 * Use with caution
	 */
	public TestNode getNodeForQuestion(String inQuestionId)
	{
		if( inQuestionId == null)
		{
			return null;
		}
		for (Iterator iterator = getNodes().iterator(); iterator.hasNext();)
		{
			TestNode testNode = (TestNode) iterator.next();
			// Returns the first node only, so a question used by several nodes yields its earliest
			// one.
			if( testNode.getQuestion() != null && testNode.getQuestion().getId().equals(inQuestionId) )
			{
				return testNode;
			}
		}			
		return null;
	}

	
	public Question getQuestionNumber(String inNumber)
	{
		// Zero-based list position given as text; a non-numeric value throws NumberFormatException
		// and an out-of-range one IndexOutOfBoundsException.
		int number = Integer.valueOf(inNumber);
		TestNode testNode = (TestNode)getNodes().get(number);
		return testNode.getQuestion();
	}
	public TestNode getNodeNumber(String inNumber)
	{
		int number = Integer.valueOf(inNumber);
		TestNode testNode = (TestNode)getNodes().get(number);
		return testNode;
	}
	
	/**
	 * Unanswered means no response at all; order follows the node list, which getCurrentNode
	 * relies on to pick the first.
	 */
	public HitTracker getRemainingNodes()
	{
		HitTracker hits = new ListHitTracker();
		for (Iterator iterator = getNodes().iterator(); iterator.hasNext();)
		{
			TestNode testNode = (TestNode) iterator.next();
			Question question = testNode.getQuestion();
			Response response = testNode.getResponse();
			if( response == null )
			{
				hits.add(testNode);
			}
		}
		return hits;
	}
	

	public HitTracker getRemainingByCategory(String inCategoryId)
	{
		HitTracker hits = new ListHitTracker();
		for (Iterator iterator = getNodes().iterator(); iterator.hasNext();)
		{
			TestNode testNode = (TestNode) iterator.next();
			Question question = testNode.getQuestion();
			Response response = testNode.getResponse();
			if( response == null && question.isInCategory(inCategoryId) )
			{
				hits.add(testNode);
			}
		}
		return hits;
	}

	public HitTracker getCompletedByCategory(String inCategoryId)
	{
		HitTracker hits = new ListHitTracker();
		for (Iterator iterator = getNodes().iterator(); iterator.hasNext();)
		{
			TestNode testNode = (TestNode) iterator.next();
			Question question = testNode.getQuestion();
			Response response = testNode.getResponse();
			if( response != null && question.isInCategory(inCategoryId) )
			{
				hits.add(testNode);
			}
		}
		return hits;
	}


	/**
	 * Answered nodes, counted against the node total by isComplete and getPercentageComplete.
	 */
	public HitTracker getCompletedQuestions()
	{
		HitTracker hits = new ListHitTracker();
		for (Iterator iterator = getNodes().iterator(); iterator.hasNext();)
		{
			TestNode testNode = (TestNode) iterator.next();
			Response response = testNode.getResponse();
			if( response != null )
			{
				hits.add(testNode);
			}
		}
		return hits;
	}
	
	public boolean isTimed()
	{
		return fieldTimed;
	}
	
	public boolean isStarted()
	{
		//also true if complete
		return getTestTimer().isRunning() || getTestTimer().isComplete();
	}
	public boolean wasUserCorrect(TestNode inQuestion)
	{
		if (inQuestion != null)
		{
			return inQuestion.wasUserCorrect();
		}
		
		return false;
	}

	
	/**
	 * Whole minutes left on the timer, e.g. 125 seconds gives 2, while getRemainingSeconds gives
	 * the leftover 5.
	 */
	public int getRemainingMinutes()
	{
		int minutes = getTestTimer().getSeconds() / 60;
		return minutes;
	}
	public int getRemainingSeconds()
	{
		int seconds = getTestTimer().getSeconds() % 60;

		return seconds;
	}


	/**
	 * Empty for untimed tests; otherwise e.g. 125 seconds shows 2:05, 45 shows 45 seconds and 7
	 * shows 07 seconds.
	 */
	public String getRemainingTimeAsString()
	{
		StringBuilder buf = new StringBuilder();
		
		if(isTimed())
		{
			if (getTestTimer().getSeconds() == 0)
			{
				buf.append("0 second");
			}
			else if (getRemainingMinutes() == 0)
			{
				buf.append(pad(String.valueOf( getRemainingSeconds()), "0", 2)).append(
						" seconds");
			}
			else
			{
				buf.append(getRemainingMinutes()).append(":").append(
						pad(String.valueOf( getRemainingSeconds()), "0", 2))
										.append("");
			}
		}
		return buf.toString();
	}


	public int getElapsedMinutes()
	{
		int minutes = (getTime() - getTestTimer().getSeconds()) / 60;
		return minutes;
	}
	
	public int getElapsedSeconds()
	{
		int seconds = (getTime() - getTestTimer().getSeconds()) % 60;

		return seconds;
	}
	/**
	 * Elapsed seconds as the allowed time minus the timer's seconds; the elapsed minute and second
	 * getters split this same figure.
	 */
	public int getTotalSeconds()
	{
		int seconds = getTime() - getTestTimer().getSeconds();
		return seconds;
	}
	
	/**
	 * Like the remaining-time text but shown for untimed tests too, e.g. 125 elapsed seconds gives
	 * 2:05 with a trailing space.
	 */
	public String getElapsedTimeAsString()
	{
		StringBuilder buf = new StringBuilder();
		
		if (getTotalSeconds() == 0)
		{
			buf.append("0 second");
		}
		else if (getElapsedMinutes() == 0)
		{
			buf.append(pad(String.valueOf( getElapsedSeconds()), "0", 2)).append(
					" ");
		}
		else
		{
			buf.append(getElapsedMinutes()).append(":").append(
					pad(String.valueOf( getElapsedSeconds()), "0", 2))
									.append(" ");
		}
		return buf.toString();
	}

	
	/**
	 * Prepends the pad text once, not repeatedly, so 7 with 0 and 2 gives 07, and values already
	 * long enough pass unchanged.
	 */
	protected String pad(String val, String pad, int len)
	{
		if (val.length() < len)
		{
			return pad + val;
		}
		return val;
	}

	
	public void start()
	{
		getTestTimer().start();
	}
	
	public void stop()
	{
		getTestTimer().stop();
	}
	public boolean isPaused()
	{
		return !getTestTimer().isRunning() && !getTestTimer().isComplete();
	}

	public void pause()
	{
		getTestTimer().pause();
	}
	
	public void resume()
	{
		getTestTimer().resume();
	}

	
	public void updateStatus()
	{
		// Only timed tests advance the timer here.
		if( isTimed() )
		{
			getTestTimer().update();
		}
	}

	/**
	 * Jumps to the first node in the category; if it is already answered, nextQuestion looks
	 * onward for any unanswered node, which may lie outside the category. No match leaves the
	 * current node as it was.
	 */
	public void jumpToCategory(String inCategory)
	{
		for (Iterator iterator = getNodes().iterator(); iterator.hasNext();)
		{
			TestNode testNode = (TestNode) iterator.next();
			Question question = testNode.getQuestion();
			if( question != null && question.isInCategory(inCategory))
			{
				setCurrentNode(testNode);
				if( testNode.getResponse() != null)
				{
					nextQuestion();
				}
				return;
			}
		}
	}

	public void addCategory(Category inCategory)
	{
		getCategories().add(inCategory);
	}

	/**
	 * Fraction from 0 to 1, not a percentage: 3 correct of 4 nodes gives 0.75, and unanswered
	 * nodes still count in the total.
	 */
	public double getPercentageScore()
	{
		int total = getNodes().size();
		if( total > 0 )
		{
			int correct = getCorrectResponses().size();
			double percentage = (double)correct / (double)total;
			return percentage;
		}
		return 0;
	}
	
	public String getPercentageScoreString()
	{
		double percentage = getPercentageScore();
		return roundedpercentage(percentage, 2);
	}

	public String getCategoryPercentageString(String inCategory)
	{
		double percentage =getCategoryPercentage(inCategory);
		return roundedpercentage(percentage, 2);
	}
	
	public boolean isCategoryComplete(Category inCategory)
	{
		// A category with no nodes counts as complete.
		List<?> questions = getNodesForCategory(inCategory.getId());  
		if( questions == null || questions.isEmpty() )
		{
			return true;
		}
		for (Iterator iterator = questions.iterator(); iterator.hasNext();)
		{
			TestNode q = (TestNode) iterator.next();
			if( q.getResponse() == null)
			{
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Unlike getPercentageScore there is no zero guard, so a category with no nodes gives 0.0/0.0,
	 * which is NaN; roundedpercentage turns that into "0".
	 */
	public double getCategoryPercentage(String inCategory)
	{
		List questions = getNodesForCategory(inCategory);
		List correct = new ArrayList();
		for (Iterator iterator = questions.iterator(); iterator.hasNext();)
		{
			TestNode q = (TestNode) iterator.next();
			if( wasUserCorrect( q ) )
			{
				correct.add(q);
			}
		}
		double corrects = correct.size();
		double total = questions.size();
		double score = corrects / total;
		return score;
		
		
		
	}
	private double round(double d, int decimalPlace)
	{
		BigDecimal bd = new BigDecimal(Double.toString(d));
		bd = bd.setScale(decimalPlace, BigDecimal.ROUND_HALF_UP);
		return bd.doubleValue();
	}

	/**
	 * Scales a fraction to a percentage with half-up rounding, e.g. 2/3 becomes 66.67 for two
	 * places; NaN yields the plain text 0.
	 */
	private String roundedpercentage(double d, int decimalPlace)
	{
		Double doublef = new Double(d);
		if( doublef.isNaN())
		{
			return "0";
		}
		d = d * 100;
		BigDecimal bd = new BigDecimal(Double.toString(d));
		bd = bd.setScale(decimalPlace, BigDecimal.ROUND_HALF_UP);
		return bd.toString();
	}

	public Question getCurrentQuestion()
	{
		TestNode currentNode = getCurrentNode();
		if( currentNode != null )
		{
			return currentNode.getQuestion();
		}
		return null;
	}

	public Category getCurrentCategory()
	{
		Question question = getCurrentQuestion();
		if( question == null)
		{
			return null;
		}
		List<?> qcats = question.getCategories();
		List<?> tcats = getCategories();
		// The test's category order decides which category wins when the question is in several.
		for (Iterator iterator = tcats.iterator(); iterator.hasNext();)
		{
			Category cat = (Category) iterator.next();
			if( qcats.contains(cat) )
			{
				return cat;
			}
		}
		return null;
	}

	
	/**
	 * Clears all responses and marks the test as not complete and not submitted.
	 */
	public void restart()
	{
		for (Iterator iterator = getNodes().iterator(); iterator.hasNext();)
		{
			TestNode node = (TestNode) iterator.next();
			node.setResponse((Response)null);
		}
		// Only the timer's complete flag is reset; its seconds, the current node and the previous
		// node are kept as they were.
		setComplete(false);
		setSubmitted(false);
	}


	public TestPlan getTestPlan()
	{
		return fieldTestPlan;
	}


	public void setTestPlan(TestPlan inTestPlan)
	{
		fieldTestPlan = inTestPlan;
	}
	@Override
	public Object getValue(String inId)
	{
		// Computed keys are answered here; any other key, and email or totaltime when they can't
		// be computed, fall through to the stored values.
		if( "starttime".equals(inId))
		{
			return getStartTime();
		}
		if( "user".equals(inId))
		{
			if( getUser() == null)
			{
				return getProperties().get("user");
			}
			return getUser().getId();
		}
		if( "finishtime".equals(inId))
		{
			return getFinishTime();
		}
		if( "attempted".equals(inId))
		{
			int total = getNodes().size();
			// E.g. 10 nodes with 3 unanswered gives 7.
			int attempted = total - getRemainingNodes().size();
			return attempted;
		}
		if( "total".equals(inId))
		{
			int total = getNodes().size();
			return total;
		}
		if( "email".equals(inId) )
		{
			if( getUser() != null)
			{
				return getUser().getEmail();
			}
		}
		if( "percentage".equals(inId) )
		{

			return getPercentageScore();
		}
		if( "percentagecomplete".equals(inId) )
		{

			return getPercentageComplete();
		}
		if( "submitted".equals(inId) )
		{

			return isSubmitted();
		}
		if( "totaltime".equals(inId) )
		{
			if( getStartTime() == null)
			{
				return "0";
			}
			//how long has it been since starttime?
			TestNode lastwithtime = null;
			// Walks only the leading run of answered nodes and stops at the first gap, so the last
			// node of that run marks the end time.
			for (Iterator iterator = getNodes().iterator(); iterator.hasNext();)
			{
				TestNode node = (TestNode) iterator.next();
				if( node.getResponse() == null)
				{
					break;
				}
				lastwithtime = node;
			}
			if( lastwithtime != null)
			{
				long starttime = getStartTime().getTime();
				Date responsetime = DateStorageUtil.getStorageUtil().parseFromStorage( lastwithtime.get("lastupdated"));
				if( responsetime != null)
				{
					// Milliseconds between the start and that node's lastupdated stamp, cut to
					// whole seconds, e.g. 750000 ms gives 750.
					long elasped = (responsetime.getTime() - starttime)/1000;
					
					
					return elasped;
				}
			}
		}
	
		return super.getValue(inId);
	}
	/**
	 * Answered share as a fraction, e.g. 4 of 10 gives 0.4; an empty test gives 0.
	 */
	public double getPercentageComplete()
	{
		int total = getNodes().size();
		if( total > 0 )
		{
			int completed = getCompletedQuestions().size();
			double percentage = (double)completed / (double)total;
			return percentage;
		}
		return 0;
	}


	@Override
	public void setProperty(String inId, String inValue)
	{
		// Boolean.parseBoolean treats only true, in any letter case, as true, so any other text
		// clears the flag; the value is still stored through the superclass afterwards.
		if( "submitted".equals(inId) )
		{
			if( Boolean.parseBoolean(inValue))
			{
				setSubmitted(true);
			}
			else
			{
				setSubmitted(false);
			}
		}
		if( "timed".equals(inId) )
		{
			if( Boolean.parseBoolean(inValue))
			{
				setTimed(true);
			}
			else
			{
				setTimed(false);
			}
		}
		super.setProperty(inId, inValue);
	}


	public void setProperty(String inId, Object inValue)
	{
		if( "submitted".equals(inId) )
		{
			// Non-string values are turned into text first, so Boolean.TRUE and "true" act the
			// same and null clears the flag.
			String parsed = inValue == null ? null : String.valueOf(inValue);
			if( Boolean.parseBoolean(parsed))
			{
				setSubmitted(true);
			}
			else
			{
				setSubmitted(false);
			}
		}
		if( "timed".equals(inId) )
		{
			String parsed = inValue == null ? null : String.valueOf(inValue);
			if( Boolean.parseBoolean(parsed))
			{
				setTimed(true);
			}
			else
			{
				setTimed(false);
			}
		}
		// Stored through setValue with the original object, not its text form.
		super.setValue(inId, inValue);
	}


	public boolean containsCategory(String inCategoryid)
	{
		for (Iterator iterator = getCategories().iterator(); iterator.hasNext();)
		{
			Category cat = (Category) iterator.next();
			// Compares by id, so a different Category object with the same id still matches.
			if(cat.getId().equals(inCategoryid)){
				return true;
			}
		}
		return false;
	}
	@Override
	protected void finalize() throws Throwable {
		getTestTimer().setTimer(null);
		setTestTimer(null);
	}
	public TestNode getPreviousNode()
	{
		return fieldPreviousNode;
	}
	public void setPreviousNode(TestNode inPreviousNode)
	{
		fieldPreviousNode = inPreviousNode;
	}
	/**
	 * Accepts the stored pass mark either as a Double or as text parsed with Double.valueOf;
	 * anything else, including no value, gives null.
	 */
	public Double getPassMark()
	{
		Object value = getValue("passmark");
		if(value instanceof Double){
			return (Double)value;
		}
		else if(value instanceof String){
			return Double.valueOf( (String)value);
		}
		return null;
	}
	public void setPassMark(Double inPassMark)
	{
		setValue("passmark", inPassMark);
	}

	public boolean isTestPassed(){
		if(getPassMark() == null){
			return true;
		}
		// Compared with the 0 to 1 score fraction, and equal counts as passing, so 0.75 against
		// 0.75 passes; no pass mark means a pass.
		return getPercentageScore() - getPassMark() >= 0;
	}


	public TestNode getNodeForEntry(String inEntryid)
	{
		if( inEntryid == null)
		{
			return null;
		}
		for (Iterator iterator = getNodes().iterator(); iterator.hasNext();)
		{
			TestNode testNode = (TestNode) iterator.next();
			// Matches on each node's planentry value; the first match wins.
			if( inEntryid.equals( testNode.getValue("planentry") ) )
			{
				return testNode;
			}
		}			
		return null;
	}
	
}
