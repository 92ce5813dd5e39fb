/*
 * Shared counts are filled by learn and read by featureProbability. classify adds log
 * probabilities rather than multiplying them, so long feature lists do not underflow. A feature
 * learned under any category enlarges the smoothing denominator for every category.
 */
package org.taldevex.analyzer.bayes;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * A naive-Bayes classifier: learn counts each feature per category, and classify picks the
 * category with the highest probability, with Laplace smoothing for unseen features. The
 * returned probability is that category's share of all categories' probabilities.
 */
public class BayesClassifier<T, K> implements Classifier<T, K>, IFeatureProbability<T, K>
{
	protected LearningPreprocessor<T> fieldPreProcessor;
	/**
	 * How often each feature was learned, per category.
	 */
	protected Map<K, Map<T, Integer>> fieldFeatureCounts = new HashMap<K, Map<T, Integer>>();
	/**
	 * Features learned per category, with duplicates counted.
	 */
	protected Map<K, Integer> fieldFeatureTotals = new HashMap<K, Integer>();
	protected Map<K, Integer> fieldCategoryCounts = new HashMap<K, Integer>();
	/**
	 * Every distinct feature learned.
	 */
	protected Set<T> fieldVocabulary = new HashSet<T>();
	/**
	 * Number of learn calls; the denominator of each category's prior.
	 */
	protected int fieldLearned;

	public LearningPreprocessor<T> getPreProcessor()
	{
		return fieldPreProcessor;
	}

	public void setPreProcessor(LearningPreprocessor<T> inPreProcessor)
	{
		fieldPreProcessor = inPreProcessor;
	}

	public void learn(K inCategory, Collection<T> inFeatures)
	{
		Map<T, Integer> counts = fieldFeatureCounts.get(inCategory);
		if (counts == null)
		{
			counts = new HashMap<T, Integer>();
			fieldFeatureCounts.put(inCategory, counts);
		}
		for (T feature : inFeatures)
		{
			counts.merge(feature, 1, Integer::sum);
			fieldVocabulary.add(feature);
		}
		// A duplicate inside one collection counts twice here, matching the per-feature counts.
		fieldFeatureTotals.merge(inCategory, inFeatures.size(), Integer::sum);
		fieldCategoryCounts.merge(inCategory, 1, Integer::sum);
		fieldLearned++;
	}

	public float featureProbability(T inFeature, K inCategory)
	{
		Map<T, Integer> counts = fieldFeatureCounts.get(inCategory);
		int count = counts == null ? 0 : counts.getOrDefault(inFeature, 0);
		int total = fieldFeatureTotals.getOrDefault(inCategory, 0);
		// For example, count 2, total 10 and vocabulary 5 give 3/15 = 0.2. The max(1, ...) avoids
		// dividing by zero before anything is learned.
		return (count + 1f) / Math.max(1, total + fieldVocabulary.size());
	}

	/**
	 * Returns null when nothing has been learned yet.
	 */
	public Classification<T, K> classify(Collection<T> inFeatures)
	{
		Map<K, Double> logs = new HashMap<K, Double>();
		K best = null;
		for (K category : fieldCategoryCounts.keySet())
		{
			double log = Math.log(fieldCategoryCounts.get(category) / (double) fieldLearned);
			for (T feature : inFeatures)
			{
				log += Math.log(featureProbability(feature, category));
			}
			logs.put(category, log);
			// On a tie the category met first wins, and HashMap order decides which that is.
			if (best == null || log > logs.get(best))
			{
				best = category;
			}
		}
		if (best == null)
		{
			return null;
		}
		// Shifting by the best log makes its term exactly 1. Logs -2 and -3 give sum 1 + e^-1 ≈
		// 1.37, so the probability is ≈ 0.73.
		double sum = 0;
		for (double log : logs.values())
		{
			sum += Math.exp(log - logs.get(best));
		}
		return new Classification<T, K>(inFeatures, best, (float) (1 / sum));
	}

	public boolean isTrained()
	{
		return fieldLearned > 0;
	}
}
