// Stand-in for the host framework's user manager: users and groups in the shared "user" and "group"
// searchers. Passwords are kept as given, so "decrypting" one gives it back.
package org.openedit.users;

import org.openedit.CatalogEnabled;
import org.openedit.data.Searcher;
import org.openedit.data.SearcherManager;
import org.openedit.hittracker.HitTracker;

public class UserManager implements CatalogEnabled
{
	protected String fieldCatalogId;
	protected SearcherManager fieldSearcherManager;
	protected StringEncryption fieldStringEncryption = new StringEncryption();

	public String getCatalogId()
	{
		return fieldCatalogId;
	}

	public void setCatalogId(String inCatalogId)
	{
		fieldCatalogId = inCatalogId;
	}

	public void setSearcherManager(SearcherManager inSearcherManager)
	{
		fieldSearcherManager = inSearcherManager;
	}

	public UserSearcher getUserSearcher()
	{
		return (UserSearcher) fieldSearcherManager.getSearcher(getCatalogId(), "user");
	}

	protected Searcher getGroupSearcher()
	{
		return fieldSearcherManager.getSearcher(getCatalogId(), "group");
	}

	public StringEncryption getStringEncryption()
	{
		return fieldStringEncryption;
	}

	public User getUser(String inId)
	{
		return (User) getUserSearcher().searchById(inId);
	}

	public User getUserByEmail(String inEmail)
	{
		return getUserSearcher().getUserByEmail(inEmail);
	}

	public HitTracker getUsers()
	{
		return getUserSearcher().getAllHits();
	}

	/** Makes and saves a user; a null id gets the next free one. */
	public User createUser(String inId, String inPassword)
	{
		User user = (User) getUserSearcher().createNewData();
		user.setId(inId);
		user.setPassword(inPassword);
		getUserSearcher().saveData(user, null);
		return user;
	}

	public String decryptPassword(User inUser)
	{
		return inUser.getPassword();
	}

	public Group getGroup(String inId)
	{
		return (Group) getGroupSearcher().searchById(inId);
	}

	public Group createGroup(String inId, String inName)
	{
		Group group = new Group();
		group.setId(inId);
		group.setName(inName);
		return group;
	}

	public void saveGroup(Group inGroup)
	{
		getGroupSearcher().saveData(inGroup, null);
	}
}
