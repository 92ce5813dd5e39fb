/*
 * Runs a list of importers in order, each named by a bean name that is resolved through the module
 * manager only when convert runs.
 */
package org.cytazo.testing.importers;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.cytazo.testbench.TestBench;
import org.openedit.ModuleManager;

public class CompositeImporter implements Importer
{
	protected ModuleManager fieldModuleManager;
	protected List fieldImporters;
	public ModuleManager getModuleManager()
	{
		return fieldModuleManager;
	}

	public void setModuleManager(ModuleManager inModuleManager)
	{
		fieldModuleManager = inModuleManager;
	}
	public List getImporters()
	{
		// Created empty on first use; setImporters replaces the whole list.
		if (fieldImporters == null)
		{
			fieldImporters = new ArrayList();
		}
		return fieldImporters;
	}

	public void setImporters(List inImporters)
	{
		fieldImporters = inImporters;
	}

	@Override
	public void convert(TestBench inTestBench) throws Exception
	{
		for (Iterator iterator = getImporters().iterator(); iterator.hasNext();)
		{
			// Entries must be bean-name strings; if one importer throws, the importers after it do
			// not run.
			String beanname = (String) iterator.next();
			Importer r = (Importer)getModuleManager().getBean(beanname);
			r.convert(inTestBench);
		}
	}

}
