/*
 * Walks an object graph by reflection and throws UnexpectedNullValue at the first null it does not
 * allow. checkObject sorts each value by kind: simple values end the walk, collections, maps and
 * arrays have each non-null element checked, and any other object has its non-static fields
 * checked. A null field is rejected only when its class or a superclass carries UIModel, the field
 * has none of the three nullable annotations, and it is not transient. Each enclosing level
 * catches the exception and wraps it, adding its own path segment in front.
 */
package com.daltetra.dip.utils;

import com.daltetra.j2ts.annotations.UIModel;
import com.daltetra.j2ts.annotations.UINullable;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.Map;

import javax.annotation.Nullable;

import org.apache.commons.lang3.reflect.FieldUtils;
import org.springframework.beans.BeanUtils;

/**
 * A {@link NullChecker} allows to find fields that are null but
 * that are not annotated {@link Nullable} in an object hierarchy
 */
public class NullChecker {

    /**
     * Unchecked exception whose location holds the dotted path from the current level down to the
     * offending field.
     */
    public static class UnexpectedNullValue extends RuntimeException {

        final String location;

        /**
         * Prepends this level's segment to the inner location, e.g. "orders" around "2" around "id
         * (Order)" gives "orders.2.id (Order)", and the message repeats that path.
         */
        UnexpectedNullValue(String location, UnexpectedNullValue replacedException) {
            super("Unexpected null property: " + appendLocation(location, replacedException));
            this.location = appendLocation(location, replacedException);
        }

        /**
         * With no inner exception the segment stands alone, which is how the innermost field name
         * starts the path.
         */
        static String appendLocation(String location, UnexpectedNullValue replacedException) {
            if (replacedException == null)
                return location;
            else
                return location + "." + replacedException.location;
        }
    }

    public static void checkObject(Object object) throws UnexpectedNullValue {
        if (object == null) {
            throw new UnexpectedNullValue("root object", null);
        }
        // Spring's simple value types, such as strings, numbers and enums, are leaves whose fields
        // are never inspected.
        if (BeanUtils.isSimpleValueType(object.getClass())) {
            return;
        } else if (object instanceof Collection<?>) {
            checkCollection((Collection<?>) object);
        } else if (object instanceof Map<?, ?>) {
            checkMap((Map<?, ?>) object);
        } else if (object.getClass().isArray()) {
            checkArray(object);
        } else {
            checkObjectFields(object);
        }
    }

    private static void checkArray(Object array) throws UnexpectedNullValue {
        final Class<?> componentType = array.getClass().getComponentType();
        // Assumption: primitives cannot be null!
        if (componentType.isPrimitive()) {
            return;
        }

        // Null elements are skipped rather than reported, and the element index becomes the path
        // segment.
        final int length = Array.getLength(array);
        for (int i = 0; i < length; i++) {
            Object value = Array.get(array, i);
            if (value != null) {
                try {
                    checkObject(value);
                } catch (UnexpectedNullValue e) {
                    throw new UnexpectedNullValue("" + i, e);
                }
            }
        }
    }

    /**
     * Climbs the superclass chain, so UIModel on any ancestor turns checking on for subclasses.
     */
    private static boolean isNullCheckEnabledForClass(Class<?> cls) {
        do {
            UIModel uiModelAnnot = cls.getAnnotation(UIModel.class);
            if (uiModelAnnot != null) {
                return true;
            }
            cls = cls.getSuperclass();
        } while (cls != null);
        return false;
    }

    private static void checkObjectFields(Object object) throws UnexpectedNullValue {
        final Class<?> objectClass = object.getClass();
        // Computed once per object, and only decides whether this object's own nulls are reported;
        // non-null field values are still walked, so UIModel classes nested inside unannotated
        // ones are still checked.
        final boolean checkFields = isNullCheckEnabledForClass(objectClass);
        // Includes private fields and fields inherited from superclasses, which is why
        // accessibility is forced below.
        for (Field field : FieldUtils.getAllFields(objectClass)) {
            if (Modifier.isStatic(field.getModifiers())) {
                continue;
            }
            field.setAccessible(true);
            final Object value;
            try {
                value = field.get(object);
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException("Error while reading value of field " + field.getName(), e);
            }
            if (checkFields) {
                // A field may be null if it carries javax Nullable, UINullable, or jspecify
                // Nullable on its type use.
                if (value == null && field.getAnnotation(Nullable.class) == null
                        && field.getAnnotation(UINullable.class) == null
                        && !field.getAnnotatedType().isAnnotationPresent(org.jspecify.annotations.Nullable.class)) {
                    // Transient fields are allowed to be null even without an annotation.
                    if (!Modifier.isTransient(field.getModifiers())) {
                        throw new UnexpectedNullValue(field.getName() + " (" + objectClass.getName() + ")", null);
                    }
                }
            }

            try {
                if (value != null) {
                    checkObject(value);
                }
            } catch (UnexpectedNullValue e) {
                // Outer segments use the bare field name; only the innermost segment carries the
                // class name.
                throw new UnexpectedNullValue(field.getName(), e);
            }
        }
    }

    private static void checkMap(Map<?, ?> map) throws UnexpectedNullValue {
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            try {
                final Object value = entry.getValue();
                if (value != null) {
                    checkObject(value);
                }
            } catch (UnexpectedNullValue e) {
                // The key is turned into text by string concatenation, so a null key shows up as
                // "null".
                throw new UnexpectedNullValue("" + entry.getKey(), e);
            }
        }
    }

    private static void checkCollection(Collection<?> collection) throws UnexpectedNullValue {
        // The index follows iterator order, so for sets the segment is only the visiting position.
        int i = 0;
        for (Object value : collection) {
            try {
                if (value != null) {
                    checkObject(value);
                }
            } catch (UnexpectedNullValue e) {
                throw new UnexpectedNullValue("" + i, e);
            }
            i++;
        }
    }

}
