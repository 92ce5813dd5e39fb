/*
 * Imports a question bank from CSV files under testbench/data/upload through runImports. It checks
 * categories, questions, responses and test plans in the running bench, and again after a fresh
 * runner reads them back from the saved files. bank() builds the full fixture with its odd rows,
 * and upload() writes one CSV into the upload folder. A plans-only import and a repeated category
 * import are checked on their own roots.
 */
package org.cytazo.testing.importers;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;

import org.cytazo.testbench.Category;
import org.cytazo.testbench.Question;
import org.cytazo.testbench.TestBench;
import org.cytazo.testbench.TestPlan;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.openedit.runner.Runner;
import org.openedit.runner.Scripts;

public class ImportsTest
{
	/**
	 * geo's quoted description keeps its comma and is read back intact in
	 * keepsCategoryTreeInArchive.
	 */
	static final String CATEGORIES = "id,name,description,categoryimage,randomgroupid\nmath,Mathematics,Sums,math.jpg,g1\ngeo,Geography,\"Capitals, rivers\",geo.jpg,g1\n";
	/**
	 * minutes is in minutes: geoonly's 5 becomes a getTime of 300.
	 */
	static final String PLANS = "id,name,totalquestions,minutes,description,occupationid,regionid\nmathgeo,Maths and geography,4,10,Two of each,o1,r1\ngeoonly,Geography only,2,5,Capitals,o1,r2\n";

	/** A small question bank imported from the upload CSVs by an administrator (a duplicate row, an orphan response and an unknown category among them). */
	public static Runner bank(File inRoot) throws Exception
	{
		upload(inRoot, "categories.csv", CATEGORIES);
		// The bogus column is extra and the second q1 row is a duplicate. q3 links to hist, and
		// q5's category hist is not in categories.csv.
		upload(inRoot, "questions.csv", "id,category,name,questiontype,linkedquestion,quizid,ordering,bogus\nq1,math,Two plus two?,multiplechoice,,mathgeo,2,x\n"
				+ "q1,math,Skipped duplicate,,,,,x\nq2,math,Three times three?,multiplechoice,,mathgeo,1,x\nq3,geo,Capital of France?,multiplechoice,hist,,,x\n"
				+ "q4,geo,Describe a river,longanswer,,,,x\nq5,hist,Who built the pyramids?,textfield,,,,x\n");
		// correct is read without regard to case (TRUE and true), and r7 names a question that
		// doesn't exist.
		upload(inRoot, "responses.csv", "id,questionid,text,correct,responseimage\nr1,q1,4,TRUE,\nr2,q1,5,false,\nr3,q2,9,true,\nr4,q2,6,false,\n"
				+ "r5,q3,Paris,true,\nr6,q3,Lyon,false,\nr7,nosuchquestion,Orphan,true,\n");
		upload(inRoot, "testplans.csv", PLANS);
		// Columns x and y are empty. geoonly's last row names a category that doesn't exist.
		upload(inRoot, "testplandata.csv", "rowid,planid,x,categoryid,y,count\n1,mathgeo,,math,,2\n2,mathgeo,,geo,,2\n3,geoonly,,geo,,1\n4,geoonly,,nosuchcategory,,3\n");
		return Scripts.start(inRoot, "property testbenchid=testbench", "user admin administrators", "TestBenchModule.runImports");
	}

	static void upload(File inRoot, String inName, String inText) throws Exception
	{
		Scripts.write(inRoot, "testbench/data/upload/" + inName, inText);
	}

	@Test
	void importsQuestionBank(@TempDir File inRoot) throws Exception
	{
		Runner runner = bank(inRoot);
		TestPlan plan = Scripts.bench(runner).getTestPlan("geoonly");
		// The row for the unknown category is dropped, leaving geo alone with a count of 1.
		assertEquals(1, plan.getCategoryList().size());
		assertEquals(1, plan.getQuestionCount("geo"));
		assertEquals(300, plan.getTime());
		// read back from their files, the plans keep their categories, and saving one again does not repeat them
		org.cytazo.testbench.Test test = (org.cytazo.testbench.Test) Scripts.play(runner, "TestBenchModule.clear", "user amy", "TestBenchModule.createTest planid=mathgeo");
		// The test draws two questions per category, matching the counts of 2 in mathgeo's plan
		// data rows.
		assertEquals("2 2", test.getNodesForCategory("math").size() + " " + test.getNodesForCategory("geo").size());
		Scripts.play(runner, "VideoModule.addPlanEntry planid=geoonly questionid=q5", "TestBenchModule.clear");
		assertEquals(2, Scripts.bench(runner).getTestPlan("geoonly").getPlanEntries().size());

		// A new runner on the same root has only the saved files to read from.
		TestBench fresh = Scripts.bench(Scripts.start(inRoot, "property testbenchid=testbench", "user admin"));
		Question q1 = fresh.getQuestion("q1");
		assertEquals("Two plus two?", q1.getName());
		// The duplicate q1 row added no responses. q1 keeps r1 and r2, and r1 is correct because
		// its value was TRUE.
		assertEquals(2, q1.getResponses().size());
		assertEquals("r1", q1.getCorrectResponse().getId());
		// q5's unknown category hist exists after import and is named hist.
		assertEquals("hist", fresh.getQuestion("q5").getDefaultCategory().getName());
		assertEquals("Maths and geography", fresh.getTestPlan("mathgeo").getName());
	}

	@Test
	void importsPlansWithoutPlanData(@TempDir File inRoot) throws Exception
	{
		// Only testplans.csv is uploaded here.
		upload(inRoot, "testplans.csv", PLANS);
		TestPlan plan = Scripts.bench(Scripts.start(inRoot, "property testbenchid=testbench", "user admin", "TestBenchModule.runImports")).getTestPlan("mathgeo");
		// With no plan data rows, the plan still gets test type category and an empty category
		// list.
		assertEquals("category", plan.getTestType());
		assertTrue(plan.getCategoryList().isEmpty());
	}

	@Test
	void keepsCategoryTreeInArchive(@TempDir File inRoot) throws Exception
	{
		upload(inRoot, "categories.csv", CATEGORIES);
		Scripts.start(inRoot, "property testbenchid=testbench", "user admin", "TestBenchModule.runImports");
		// A second import over the same root renames geo.
		upload(inRoot, "categories.csv", CATEGORIES.replace("Geography", "World geography"));
		Scripts.start(inRoot, "property testbenchid=testbench", "user admin", "TestBenchModule.runImports");

		Category geo = Scripts.bench(Scripts.start(inRoot, "property testbenchid=testbench", "user admin")).getCategory("geo");
		// The renamed value wins while description and image keep theirs.
		assertEquals("World geography", geo.getName());
		assertEquals("Capitals, rivers", geo.get("description"));
		assertEquals("geo.jpg", geo.get("categoryimage"));
		// Categories hang under the root category index, which still has just two children after
		// two imports, so re-importing made no duplicates.
		assertEquals("index", geo.getParentCategory().getId());
		assertEquals(2, geo.getParentCategory().getChildren().size());
	}
}
