/*
 * Splits text into lowercased, letters-only words using delimiters chosen by the caller, and keeps
 * only words that a given Searcher finds no record for under the name field.
 */
package org.cytazo.testbench.test;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import org.openedit.data.Searcher;

/**
 * A node preprocessor implementation that 'tokenizes' a string into words 
 * delimited by the specified characters.
 * 
 */
public class TokenizeWordsPreprocessor implements NodePreprocessor {

    protected List<String> words(Searcher searcher, String inEntry, String inDelimiters)
    {
        StringTokenizer toks = new StringTokenizer(inEntry, inDelimiters);
        
        ArrayList<String> list = new ArrayList<String> (inEntry.length());
        
        while (toks.hasMoreTokens())
        {
            String str = toks.nextToken();

            str = str.toLowerCase().trim();
            
            // Drops any token the searcher matches by name, and any token containing a digit,
            // hyphen or other non-letter.
            if(searcher.searchByField("name", str) == null && isAlpha(str))
                list.add(str);
        }
        
        return list;
    }
    
    protected boolean isAlpha(String inString) {
        // matches requires the whole string to fit, so "abc" passes and "ab1" fails.
        String pattern = "^[a-zA-Z]*";
        return inString.matches(pattern);
    }

    public List<?> preprocess(String inString) {
        return null;
    }
}
