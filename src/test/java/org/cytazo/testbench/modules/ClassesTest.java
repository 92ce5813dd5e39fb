/*
 * Checks the learning-group actions: registration and access checks, rosters, attendance sessions,
 * bulk class setup, mail to students, certificates and instructor review. The start helper seeds
 * three users and class g1, then plays the test's own lines on the same Runner. Later steps read
 * the state that earlier ones left. The last "user" line played decides who is acting, and several
 * checks, such as access and instructor status, turn on that.
 */
package org.cytazo.testbench.modules;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Date;
import java.util.List;

import org.cytazo.testbench.learninggroup.LearningGroup;
import org.dom4j.Element;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.openedit.Data;
import org.openedit.runner.Runner;
import org.openedit.runner.Scripts;

class ClassesTest
{
	/**
	 * Carol is the last user seeded, so she is acting until one of the given lines switches user.
	 * The extra lines run after the shared seed, so they can refer to g1 and to all three users.
	 */
	static Runner start(File inRoot, String... inLines) throws Exception
	{
		Runner runner = Scripts.start(inRoot, "property testbenchid=testbench", "property applicationid=testbench", "user alice", "user bob", "user carol",
				"data learningGroup id=g1 name=Morning+class");
		Scripts.play(runner, inLines);
		return runner;
	}

	/**
	 * Reads one record of the given type and id from the testbench catalog.
	 */
	static Data data(Runner inRunner, String inType, String inId)
	{
		return inRunner.getSearcherManager().getData("testbench", inType, inId);
	}

	@Test
	void registersChecksAndLaunches(@TempDir File inRoot) throws Exception
	{
		// Writes a page for the webinar group type, which g3 uses as its deliverytype.
		Scripts.write(inRoot, "testbench/grouptypes/webinar/index.html", "webinar");
		// The closing "user alice" makes alice the actor, so carol's instructor row is created
		// before alice acts.
		Runner runner = start(inRoot, "data learningGroup id=g2 name=Paid", "data learningGroup id=g3 name=Webinar deliverytype=webinar",
				"data product id=free name=Free yourprice=0 classlist=g1", "data product id=paid name=Paid yourprice=10 classlist=g2",
				"data studentclasses userprofile=carol learninggroup=g1 grouprole=instructor", "user alice");
		// The free product has price 0, so registering through it succeeds and redirects to g1's
		// index page.
		runner.step("LearningGroupModule.handleFreeRegistration classid=g1 productid=free");
		assertEquals("/testbench/classes/g1/index.html", runner.getLastRequest().getRedirectPath());
		assertEquals(true, runner.step("LearningGroupModule.checkAccess classid=g1"));
		// The paid product costs 10, so free registration does not enrol alice, and access to g2
		// stays false.
		runner.step("LearningGroupModule.handleFreeRegistration classid=g2 productid=paid");
		assertEquals(false, runner.step("LearningGroupModule.checkAccess classid=g2"));
		assertEquals(false, runner.step("LearningGroupModule.checkAccess classid=nosuch"));
		runner.step("LearningGroupModule.launchGroup classid=g3");
		assertEquals("/testbench/webinars/g3/index.html", runner.getLastRequest().getRedirectPath());
		// Alice has no instructor row. Carol's studentclasses row with grouprole instructor makes
		// her g1's instructor.
		assertEquals(false, runner.step("LearningGroupModule.checkInstructor classid=g1"));
		assertEquals(true, Scripts.play(runner, "user carol", "LearningGroupModule.checkInstructor classid=g1"));
	}

