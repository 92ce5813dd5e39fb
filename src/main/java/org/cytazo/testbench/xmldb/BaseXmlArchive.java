/*
 * Base archive with a helper that removes every direct child element of a given name from a dom4j
 * element; deeper descendants are left in place.
 */
package org.cytazo.testbench.xmldb;

import java.util.Iterator;

import org.dom4j.Element;

public class BaseXmlArchive extends BaseDataArchive {

    protected void deleteElements(Element elm, String inName) {
        Iterator iter = elm.elements(inName).iterator();
        while (iter.hasNext())
        {
            Element element = (Element) iter.next();
            elm.remove(element);
        }
    }
}
