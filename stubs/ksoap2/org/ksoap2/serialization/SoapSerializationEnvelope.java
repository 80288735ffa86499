/*
 * Replacement for ksoap2-android, which the package registry does not serve: only what the app
 * calls. Writes the SOAP 1.1 envelope of a request.
 */
package org.ksoap2.serialization;

import org.ksoap2.SoapEnvelope;

public class SoapSerializationEnvelope {
    // .NET services read the properties in the method's namespace
    public boolean dotNet;
    private SoapObject bodyOut;

    /**
     * The version is ignored and SOAP 1.1 is always written; ksoap2 picks the envelope namespace
     * from it.
     */
    public SoapSerializationEnvelope(int version) {
    }

    public void setOutputSoapObject(SoapObject request) {
        bodyOut = request;
    }

    public String toXml() {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>")
                .append("<v:Envelope xmlns:v=\"").append(SoapEnvelope.ENV)
                .append("\" xmlns:i=\"http://www.w3.org/2001/XMLSchema-instance\"><v:Body>");
        String prefix = dotNet ? "" : "n0:";
        xml.append('<').append(prefix).append(bodyOut.name)
                .append(dotNet ? " xmlns=\"" : " xmlns:n0=\"").append(escape(bodyOut.namespace)).append("\">");
        for (String[] p : bodyOut.properties) {
            if (p[1] == null) {
                xml.append('<').append(p[0]).append(" i:nil=\"true\" />");
            } else {
                xml.append('<').append(p[0]).append('>').append(escape(p[1])).append("</").append(p[0]).append('>');
            }
        }
        return xml.append("</").append(prefix).append(bodyOut.name).append("></v:Body></v:Envelope>").toString();
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
