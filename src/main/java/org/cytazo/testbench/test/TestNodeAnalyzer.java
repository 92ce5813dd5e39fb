/*
 * Node analyzer contract: callers check canAnalyze before calling analyze, and getNodePrepocessor
 * may return null.
 */
package org.cytazo.testbench.test;

import org.cytazo.testbench.TestNode;

public interface TestNodeAnalyzer {

    public boolean canAnalyze(TestNode inNode);
    
    public void analyze(TestNode inNode);
    
    public NodePreprocessor getNodePrepocessor();
}
