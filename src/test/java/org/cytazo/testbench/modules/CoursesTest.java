/*
 * Checks course loading, menus, date and availability checks, access rules and class-linked course
 * access against course folders written into a temporary site. Each course.xml and menu.xml is
 * written before the site starts, so the course searcher can load them. Alice is acting until
 * "user bob" switches, and the access checks depend on which of them that is.
 */
package org.cytazo.testbench.modules;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.util.List;

import org.cytazo.testbench.Course;
import org.entermediadb.links.Link;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.openedit.data.Searcher;
import org.openedit.runner.Runner;
import org.openedit.runner.Scripts;

class CoursesTest
{
	@Test
	void loadsChecksAndTracksCourses(@TempDir File inRoot) throws Exception
	{
		// The open course starts in the past, ends far ahead, and is restricted to the staff
		// group.
		Scripts.write(inRoot, "testbench/courses/open/configuration/course.xml", "<course id=\"open\" available=\"true\" startdate=\"2020-01-01T00:00:00\" "
				+ "enddate=\"2099-01-01T00:00:00\"><property id=\"name\">Open</property><group id=\"staff\"/></course>");
		// The intro link nests the goals link, so the menu tree has two levels.
		Scripts.write(inRoot, "testbench/courses/open/configuration/menu.xml", "<menu><link id=\"intro\" text=\"Introduction\" url=\"intro.html\">"
				+ "<link id=\"goals\" text=\"Goals\" url=\"goals.html\"/></link><link id=\"quiz\" text=\"Quiz\" url=\"quiz.html\"/></menu>");
		// The later course is unavailable and starts far in the future, so both its checks fail.
		Scripts.write(inRoot, "testbench/courses/later/configuration/course.xml", "<course id=\"later\" available=\"false\" startdate=\"2090-01-01T00:00:00\"/>");
		// Bob joins the staff group, and alice, declared last, acts from here on.
		Runner runner = Scripts.start(inRoot, "property testbenchid=testbench", "property applicationid=testbench", "user bob staff", "user alice",
				"CourseModule.checkCourseFolder courseid=c1", "data course id=c1 name=Intro", "data moduleassets course=open name=Slides");
		Course open = (Course) runner.step("CourseModule.loadModule courseid=open");
		List<Link> menu = open.getMenu().getRootLink().getChildren();
		assertEquals("Introduction", menu.get(0).getText());
		assertEquals("goals.html", menu.get(0).getChildren().get(0).getUrl());
		assertEquals("quiz", menu.get(1).getId());
		assertEquals(1, ((List) runner.step("CourseModule.loadCourseAssets courseid=open")).size());
		assertEquals(true, runner.step("CourseModule.checkCourseDates courseid=open"));
		assertEquals(false, runner.step("CourseModule.checkCourseDates courseid=later"));
		assertEquals(false, runner.step("CourseModule.checkAvailability courseid=later"));
		Searcher courses = runner.getSearcherManager().getSearcher("testbench", "course");
		// Deletes the later course, so loadAvailableCourses finds only the open one.
		courses.delete((Course) courses.searchById("later"), null);
		assertNull(courses.searchById("later"));
		assertEquals(1, ((List) runner.step("CourseModule.loadAvailableCourses")).size());
		// A course with no folder gets a new folder with a _site.xconf, and the user is redirected
		// to the application index.
		runner.step("CourseModule.checkCourseFolder courseid=new");
		assertEquals("/testbench/index.html", runner.getLastRequest().getRedirectPath());
		assertTrue(new File(inRoot, "testbench/courses/new/_site.xconf").exists());
		// Alice is not in staff and is refused. Bob is in staff and is let in.
		assertEquals(false, runner.step("CourseModule.checkCourseAccess courseid=open"));
		assertEquals(true, Scripts.play(runner, "user bob", "CourseModule.checkCourseAccess courseid=open"));

		// The activity list is split on the encoded newline, so c1 gets two test plans.
		runner.step("CourseModule.createActivities courseid=c1 activitylist=Reading%0AQuiz");
		assertEquals(2, ((Course) runner.step("CourseModule.loadModule courseid=c1")).getTestPlans().size());
		Scripts.play(runner, "data learningGroup id=g1 name=Morning", "data classmodules learninggroup=g1 course=c1 order=1", "user alice",
				"LearningGroupModule.addUserToClass classid=g1 userid=alice", "CourseModule.trackOpenModule courseid=c1 classid=g1");
		// Class g1 includes course c1 through a classmodules row, so alice, a member, can reach c1
		// but not the open course.
		assertEquals(true, runner.step("LearningGroupModule.checkCourseAccess courseid=c1"));
		assertEquals(false, runner.step("LearningGroupModule.checkCourseAccess courseid=open"));
		assertEquals("c1", ((org.cytazo.testbench.learninggroup.LearningGroup) runner.step("LearningGroupModule.loadCourse classid=g1")).getCourses().get(0).getCourse().getId());
	}
}
