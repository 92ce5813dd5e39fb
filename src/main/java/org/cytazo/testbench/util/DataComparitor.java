/*
 * Comparator that orders Data records by the field named in toSort, ignoring case, and places
 * records whose field is missing or blank after all the others.
 */
package org.cytazo.testbench.util;

import java.util.Comparator;

import org.openedit.Data;

public class DataComparitor implements Comparator{

    String toSort;
    boolean lowerCase = true;
    
    public boolean isLowerCase() {
        return lowerCase;
    }

    public void setLowerCase(boolean inLowerCase) {
        lowerCase = inLowerCase;
    }

    public String getToSort() {
        return toSort;
    }

    public void setToSort(String inToSort) {
        toSort = inToSort;
    }

    public int compare(Object inFirst, Object inSecond)
    {
        Data data1 = (Data) inFirst;
        Data data2 = (Data) inSecond;
        // A null on either side counts as equal; casting null above does not throw.
        if (inFirst == null || inSecond == null)
        {
            return 0;
        }

        String field1 = data1.get(getToSort());
        String field2 = data2.get(getToSort());

        if (field1 == null)
        {
            field1 = "";
        }
        if (field2 == null)
        {
            field2 = "";
        }
        // Blank against blank gives 0, and blank against "apple" gives 1, so blank values sort
        // last.
        if( field1.length() == 0 )
        { 
            if( field2.length() == 0 )
            {
                return 0;
            }
            return 1;
        }
        if( field2.length() == 0 ) //field1 is not blank
        {
            return -1;
        }
        // Case is ignored, so "apple" against "Banana" is negative and "Apple" equals "apple".
        return field1.compareToIgnoreCase(field2);
    }
}
