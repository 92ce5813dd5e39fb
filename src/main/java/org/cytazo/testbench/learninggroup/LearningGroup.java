package org.cytazo.testbench.learninggroup;

import java.util.ArrayList;
import java.util.List;

import org.cytazo.testbench.Course;
import org.openedit.data.BaseData;

/**
 * A class (learning group): a record of the "learningGroup" searcher with its courses in order,
 * filled in by LearningGroupSearcher.loadLearningGroup.
 */
public class LearningGroup extends BaseData
{
	protected List<CourseEntry> fieldCourses;

	/**
	 * The most students the class takes, from the "cap" value (0 when unset).
	 */
	public int getCap()
	{
		return getInt("cap");
	}

	/**
	 * When true, a course can only be launched after the course before it was passed.
	 */
	public boolean useLaunchRules()
	{
		return getBoolean("uselaunchrules");
	}

	public List<CourseEntry> getCourses()
	{
		if (fieldCourses == null)
		{
			fieldCourses = new ArrayList<CourseEntry>();
		}
		return fieldCourses;
	}

	/**
	 * True when one of the class's courses has the id of the given course; false for null.
	 */
	public boolean containsCourse(Course inCourse)
	{
		if (inCourse == null)
		{
			return false;
		}
		for (CourseEntry entry : getCourses())
		{
			if (entry.getCourse().getId().equals(inCourse.getId()))
			{
				return true;
			}
		}
		return false;
	}
}
