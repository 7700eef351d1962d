/*
 * Parses an XML string for android.util.Xml.parse under Robolectric. A DeviceSAXParserFactory
 * builds the SAX parser, its XMLReader gets the caller's ContentHandler, and the string is read
 * through a StringReader, so events reach the handler as the text is read.
 */
package com.galtero;

import java.io.StringReader;

import javax.xml.parsers.SAXParserFactory;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Stand-in for the device's native Expat behind android.util.Xml.parse, which Robolectric (the host here)
 * does not have: the JDK's namespace-aware SAX parser does the same work.
 */
@Implements(android.util.Xml.class)
public class ShadowXml {

	@Implementation
	public static void parse(String xml, ContentHandler contentHandler) throws SAXException {
		try {
			SAXParserFactory factory = new DeviceSAXParserFactory();
			XMLReader reader = factory.newSAXParser().getXMLReader();
			reader.setContentHandler(contentHandler);
			reader.parse(new InputSource(new StringReader(xml)));
		} catch (SAXException e) {
			throw e;
		} catch (Exception e) {
			throw new SAXException(e);
		}
	}
}
