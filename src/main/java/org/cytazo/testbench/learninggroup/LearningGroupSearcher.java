package org.cytazo.testbench.learninggroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.cytazo.testbench.Course;
import org.cytazo.testbench.TestBench;
import org.cytazo.testbench.course.CourseSearcher;
import org.openedit.Data;
import org.openedit.cache.CacheManager;
import org.openedit.data.BaseSearcher;
import org.openedit.data.Searcher;
import org.openedit.page.Page;
import org.openedit.page.PageProperty;
import org.openedit.page.PageSettings;
import org.openedit.users.User;

/**
 * Searcher of the "learningGroup" records. Loaded groups carry their courses, in the "order" of the
 * "classmodules" records of the group and of its class template, and are cached in the cache named
 * catalogId + "learningGroup" until clear() or a save of that group.
 */
public class LearningGroupSearcher extends BaseSearcher
{
	protected CacheManager fieldCacheManager;

	public CacheManager getCacheManager()
	{
		return fieldCacheManager;
	}

	public void setCacheManager(CacheManager inCacheManager)
	{
		fieldCacheManager = inCacheManager;
	}

	protected TestBench getTestBench()
	{
		return (TestBench) getModuleManager().getBean(getCatalogId(), "testBench");
	}

	@Override
	public Data createNewData()
	{
		return new LearningGroup();
	}

	/**
	 * Null for a null or unknown id. Courses that no longer load are left out.
	 */
	public LearningGroup loadLearningGroup(String inId)
	{
		if (inId == null)
		{
			return null;
		}
		LearningGroup group = (LearningGroup) getCacheManager().get(getCatalogId() + "learningGroup", inId);
		if (group != null)
		{
			return group;
		}
		group = (LearningGroup) searchById(inId);
		if (group == null)
		{
			return null;
		}
		Searcher modules = getSearcherManager().getSearcher(getCatalogId(), "classmodules");
		List<Data> hits = new ArrayList<Data>(modules.query().exact("learninggroup", inId).search());
		if (group.get("classtemplate") != null)
		{
			hits.addAll(modules.query().exact("classtemplate", group.get("classtemplate")).search());
		}
		sort(hits, Collections.singletonList("order"));
		CourseSearcher courses = (CourseSearcher) getSearcherManager().getSearcher(getCatalogId(), "course");
		group.getCourses().clear();
		for (Data hit : hits)
		{
			Course course = courses.loadCourse(hit.get("course"));
			if (course != null && !group.containsCourse(course))
			{
				group.getCourses().add(new CourseEntry(course));
			}
		}
		getCacheManager().put(getCatalogId() + "learningGroup", inId, group);
		return group;
	}

	@Override
	public void saveData(Data inData, User inUser)
	{
		super.saveData(inData, inUser);
		getCacheManager().remove(getCatalogId() + "learningGroup", inData.getId());
	}

	public void clear()
	{
		getCacheManager().clear(getCatalogId() + "learningGroup");
	}

	/**
	 * Makes the class folder /<applicationid>/classes/<id>/ with the page properties
	 * fallbackdirectory (/${applicationid}/class) and classid. Without force this only runs for a
	 * new folder; force rewrites the properties.
	 */
	public void addLearningGroup(LearningGroup inGroup, boolean inForce)
	{
		Page classfolder = getPageManager().getPage("/" + getTestBench().getApplicationId() + "/classes/" + inGroup.getId() + "/");
		if (!classfolder.exists() || inForce)
		{
			if (!classfolder.exists())
			{
				getPageManager().putPage(classfolder);
			}
			PageSettings settings = classfolder.getPageSettings();
			if (!settings.exists() || inForce)
			{
				PageProperty property = new PageProperty("fallbackdirectory");
				property.setValue("/${applicationid}/class");
				PageProperty id = new PageProperty("classid");
				id.setValue(inGroup.getId());
				settings.putProperty(property);
				settings.putProperty(id);
				getPageManager().getPageSettingsManager().saveSetting(settings);
			}
		}
	}
}
