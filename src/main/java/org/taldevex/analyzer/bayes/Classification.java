package org.taldevex.analyzer.bayes;

import java.util.Collection;

/**
 * The result of classifying a set of features: the chosen category and its probability.
 */
public class Classification<T, K>
{
	protected Collection<T> fieldFeatureset;
	protected K fieldCategory;
	protected float fieldProbability;

	public Classification(Collection<T> inFeatureset, K inCategory, float inProbability)
	{
		fieldFeatureset = inFeatureset;
		fieldCategory = inCategory;
		fieldProbability = inProbability;
	}

	public Collection<T> getFeatureset()
	{
		return fieldFeatureset;
	}

	public K getCategory()
	{
		return fieldCategory;
	}

	public float getProbability()
	{
		return fieldProbability;
	}
}
