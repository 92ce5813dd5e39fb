/*
 * An empty EnrolledStudentsReport subclass sharing its per-learning-group grouping.
 */
package org.taldevex.reporting.learninggroups;

public class TrainingHistoryReport extends EnrolledStudentsReport {
}
