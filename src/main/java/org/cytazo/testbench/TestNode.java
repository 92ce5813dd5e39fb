/*
 * Represents one entry of a test, pairing a question with the user's response. get answers
 * computed keys (correctness, answer length, word count, elapsed seconds, question and test
 * details) before falling back to stored BaseData properties. wasUserCorrect and wasSelected
 * compare response ids.
 */
package org.cytazo.testbench;

import java.util.Date;
import java.util.List;

import org.openedit.data.BaseData;
import org.openedit.util.DateStorageUtil;

public class TestNode extends BaseData {

	protected String fieldType;

	protected Question fieldQuestion;

	protected Response fieldResponse;

	protected String fieldId;

	protected List fieldChildren;

	protected Test fieldTest;
	

	/**
	 * Set by callers and not derived in this class.
	 */
	protected int fieldElapsedSeconds;
	protected int fieldTimeSpentOnQuestion;
	public void setTimeSpentOnQuestion(int inSeconds)
	{
		fieldTimeSpentOnQuestion = inSeconds;
	}
	
	public int getTimeSpentOnQuestion()
	{
		return fieldTimeSpentOnQuestion;
	}
	public void setElapsedSeconds(int inSeconds)
	{
		fieldElapsedSeconds = inSeconds;
	}
	public int getElapsedSeconds()
	{
		return fieldElapsedSeconds;
	}
	public Test getTest() {
		return fieldTest;
	}

	public void setTest(Test inTest) {
		fieldTest = inTest;
	}

	public String getId() {
		return fieldId;
	}

	public void setId(String inId) {
		fieldId = inId;
	}

	public List getChildren() {
		return fieldChildren;
	}

	public void setChildren(List inChildren) {
		fieldChildren = inChildren;
	}

	public Question getQuestion() {
		return fieldQuestion;
	}

	public void setQuestion(Question inQuestion) {
		fieldQuestion = inQuestion;
	}

	public Response getResponse() {
		return fieldResponse;
	}

	public void setResponse(Response inResponse) {
		fieldResponse = inResponse;
	}

	public boolean hasResponse() {
		return getResponse() != null;
	}

	/**
	 * Computed keys are checked in order. responseid and responsetext apply only when a response
	 * exists; otherwise they fall through to the stored properties.
	 */
	public String get(String inId) {
		if ("correct".equals(inId)) {
			if (wasUserCorrect()) {
				return "true";
			} else {
				return "false";
			}
		}
		if ("answered".equals(inId)) {
			if (getResponse() != null) {
				return "true";
			} else {
				return "false";
			}
		}
		if ("test".equals(inId) && getTest() != null) {
			return getTest().getId();
		}
		
		if (getResponse() != null) {
			if ("responseid".equals(inId)) {
				return getResponse().get("responseid");
			} else if ("responsetext".equals(inId)) {
				return getResponse().getText();
			}
		}
		// Counts characters in the response text, so "red car" gives 7, and a missing response or
		// text gives "0".
		if ("length".equals(inId)) {
			if (getResponse() != null) {
				
				if (getResponse().getText() != null)
				{
					return Integer.toString(getResponse().getText().length());
				}
	
			} 
			return "0";
		}
		
		if ( "wordcount".equals(inId)) {
			if (getResponse() != null) {
				if (getResponse().getText() != null)
				{
					// Splits on single whitespace characters, so "red car" gives 2, "a  b" gives 3
					// because the empty token between the spaces counts, and "" gives 1.
					return Integer.toString(getResponse().getText().split("\\s").length);
				}
			} 
			return "0";
		}
		
		// Seconds from the test's start to this node's lastupdated property: a start of 10:00:00
		// and an update at 10:01:30 give "90". This key requires a test with a start time. If no
		// date is parsed, the later checks run instead.
		if( "elasped".equals(inId))
		{			
			long starttime = getTest().getStartTime().getTime();
			
			Date responsetime = DateStorageUtil.getStorageUtil().parseFromStorage(get("lastupdated"));
			if (responsetime != null) {
				long elasped = (responsetime.getTime() - starttime) / 1000;
				return String.valueOf(elasped);
			}
		}
		
		
		if (getQuestion() != null) {
			if ("questionid".equals(inId)) {
				return getQuestion().getId();
			} else if ("questiontext".equals(inId)) {
				return getQuestion().getText();
			}
		}
		if ("browsertype".equals(inId) && getTest() != null) {
			return getTest().get("browsertype");

		}
		if ("email".equals(inId) && getTest() != null && getTest().getUser() != null) {
			return  getTest().getUser().getEmail();
		}
		return super.get(inId);
	}

	/**
	 * With no question the answer counts as wrong. With no correct response defined, any answer,
	 * or none, counts as right.
	 */
	public boolean wasUserCorrect() {
		if( getQuestion() == null)
		{
			return false;
		}
		Response correctResponse = getQuestion().getCorrectResponse();

		if (correctResponse == null) {
			return true;
		}
		Response userResponse = getResponse();

		if (userResponse == null) {
			return false;
		}
		 	
		// Compares against the response's responseid when it has one, otherwise against its text.
		if (userResponse.get("responseid") != null) {
			return correctResponse.getId().equals(userResponse.get("responseid"));
		} else {
			return correctResponse.getId().equals(userResponse.getText());
		}

	}

	/**
	 * Requires the question to be set; the id is resolved against that question's responses.
	 */
	public void setResponse(String inId) {
		setResponse(getQuestion().getResponse(inId));
	}

	public boolean wasSelected(Response inResponse) {
		if (inResponse == null) {
			return false;
		}
		if (getResponse() == null) {
			return false;
		}
		
		
		
		String id = inResponse.getId();
		// The node's response may lack an id, so its responseid property is used instead before
		// comparing.
		String id2 = getResponse().getId();
		if( id2 == null)
		{
			 id2 = getResponse().get("responseid");
		}
		
		if (id == null) {
			return false;
		}
		if( id2 == null)
		{
			return false;
		}
		if( id2.equals(id))
		{
			return true;
		}
		return false;
	}
}
