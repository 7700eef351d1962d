/*
 * SAXParserFactory that hands parser creation and feature access to a JDK default factory, which
 * the constructor makes namespace-aware.
 */
package com.galtero;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;

/**
 * Stand-in for the device's SAX parser factory under Robolectric (set by surefire's argLine): like the
 * device's parser it reports each element's local name, which the JDK's parser leaves empty unless it is
 * namespace-aware.
 */
public class DeviceSAXParserFactory extends SAXParserFactory {
	/**
	 * newDefaultInstance skips the factory lookup, so this class never ends up delegating to
	 * itself when it is the configured factory.
	 */
	private final SAXParserFactory jdk = SAXParserFactory.newDefaultInstance();

	public DeviceSAXParserFactory() {
		jdk.setNamespaceAware(true);
	}

	@Override
	public SAXParser newSAXParser() throws ParserConfigurationException, SAXException {
		// Parsers come from jdk, so they keep its namespace awareness and any feature set through
		// setFeature.
		return jdk.newSAXParser();
	}

	@Override
	public void setFeature(String name, boolean value)
			throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException {
		jdk.setFeature(name, value);
	}

	@Override
	public boolean getFeature(String name)
			throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException {
		return jdk.getFeature(name);
	}
}
