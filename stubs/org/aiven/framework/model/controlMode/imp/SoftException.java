// Replacement for org.aiven.framework (not served by any registry): only the members this app calls.
package org.aiven.framework.model.controlMode.imp;

/** A failure of a command, handed to its sender. */
public class SoftException extends Exception {
    public SoftException(Throwable cause) {
        super(cause);
    }
}
