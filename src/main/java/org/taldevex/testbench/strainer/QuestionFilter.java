/*
 * Gates a page request on how the user answered one question. passes takes the current node and
 * test from the request's page values and reads the question id and required answer from the
 * injected Configuration. It then compares that answer with the stored responseid of the
 * question's node. setConfiguration must be called before passes, because every call reads the
 * configuration.
 */
package org.taldevex.testbench.strainer;

import org.cytazo.testbench.Test;
import org.cytazo.testbench.TestNode;
import org.openedit.WebPageRequest;
import org.openedit.config.Configuration;
import org.openedit.util.strainer.BaseFilter;
import org.openedit.util.strainer.FilterException;

public class QuestionFilter extends BaseFilter {

	protected String fieldPropertyName;
	protected Configuration fieldConfiguration;

	public QuestionFilter() {
		super();
	}

	/**
	 * The property name and value are stored, but passes reads neither; it uses the
	 * configuration's id and value attributes instead.
	 */
	public QuestionFilter(final String inPropertyName, final String inValue) {
		setPropertyName(inPropertyName);
		setValue(inValue);

	}

	/**
	 * A missing node, id, value, question node or response yields false. Only an exact,
	 * case-sensitive match passes: with value "b", only a responseid of "b" returns true.
	 */
	public boolean passes(final Object inObj) throws FilterException, ClassCastException {
		WebPageRequest req = (WebPageRequest) inObj;
		TestNode data = (TestNode) req.getPageValue("node");
		Test test = (Test) req.getPageValue("test");
		if (data == null) {
			
			return false;
		}	
		String question = getConfiguration().getAttribute("id");
		String requiredvalue = getConfiguration().getAttribute("value");

		if (question == null || requiredvalue == null)
		{
			return false;
		}
		TestNode remotenode = test.getNodeForQuestion(question);
		if (remotenode == null)
		{
			return false;
		}
		
		if (remotenode.getResponse() == null)
		{
			return false;
		}
		String id = remotenode.getResponse().get("responseid");
		if (requiredvalue.equals(id))
		{
			return true;
		}
		
		return false;
		
	}

	@Override
	public String toString() {
		return "Question: " + get("questionid") + "=" + get("value");
	}

	
	public String getPropertyName() {
		return fieldPropertyName;
	}

	public Configuration getConfiguration()
	{
		return  fieldConfiguration;
	}

	public void setConfiguration(Configuration inConfiguration)
	{
		fieldConfiguration = inConfiguration;
	}

	public void setPropertyName(String inPropertyName) {
		fieldPropertyName = inPropertyName;
	}
}
