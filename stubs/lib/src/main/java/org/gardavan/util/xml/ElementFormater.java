// Stand-in for the maker's util library: reads objects from a document's root element.
package org.gardavan.util.xml;

import org.w3c.dom.Element;

public interface ElementFormater {
    void importElement(Element root) throws XmlAccessException;
}