	@Test
	void keepsRosters(@TempDir File inRoot) throws Exception
	{
		// g2 is pinned. The first names are chosen so that bob (Adam) sorts before alice (Zoe).
		// "select" puts both users in the hits session that addUsersToClass reads through
		// hitssessionid.
		Runner runner = start(inRoot, "data learningGroup id=g2 name=Evening+class pinned=true", "data userprofile id=bob firstName=Adam", "data userprofile id=alice firstName=Zoe",
				"select user bob alice", "LearningGroupModule.addUsersToClass classid=g1 hitssessionid=hitsusertestbench",
				"LearningGroupModule.addUserToClass classid=g2 userid=alice");
		assertEquals(2, ((List) runner.step("LearningGroupModule.loadClassList classid=g1")).size());
		runner.step("LearningGroupModule.loadStudentList classid=g1");
		// Bob, whose first name is Adam, heads the student list ahead of alice (Zoe).
		assertEquals("bob", ((Data) ((List) runner.getLastRequest().getPageValue("students")).get(0)).getId());
		runner.step("LearningGroupModule.removeUserFromClass classid=g1 userid=bob");
		assertEquals(1, ((List) runner.step("LearningGroupModule.loadClassList classid=g1")).size());
		List classes = (List) runner.step("LearningGroupModule.loadCoursesForUser id=alice");
		// Alice is in g1 and g2, and the pinned class g2 is listed first.
		assertEquals("g2", ((Data) classes.get(0)).getId());
		assertEquals(2, classes.size());
		assertNotNull(Scripts.play(runner, "user alice", "LearningGroupModule.loadStudentProfile classid=g1"));
		// Each user gets a distinct student id of a letter and a six-digit zero-padded number.
		assertEquals("O000001", data(runner, "user", "alice").get("studentid"));
		assertEquals("O000002", data(runner, "user", "bob").get("studentid"));
	}

	@Test
	void clocksSessionsInAndOut(@TempDir File inRoot) throws Exception
	{
		// The same start is played twice for alice, and once for an unknown user. Only one
		// attendance row results, so a repeat for an open session and an unknown user both add
		// nothing.
		Runner runner = start(inRoot, "LearningGroupModule.startSession classid=g1 user.value=alice field=user",
				"LearningGroupModule.startSession classid=g1 user.value=alice field=user",
				"LearningGroupModule.startSession classid=g1 user.value=nosuch field=user");
		assertEquals(1, runner.getSearcherManager().getSearcher("testbench", "attendance").getAllHits().size());
		// Ending session 1 marks it complete and stamps its timeout.
		runner.step("LearningGroupModule.endSession classid=g1 sessionid=1");
		assertEquals("complete", data(runner, "attendance", "1").get("sessionstatus"));
		assertNotNull(data(runner, "attendance", "1").getValue("timeout"));
	}

	@Test
	void setsUpClassesInBulk(@TempDir File inRoot) throws Exception
	{
		// Rows are numbered by suffix 0 and 1, and only row 1 gives its own id.
		// registrationdeadline=3 is a number of days counted back from each start date.
		String bulk = "LearningGroupModule.addBulkClasses field=classtemplate classtemplate.value=t1 registrationdeadline=3 startdate0=2030-03-10T09:00:00 "
				+ "enddate0=2030-03-12T17:00:00 name0=March startdate1=2030-04-10T09:00:00 enddate1=2030-04-12T17:00:00 name1=April id1=fa-apr";
		// The first bulk run is cancelled and the second is saved, so the rows checked come only
		// from the second run. The class "old" holds its deadline under registration_deadline for
		// fixRegistrationDeadline to move.
		Runner runner = start(inRoot, "data classtemplate id=t1 name=First+aid", bulk, "LearningGroupModule.finalizeBulkSave cancel=true", bulk,
				"LearningGroupModule.finalizeBulkSave", "data learningGroup id=old name=Old registration_deadline=2020-01-01T00:00:00",
				"LearningGroupModule.fixRegistrationDeadline", "select learningGroup old t1-March", "LearningGroupModule.configureProducts hitssessionid=hitslearningGrouptestbench",
				"LearningGroupModule.createModules classid=g1 modulelist=Safety%0AFirst+steps", "LearningGroupModule.createActivities classid=g1 activitylist=Warm+up");
		Data march = data(runner, "learningGroup", "t1-March");
		// With no id given, row 0's name and id are built from the template: "First aid" plus
		// "March", and t1-March.
		assertEquals("First aid March", march.getName());
		// The deadline is the start time minus 3 days, that is 3 × 24 × 3600 × 1000 = 259,200,000
		// ms.
		assertEquals(((Date) march.getValue("startdate")).getTime() - 3 * 24 * 3600 * 1000L, ((Date) march.getValue("registrationdeadline")).getTime());
		assertNotNull(data(runner, "learningGroup", "fa-apr"));
		// fixRegistrationDeadline copied the underscored value into registrationdeadline
		// unchanged.
		assertEquals("2020-01-01T00:00:00", data(runner, "learningGroup", "old").get("registrationdeadline"));
		Data template = data(runner, "classtemplate", data(runner, "learningGroup", "old").get("classtemplate"));
		// configureProducts gave the selected classes' template a product that points back to that
		// template.
		assertEquals(template.getId(), data(runner, "product", template.get("product")).get("classtemplate"));
		assertEquals("t1", march.get("classtemplate"));
		// The module list is split on the encoded newline, so "First steps" becomes g1's second
		// course.
		assertEquals("First steps", ((LearningGroup) runner.step("LearningGroupModule.loadCourse classid=g1")).getCourses().get(1).getCourse().getName());
		assertEquals("g1", runner.getSearcherManager().getSearcher("testbench", "classactivities").getAllHits().get(0).get("learninggroup"));
		runner.step("LearningGroupModule.checkClassFolder classid=g1");
		// checkClassFolder creates a _site.xconf in the class folder.
		assertTrue(new File(inRoot, "testbench/classes/g1/_site.xconf").exists());
	}

