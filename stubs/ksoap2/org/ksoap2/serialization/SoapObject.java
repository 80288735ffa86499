/*
 * Replacement for ksoap2-android, which the package registry does not serve: only what the app
 * calls. A request: the method's namespace and name, and its properties in the order added.
 */
package org.ksoap2.serialization;

import java.util.ArrayList;
import java.util.List;

public class SoapObject {
    final String namespace;
    final String name;
    final List<String[]> properties = new ArrayList<String[]>();

    public SoapObject(String namespace, String name) {
        this.namespace = namespace;
        this.name = name;
    }

    // a null value is sent as a nil element
    public SoapObject addProperty(String name, Object value) {
        properties.add(new String[] { name, value == null ? null : value.toString() });
        return this;
    }
}
