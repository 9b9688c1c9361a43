// Replacement for org.aiven.framework (not served by any registry): only the members this app calls.
package org.aiven.framework.model.controlMode.imp;

import android.content.Context;

import org.aiven.framework.model.controlMode.interf.INotification;

/** The bus message, only the forms the app uses. */
public class Notification implements INotification {
    private final String name;
    private final String mediatorName;
    private final int type;
    private final Object obj;

    public Notification(String name, String mediatorName, int type, Object obj) {
        this.name = name;
        this.mediatorName = mediatorName;
        this.type = type;
        this.obj = obj;
    }

    public Notification(String name, String mediatorName, Object obj) {
        this(name, mediatorName, 0, obj);
    }

    /** The sending context only marks the request; obj is the payload. */
    public Notification(String name, String mediatorName, Context context, Object obj) {
        this(name, mediatorName, 0, obj);
    }

    public String getName() {
        return name;
    }

    public String getMediatorName() {
        return mediatorName;
    }

    public int getType() {
        return type;
    }

    public Object getObj() {
        return obj;
    }
}
