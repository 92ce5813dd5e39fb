package org.cytazo.testbench.learninggroup;

import org.cytazo.testbench.Course;

/**
 * One course slot of a learning group, in the group's order.
 */
public class CourseEntry
{
	protected Course fieldCourse;

	public CourseEntry(Course inCourse)
	{
		fieldCourse = inCourse;
	}

	public Course getCourse()
	{
		return fieldCourse;
	}
}