	@Test
	void mailsStudentsAndMakesCertificates(@TempDir File inRoot) throws Exception
	{
		File notes = new File(inRoot, "notes.txt");
		Files.writeString(notes.toPath(), "Bring a pen");
		// Ghost is added without a user record, and carol is an instructor. The message template
		// uses ${userid} and ${groupid}, and the notes file goes along as an attachment.
		Runner runner = start(inRoot, "property emaillayout=/testbench/views/email/classmessage.html", "data user id=carol name=Carol+Jones",
				"LearningGroupModule.addUserToClass classid=g1 userid=alice", "LearningGroupModule.addUserToClass classid=g1 userid=ghost",
				"data studentclasses userprofile=carol learninggroup=g1 grouprole=instructor", "file upload=" + notes,
				"LearningGroupModule.sendEmailToStudents classid=g1 subject=Welcome message=Hello+${userid}+of+${groupid}");
		File[] mails = new File(inRoot, "outbox").listFiles();
		// Only alice's message is written to the outbox: neither ghost nor the instructor carol is
		// mailed.
		assertEquals(1, mails.length);
		String mail = Files.readString(mails[0].toPath());
		assertTrue(mail.contains("To: alice <alice@localhost>") && mail.contains("Hello alice of g1") && mail.contains("filename=notes.txt"));
		runner.step("LearningGroupModule.generateCertificateXml classid=g1");
		Element map = (Element) runner.getLastRequest().getPageValue("xmlmap");
		// The certificate map's first document property is the instructor's name, taken from
		// carol's user record.
		assertEquals("Carol Jones", map.element("document").element("property").getText());
	}

	@Test
	void instructorsReviewTests(@TempDir File inRoot) throws Exception
	{
		// Alice's test is in g1 and bob's is in g2. The last line makes carol, in the instructors
		// group, the reviewer.
		Runner runner = start(inRoot, "property emaillayout=/testbench/views/email/testfeedback.html", "data question id=q1 name=One",
				"data testplan id=p1 name=Quiz", "VideoModule.addPlanEntry planid=p1 questionid=q1", "user alice",
				"TestBenchModule.createTest planid=p1 classid=g1", "user bob", "TestBenchModule.createTest planid=p1 classid=g2", "user carol instructors");
		// Only tests of class g1 are found, so bob's g2 test is left out.
		List tests = (List) runner.step("InstructorModule.searchTests classid=g1");
		assertEquals(1, tests.size());
		String id = ((Data) tests.get(0)).getId();
		runner.step("InstructorModule.jumpToReview classid=g1 id=" + id);
		assertEquals("/testbench/classes/g1/instructor/instructorreview/viewtest.html?id=" + id, runner.getLastRequest().getRedirectPath());
		// feedback-q1 carries the feedback for question q1. sendemail=true mails the student
		// through the testfeedback layout.
		runner.step("InstructorModule.sendStudentFeedback testid=" + id + " feedback-q1=Good testfeedback=Well+done sendemail=true");
		assertEquals("true", ((Data) runner.getLastRequest().getPageValue("test")).get("reviewcompleted"));
		String mail = Files.readString(new File(inRoot, "outbox").listFiles()[0].toPath());
		assertTrue(mail.contains("Subject: alice, your work Quiz has been marked.") && mail.contains("Well done"));
	}
}
