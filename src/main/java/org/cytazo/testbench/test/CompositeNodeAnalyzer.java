/*
 * Passes one TestNode to a configured list of analyzers, in list order, and calls analyze on each
 * member whose canAnalyze accepts the node. It accepts every node itself, so one composite can be
 * nested inside another.
 */
package org.cytazo.testbench.test;

import java.util.Iterator;
import java.util.List;

import org.cytazo.testbench.TestNode;

/**
 * A composite for running other TestNodeAnalyzers.
 */
public class CompositeNodeAnalyzer  implements TestNodeAnalyzer {

    /**
     * Raw list: every element must be a TestNodeAnalyzer, or the cast in analyze throws.
     */
    protected List analyzers ;
    
    public List getAnalyzers() {
        return analyzers;
    }

    public void setAnalyzers(List inAnalyzers) {
        analyzers = inAnalyzers;
    }
    
    public boolean canAnalyze(TestNode inNode) {
        return true;
    }

    public void analyze(TestNode inNode) {

        Iterator i = getAnalyzers().iterator();
        
        while(i.hasNext()) {
            
            TestNodeAnalyzer tna = (TestNodeAnalyzer) i.next();
            
            if(tna.canAnalyze(inNode))
                tna.analyze(inNode);
        }
    }

    public NodePreprocessor getNodePrepocessor() {
        return null;
    }

}
