/*
 * Stand-in for the maker's base library (com.hc.basiclibrary), replaced here: the injection that
 * binds ViewById, ViewByIds and OnClick on an activity or fragment to the views under a root.
 */
package com.hc.basiclibrary.ioc;

import android.view.View;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public final class ViewInjector {
    private ViewInjector() {
    }

    public static void inject(Object target, View root) {
        Class<?> type = target.getClass();
        try {
            for (Field field : type.getDeclaredFields()) {
                ViewById one = field.getAnnotation(ViewById.class);
                if (one != null) setField(target, field, root.findViewById(one.value()));
                ViewByIds many = field.getAnnotation(ViewByIds.class);
                if (many == null) continue;
                for (int i = 0; i < many.name().length; i++) {
                    try {
                        setField(target, type.getDeclaredField(many.name()[i]), root.findViewById(many.value()[i]));
                    } catch (NoSuchFieldException e) {
                        // a name with no field is skipped
                    }
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        for (Method method : type.getDeclaredMethods()) {
            OnClick click = method.getAnnotation(OnClick.class);
            if (click == null) continue;
            method.setAccessible(true);
            for (int id : click.value()) {
                View view = root.findViewById(id);
                if (view != null) view.setOnClickListener(v -> {
                    try {
                        method.invoke(target, v);
                    } catch (ReflectiveOperationException e) {
                        throw new IllegalStateException(e);
                    }
                });
            }
        }
    }

    private static void setField(Object target, Field field, View view) throws IllegalAccessException {
        field.setAccessible(true);
        field.set(target, view);
    }
}
