// Stand-in for the maker's util library: failure reading an XML document.
package org.gardavan.util.xml;

public class XmlAccessException extends Exception {
    public XmlAccessException(String message, Throwable cause) {
        super(message, cause);
    }

    public XmlAccessException(String message) {
        super(message);
    }
}
