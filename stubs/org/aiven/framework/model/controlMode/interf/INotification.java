// Replacement for org.aiven.framework (not served by any registry): only the members this app calls.
package org.aiven.framework.model.controlMode.interf;

/** A named message on the bus. */
public interface INotification {
    String getName();

    String getMediatorName();

    int getType();

    Object getObj();
}
