// Stand-in for the host framework's admin module: only its list of automatic sign-in providers, the
// one that logs a user in by key.
package org.entermediadb.asset.modules;

import java.util.ArrayList;
import java.util.List;

import org.entermediadb.authenticate.AutoLoginProvider;
import org.entermediadb.authenticate.KeyLoginProvider;
import org.openedit.ModuleManager;

public class AdminModule
{
	protected ModuleManager fieldModuleManager;

	public void setModuleManager(ModuleManager inModuleManager)
	{
		fieldModuleManager = inModuleManager;
	}

	public List<AutoLoginProvider> getAutoLoginProviders()
	{
		List<AutoLoginProvider> providers = new ArrayList<AutoLoginProvider>();
		providers.add(new KeyLoginProvider(fieldModuleManager));
		return providers;
	}
}
