/*
 * Keeps the type-name registry for one abstract base class: a two-way map between type strings and
 * concrete subclasses, plus an optional enum whose toString values must match the primary type
 * strings. The factory creates one instance per annotated class, fills it through storeMapping,
 * and then calls compareTypesAndEnumValues to check the enum in both directions. Readers then
 * resolve a JSON type string to a class, or a class to its primary type or enum constant. Every
 * method that touches the maps is synchronized on the instance, since storeMapping can still be
 * called after creation.
 */
package com.daltetra.dip.utils.polyjson;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;

public class PolyClassMetadata {
    /**
     * Keys are primary types and aliases alike, so several strings can point to the same subclass.
     */
    final private Map<String, Class<?>> typeToClass = new HashMap<>();
    /**
     * Holds only the primary type of each subclass and never an alias, so class-to-type lookups
     * always answer with the primary type.
     */
    final private Map<Class<?>, String> classToType = new HashMap<>();
    final private Class<?> annotatedClass;
    final private String typeProperty;
    final private PolyJSONAdapterFactory factory;

    /**
     * Both enum fields are null when the annotation names the NoEnumClass sentinel. Otherwise
     * typeToEnum maps each constant's toString() to that constant.
     */
    @Nullable final private Class<? extends Enum<?>> enumClass;
    @Nullable final private Map<String, Enum<?>> typeToEnum;

    public PolyClassMetadata(PolyJSONAdapterFactory factory, Class<?> annotatedClass, String typeProperty, Class<? extends Enum<?>> enumClass) {
        this.factory = factory;
        this.annotatedClass = annotatedClass;
        this.typeProperty = typeProperty;

        // Identity comparison against the sentinel class that the annotation uses to mean "no
        // enum".
        if (enumClass == PolyJSON.NoEnumClass.class) {
            this.typeToEnum = null;
            this.enumClass = null;
        } else {
            this.typeToEnum = listEnumValues(enumClass);
            this.enumClass = enumClass;
        }
    }

    /**
     * Calls the static values() method that every enum has, by reflection because the enum is only
     * known through a wildcard type. Each constant is keyed by toString(), not name(), so an enum
     * that overrides toString changes the type strings it expects. Any reflection or collection
     * failure is rethrown as IllegalArgumentException.
     */
    private static Map<String, Enum<?>> listEnumValues(Class<? extends Enum<?>> enumClass) {
        Enum<?>[] enumValues;
        Map<String, Enum<?>> valueToEnum;
        try {
            Method m = enumClass.getMethod("values");
            // The receiver is null because values() is static.
            enumValues = (Enum[]) m.invoke(null);
            valueToEnum = Arrays.stream(enumValues).collect(Collectors.toMap(Enum::toString, Function.identity()));
        } catch (Exception e) {
            throw new IllegalArgumentException("Cannot list values of enum " + enumClass, e);
        }
        if (valueToEnum.size() != enumValues.length) {
            throw new IllegalArgumentException("Enum " + enumClass + " contains duplicate values: " + StringUtils.join(enumValues, ","));
        }
        return valueToEnum;
    }

    public Class<?> getAnnotatedClass() {
        return this.annotatedClass;
    }

    public String getTypeProperty() {
        return typeProperty;
    }

    public PolyJSONAdapterFactory getFactory() {
        return this.factory;
    }

    synchronized String getTypeFromClass(Class<?> clazz) {
        return classToType.get(clazz);
    }

    /**
     * Maps the class to its primary type, then to the constant whose toString equals that type.
     * Returns null when the class is unmapped or no enum is configured. The nested synchronized
     * call re-enters the same monitor, which Java allows.
     */
    synchronized Enum<?> getEnumFromClass(Class<?> clazz) {
        String type = getTypeFromClass(clazz);
        if (type == null || typeToEnum == null) {
            return null;
        } else {
            return typeToEnum.get(type);
        }
    }

    /**
     * Maps an alias or a primary type to the primary type. Example: with Circle registered as
     * "circle" and alias "round", "round" gives Circle, and Circle gives "circle". An unknown
     * string gives null, because HashMap.get(null) finds no entry.
     */
    synchronized String getCanonicalType(String type) {
        return classToType.get(typeToClass.get(type));
    }

    public synchronized Class<?> getClassFromType(String type) {
        return typeToClass.get(type);
    }

