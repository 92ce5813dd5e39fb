/*
 * Narrows an asset search to the category matching the course, activity, class or team named in
 * the request, and creates that category on first use. The TestBench bean is looked up by the
 * request's catalogid. Each id parameter adds its own exact category term, so several parameters
 * add several terms, while teamid is applied only when no category term exists yet.
 */
package org.cytazo.testbench;

import org.entermediadb.asset.MediaArchive;
import org.entermediadb.asset.search.assetSearchSecurity;
import org.cytazo.testbench.learninggroup.LearningGroup;
import org.openedit.Data;
import org.openedit.WebPageRequest;
import org.openedit.data.Searcher;
import org.openedit.hittracker.SearchQuery;

public class BenchAssetSearchSecurity extends assetSearchSecurity
{

	public SearchQuery attachSecurity(WebPageRequest inReq, Searcher inSearcher, SearchQuery inQuery)
	{
		
		String courseid = inReq.findValue("courseid");
		String catalogid =  inReq.findValue("catalogid");
		TestBench bench = (TestBench) getModuleManager().getBean(catalogid,"testBench");

		if (courseid != null)
		{
			Course course = bench.getCourse(courseid);
			if( course != null)
			{
				// Course asset categories use the course id plus "assets" as their id and are
				// created under a Modules category path, named after the course.
				String categoryid = course.getId() + "assets";

				MediaArchive mediaArchive = getMediaArchive(inSearcher.getCatalogId());
				org.entermediadb.asset.Category parents = mediaArchive.createCategoryPath("Modules");
				org.entermediadb.asset.Category category = mediaArchive.getCategory(categoryid);
				if (category == null) {
					category = (org.entermediadb.asset.Category) mediaArchive.getCategorySearcher().createNewData();
					category.setId(categoryid);
					category.setParentCategory(parents);
					category.setName(course.getName());
					mediaArchive.getCategorySearcher().saveCategory(category);
				}
				inQuery.addExact("category", category.getId());
				
			}
			
		}
		String planid = inReq.findValue("planid");
		if (planid != null)
		{
			TestPlan plan = bench.getTestPlan(planid);
			// Activity categories follow the same scheme, with the suffix "planassets" under an
			// Activities path and the plan's name.
			String categoryid = plan.getId() + "planassets";

			MediaArchive mediaArchive = getMediaArchive(inSearcher.getCatalogId());
			org.entermediadb.asset.Category parents = mediaArchive.createCategoryPath("Activities");
			org.entermediadb.asset.Category category = mediaArchive.getCategory(categoryid);
			if (category == null) {
				category = (org.entermediadb.asset.Category) mediaArchive.getCategorySearcher().createNewData();
				category.setId(categoryid);
				category.setParentCategory(parents);
				category.setName(plan.getName());
				mediaArchive.getCategorySearcher().saveCategory(category);
			}
			inQuery.addExact("category", category.getId());
		}
		
		
		String classid = inReq.findValue("classid");
		if (classid != null)
		{
			LearningGroup group = bench.getLearningGroup(classid);
			org.entermediadb.asset.Category category = bench.createPodFolder(group);
			inQuery.addExact("category", category.getId());
		}
		
		
		String teamid = inReq.findValue("teamid");
		// Checking for an existing category term makes the team root only a fallback, so a course,
		// plan or class choice takes precedence over the team.
		if (teamid != null && inQuery.getTermByDetailId("category") == null)
		{
			org.entermediadb.asset.Category cat = getTeamRootCategory(bench,teamid);
			inQuery.addExact("category", cat.getId());
		}
		return inQuery;
	}

	

	/**
	 * Finds the category tagged with the team id whose parent id is index, and creates and saves
	 * one named after the team record when none exists.
	 */
	private org.entermediadb.asset.Category getTeamRootCategory(TestBench bench, String teamid) {
		Searcher searcher = bench.getSearcher("category");
		org.entermediadb.asset.Category bookroot = (org.entermediadb.asset.Category) searcher.query().exact("tuteam", teamid).exact("parentid","index").searchOne();
		if (bookroot == null)
		{
			Data team = bench.getData("tuteam", teamid);
			bookroot = (org.entermediadb.asset.Category)searcher.createNewData();
			bookroot.setValue("tuteam",teamid);
			bookroot.setValue("parentid","index");
			bookroot.setName(team.getName());
			searcher.saveData(bookroot);
		}
		return bookroot;
		
	}
}
