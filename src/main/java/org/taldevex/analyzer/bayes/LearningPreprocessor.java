/*
 * Turns raw input text of a catalog into features for classification.
 */
package org.taldevex.analyzer.bayes;

import java.util.Collection;

public interface  LearningPreprocessor<T>
{
	Collection<T> getFeatures( String inCatalogId, String inInput);
}
