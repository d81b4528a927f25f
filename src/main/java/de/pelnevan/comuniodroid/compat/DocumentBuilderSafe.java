/*
 * Builds a DOM DocumentBuilder with external general and parameter entities switched off where the
 * parser supports those features. Callers must handle null, which comes back when the factory
 * cannot create a builder.
 */
package de.pelnevan.comuniodroid.compat;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

public class DocumentBuilderSafe {
    public static DocumentBuilder newInstance() {
        DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
        // do not resolve external entities
        try {
            // If the parser rejects a feature, the factory keeps its default for it and building
            // still goes ahead.
            builderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            builderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (ParserConfigurationException ignored) {
            // feature not supported by this parser
        }
        try {
            DocumentBuilder documentBuilder = builderFactory.newDocumentBuilder();
            return documentBuilder;
        } catch (ParserConfigurationException _exc) {
            return null;
        }
    }
}
