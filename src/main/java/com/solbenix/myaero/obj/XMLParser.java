package com.solbenix.myaero.obj;

import android.util.Log;

import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Reads the web service's responses: the parsed document, the text of an element, and the
 * errors that a response carries as <Error><ErrorCode/><ErrorMessage/></Error>.
 */
public class XMLParser {

    // the parsed response, or null when it is not XML
    public Document getDomElement(String xml) {
        try {
            // The default factory is not namespace-aware, so tags match by their names as written.
            return DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new InputSource(new StringReader(xml)));
        } catch (Exception e) {
            // Any failure, null input included, is logged and returned as null, so callers must
            // check the result.
            Log.e("XMLParser", "Error parsing: " + e.getMessage());
            return null;
        }
    }

    // text of the first element named tag inside item, "" when there is none
    public String getValue(Element item, String tag) {
        // The search covers all descendants, so a same-named element nested deeper can be the
        // first match.
        NodeList n = item.getElementsByTagName(tag);
        return n.getLength() > 0 ? n.item(0).getTextContent() : "";
    }

    // the error codes (codes true) or the error messages of the response, one per Error, in order
    public ArrayList<String> extractErrors(Document doc, boolean codes) {
        ArrayList<String> result = new ArrayList<String>();
        // Error elements are found anywhere in the document. An Error lacking the wanted child
        // adds "", keeping codes and messages aligned by position.
        NodeList nl = doc.getElementsByTagName("Error");
        for (int i = 0; i < nl.getLength(); i++) {
            result.add(getValue((Element) nl.item(i), codes ? "ErrorCode" : "ErrorMessage"));
        }
        return result;
    }
}
