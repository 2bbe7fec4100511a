/*
 * Stand-in for the maker's base library (com.hc.basiclibrary), replaced here: binds each field
 * named in name to the view whose id stands at the same position in value.
 */
package com.hc.basiclibrary.ioc;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface ViewByIds {
    String[] name();

    int[] value();
}
