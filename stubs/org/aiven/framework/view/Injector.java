// Replacement for org.aiven.framework (not served by any registry): only the members this app calls.
package org.aiven.framework.view;

import android.view.View;

import java.lang.reflect.Field;

import org.aiven.framework.controller.util.interf.ELayout;
import org.aiven.framework.controller.util.interf.EWidget;

/** Reads @ELayout and binds @EWidget fields. */
final class Injector {

    static int layout(Class<?> cls) {
        for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
            ELayout l = c.getAnnotation(ELayout.class);
            if (l != null) {
                return l.Layout();
            }
        }
        return 0;
    }

    /** Every @EWidget field of target's class and its superclasses, private ones too. */
    static void inject(Object target, View root) {
        for (Class<?> c = target.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                EWidget w = f.getAnnotation(EWidget.class);
                if (w != null) {
                    try {
                        f.setAccessible(true);
                        f.set(target, root.findViewById(w.id()));
                    } catch (IllegalAccessException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
    }

    static String name(Object mediator) {
        return mediator.getClass().getName() + "@" + Integer.toHexString(System.identityHashCode(mediator));
    }
}
