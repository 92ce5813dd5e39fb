/*
 * Gives the probability of one feature within one category.
 */
package org.taldevex.analyzer.bayes;

public interface IFeatureProbability<T, K>
{
	float featureProbability(T feature, K category);
}
