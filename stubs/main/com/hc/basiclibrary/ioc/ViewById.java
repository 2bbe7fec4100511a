/*
 * Stand-in for the maker's base library (com.hc.basiclibrary), replaced here: binds the annotated
 * field to the view with the given id when ViewInjector runs.
 */
package com.hc.basiclibrary.ioc;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface ViewById {
    int value();
}
