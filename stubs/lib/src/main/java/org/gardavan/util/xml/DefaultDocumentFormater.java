// Stand-in for the maker's util library: parses a document with the JDK's DOM for a formater.
package org.gardavan.util.xml;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class DefaultDocumentFormater {
    protected ElementFormater formater;

    public void setFormater(ElementFormater formater) {
        this.formater = formater;
    }

    public void importObjectFromString(String xml) throws XmlAccessException {
        try {
            DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            builder.setErrorHandler(new DefaultHandler());
            formater.importElement(builder.parse(new InputSource(new StringReader(xml))).getDocumentElement());
        } catch (ParserConfigurationException | SAXException | IOException e) {
            throw new XmlAccessException(e.getMessage(), e);
        }
    }
}
