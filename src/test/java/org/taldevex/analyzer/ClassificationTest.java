/*
 * Trains the classifier named topics on feedback records that carry a category, then classifies
 * the records that lack one. Stop words are dropped whatever their case. A record with empty text
 * is reported as not classified, and a classifier id whose search type has no labelled records
 * stays untrained.
 */
package org.taldevex.analyzer;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.openedit.runner.Runner;
import org.openedit.runner.Scripts;

class ClassificationTest
{
	@Test
	void learnsFromRecordsAndClassifiesTheRestWithoutStopWords(@TempDir File inRoot) throws Exception
	{
		Runner runner = Scripts.start(inRoot, "property testbenchid=testbench", "user admin", "data stopword name=the",
				"data stopword name=and", "data feedback category=sports text=The+team+won+the+match+and+the+cup",
				"data feedback category=sports text=A+great+goal+in+the+final+match",
				"data feedback category=weather text=The+rain+and+wind+is+cold+today",
				"data feedback category=weather text=Sunny+and+warm+with+a+light+wind", "data feedback id=q1 text=Who+won+THE+cup+final?",
				"data feedback id=q2 text=Cold+wind+and+rain+tomorrow", "data feedback id=q3 text=");
		// The classify page trains and classifies in one request and returns its report as text.
		String page = (String) runner.step("page /testbench/classify.html searchtype=feedback classifier=topics");
		assertTrue(page.contains("Trained: true"), page);
		// The bracketed list is the words the score came from; THE is gone even though it is in
		// capitals.
		assertTrue(page.contains("q1: sports (0.816") && page.contains("from [who, won, cup]"), page);
		// The stop word "and" is dropped from q2's words.
		assertTrue(page.contains("q2: weather (0.912") && page.contains("from [cold, wind, rain, tomorrow]"), page);
		assertTrue(page.contains("q3: not classified"), page);
		// another classifier id learns apart from "topics"
		page = (String) runner.step("page /testbench/classify.html searchtype=nolabels classifier=fresh");
		assertTrue(page.contains("Trained: false"), page);
	}
}
