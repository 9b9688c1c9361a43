// Replacement for org.aiven.framework (not served by any registry): only the members this app calls.
package org.aiven.framework.controller.net.http.client;

/** The request method. */
public enum HTTP_TYPE {
    GET, POST
}
