package org.cytazo.testbench.test;

import java.util.List;

/**
 * This interface defines a mechanism by which a String can be pre-processed into a List.
 * This List could contain Words, Characters, Floats, Whatever, etc.
 * 
 */
public interface NodePreprocessor {
    
    /**
     * The element type of the returned list is left to each implementation.
     */
    public List<?> preprocess(String inString);
}
