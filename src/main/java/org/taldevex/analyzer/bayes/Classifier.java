/*
 * Contract for a classifier that learns labelled feature sets and classifies new ones.
 */
package org.taldevex.analyzer.bayes;

import java.util.Collection;

public interface Classifier<T, K>
{
	void learn(K category, Collection<T> features);

	Classification<T, K> classify(Collection<T> features);

	LearningPreprocessor<T> getPreProcessor();
	
	boolean isTrained();
}