    /**
     * Alias keys are included as well. In the example above, both "circle" and "round" are
     * returned for any baseClass that Circle extends.
     */
    synchronized List<String> getAllPossibleTypesFromBaseClass(Class<?> baseClass) {
        return typeToClass.entrySet().stream().filter(entry -> baseClass.isAssignableFrom(entry.getValue())).map(Entry::getKey).collect(Collectors.toList());
    }

    /**
     * Returns a copy, so callers can iterate it without holding this lock and are not affected by
     * later registrations.
     */
    synchronized List<Class<?>> listSubClasses() {
        return new ArrayList<>(classToType.keySet());
    }

    /**
     * Every check runs before the first put, so a rejected registration leaves both maps
     * unchanged.
     */
    synchronized void storeMapping(String type, String[] typeAliases, Class<?> subClass) {
        if (type == null) {
            throw new IllegalArgumentException("Type cannot be null");
        }
        // The subclass must be a strict, concrete descendant of the annotated class: not the class
        // itself, not an interface, not abstract.
        if (subClass == null || !annotatedClass.isAssignableFrom(subClass) || annotatedClass.equals(subClass) || subClass.isInterface() || Modifier.isAbstract(subClass.getModifiers())) {
            throw new IllegalArgumentException("Expected " + subClass + " to be a concrete subclass of " + annotatedClass);
        }
        try {
            // getDeclaredConstructor() with no arguments finds a no-arg constructor of any
            // visibility. A non-static inner class has none, because its constructors take the
            // enclosing instance.
            subClass.getDeclaredConstructor();
        } catch (NoSuchMethodException ex) {
            throw new IllegalArgumentException(subClass + " should have a default constructor (or cannot be a non-static inner class)");
        }
        Class<?> existingSubclassForType = typeToClass.get(type);
        if (existingSubclassForType != null) {
            throw new IllegalArgumentException("Could not register " + subClass + " because " + existingSubclassForType +
                    " already registered for type \"" + type + "\" in " + annotatedClass);
        }
        for (String typeAlias : typeAliases) {
            existingSubclassForType = typeToClass.get(typeAlias);
            if (existingSubclassForType != null) {
                throw new IllegalArgumentException("Could not register " + subClass + " because " + existingSubclassForType +
                        " already registered for type \"" + type + "\" in " + annotatedClass);
            }
        }
        String existingTypeForSubclass = classToType.get(subClass);
        if (existingTypeForSubclass != null) {
            throw new IllegalArgumentException(subClass + " already registered with type \"" + existingTypeForSubclass + "\" in " + annotatedClass);
        }
        // Aliases go only into typeToClass, so they resolve on lookup but are never reported as a
        // class's type.
        typeToClass.put(type, subClass);
        classToType.put(subClass, type);
        for (String typeAlias : typeAliases) {
            typeToClass.put(typeAlias, subClass);
        }
    }

    /**
     * Does nothing when no enum is configured. Otherwise the set of primary types must equal the
     * set of enum strings. Aliases are ignored by the first check and cannot satisfy the second.
     */
    public synchronized void compareTypesAndEnumValues() {
        if (typeToEnum == null) return;

        // Check that enum contains all entries in the type mapping
        for (Entry<Class<?>, String> entry : classToType.entrySet()) {
            String type = entry.getValue();
            Class<?> clazz = entry.getKey();
            if (!typeToEnum.containsKey(type)) {
                throw new IllegalArgumentException("Could not register " + clazz + " because enum " + enumClass + " does not contain value " + type + " (expected one of " + StringUtils.join(typeToEnum.keySet(), ",") + ")");
            }
        }

        // Check that type mapping contains all entries in the enum
        for (String type : typeToEnum.keySet()) {
            Class<?> clazz = typeToClass.get(type);
            // An enum value that is only an alias fails here. Example: enum {CIRCLE, ROUND} with
            // Circle mapped as "CIRCLE" plus alias "ROUND": "ROUND" leads to Circle, whose primary
            // type "CIRCLE" differs, so this throws.
            if (clazz == null || !Objects.equals(classToType.get(clazz), type)) {
                throw new IllegalArgumentException("Value \"" + type + "\" in enum " + enumClass + " does not have a correspond mapping in @PolyJSON annotated " + annotatedClass);
            }
        }
    }
}
