// Replacement for org.aiven.framework (not served by any registry): only the members this app calls.
package org.aiven.framework.controller.database.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The table name FinalDb uses for a model class. Without it the name is the class name in snake
 * case, "Model" dropped, "_data" added.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Table {
    String name();
}
