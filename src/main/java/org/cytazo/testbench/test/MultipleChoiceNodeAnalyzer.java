/*
 * Analyzer that declines every node, so a composite skips it and never reaches its empty analyze
 * body.
 */
package org.cytazo.testbench.test;

import org.cytazo.testbench.TestNode;

public class MultipleChoiceNodeAnalyzer implements TestNodeAnalyzer {

    public boolean canAnalyze(TestNode inNode) {
        return false;
    }

    public void analyze(TestNode inNode) {
    }

    public NodePreprocessor getNodePrepocessor() {
        return null;
    }

}
