// Replacement for org.aiven.framework (not served by any registry): only the members this app calls.
package org.aiven.framework.model.httpMode;

/** An HTTP reply, handed to the proxy. */
public class Response {
    private final int httpCode;
    private final byte[] data;
    private final String meditorName;

    Response(int httpCode, byte[] data, String meditorName) {
        this.httpCode = httpCode;
        this.data = data;
        this.meditorName = meditorName;
    }

    /** -1 when the server was not reached. */
    public int getHttpCode() {
        return httpCode;
    }

    public byte[] getData() {
        return data;
    }

    /** The mediator that sent the request. */
    public String getMeditorName() {
        return meditorName;
    }
}
