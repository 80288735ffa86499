/*
 * Replacement for ksoap2-android, which the package registry does not serve: only what the app
 * calls. The SOAP version constant.
 */
package org.ksoap2;

public class SoapEnvelope {
    public static final int VER11 = 110;
    public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
}
