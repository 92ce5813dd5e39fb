/*
 * Analyzer that accepts every node; analyze only checks getNodePrepocessor, which returns null
 * here, so that branch is never entered.
 */
package org.cytazo.testbench.test;

import org.cytazo.testbench.TestNode;

public class NaiveBayesianAnalyzer implements TestNodeAnalyzer {

    protected NodePreprocessor nodePreprocessor ;
    
    public boolean canAnalyze(TestNode inNode) {
        return true;
    }

    public void analyze(TestNode inNode) {
        
        if(getNodePrepocessor() != null) {
            
        }
    }

    public NodePreprocessor getNodePrepocessor() {
        return null;
    }

}
