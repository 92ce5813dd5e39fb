/*
 * Holds one TestNodeAnalyzer and steps through every node of a Test, casting each element of the
 * node collection to TestNode.
 */
package org.cytazo.testbench.test;

import java.util.Iterator;

import org.cytazo.testbench.Test;
import org.cytazo.testbench.TestNode;

public class TestAnalyzer {

    protected TestNodeAnalyzer testNodeAnalyzer ;
    
    public TestNodeAnalyzer getTestNodeAnalyzder() {
        return testNodeAnalyzer;
    }

    public void setTestNodeAnalyzder(TestNodeAnalyzer inTestNodeAnalyzder) {
        testNodeAnalyzer = inTestNodeAnalyzder;
    }

    public void analyze(Test test) {
        
        // getNodes() must not return null, and every element must be a TestNode or the cast below
        // throws ClassCastException.
        Iterator i = test.getNodes().iterator();
        
        while(i.hasNext()) {
            
            TestNode node = (TestNode) i.next();
            
        }
        
    }
    
}
