/*
 * Stand-in for the maker's base library (com.hc.basiclibrary), replaced here: each listed view
 * calls the annotated method, with the view, when it is clicked.
 */
package com.hc.basiclibrary.ioc;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface OnClick {
    int[] value();
}
