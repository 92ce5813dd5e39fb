/*
 * Holds a page's test nodes in the order they are added; the list is created empty on first
 * access, so it isn't null unless set.
 */
package org.cytazo.testbench;

import java.util.ArrayList;
import java.util.List;

import org.openedit.data.BaseData;

public class TestPage extends BaseData
	{

		protected List fieldNodes;

		public List getNodes()
			{
				if (fieldNodes == null)
					{
						fieldNodes = new ArrayList();
					}
				return fieldNodes;
			}

		public void setNodes(List inNodes)
			{
				fieldNodes = inNodes;
			}

		public void addNode(TestNode inNode)
			{
				getNodes().add(inNode);
			}
	}
