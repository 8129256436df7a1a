/*
 * Walks Java types by reflection and turns each into a PyMappedType. Primitives, strings, arrays,
 * collections and maps become inline types. Classes and enums of the scanned roots are created
 * once, cached in mappedClasses, and filled by mapping their superclass, interfaces, PolyJSON
 * subclasses and serialized fields in turn. mapTypeAndGenerateUnion starts from an entry point and
 * also pulls in the subclasses the ClassScanner finds. getAllMappedTypes then orders the cache so
 * that each type comes after its bases.
 */
package com.daltetra.dip.utils.j3ts;

import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.j3ts.PyMappedType.MappedEnumValue;
import com.daltetra.dip.utils.j3ts.PyMappedType.MappedField;
import com.daltetra.dip.utils.j3ts.PyMappedType.PyType;
import com.daltetra.dip.utils.polyjson.Mapping;
import com.daltetra.dip.utils.polyjson.PolyJSON;
import com.daltetra.j2py.annotations.PyNullable;
import com.google.gson.annotations.SerializedName;

import java.lang.reflect.Field;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.lang.reflect.WildcardType;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

/**
 * Maps Java types to Python types, following the fields of each class of the scanned roots.
 */
public class PyTypeMapper {
    /**
     * Decides which classes belong to the scanned roots, since only those become CLASS or ENUM
     * entries, and supplies their direct subclasses and definition files.
     */
    private final ClassScanner classScanner;
    /** Classes and enums, in the order they were reached */
    private final Map<Class<?>, PyMappedType> mappedClasses = new LinkedHashMap<>();

    public PyTypeMapper(ClassScanner classScanner) {
        this.classScanner = classScanner;
    }

    /**
     * Maps an entry point, and all its subclasses in the scanned roots, which its union lists
     */
    public PyMappedType mapTypeAndGenerateUnion(Class<?> clazz) {
        PyMappedType mt = mapType(clazz, "entry point");
        // Enums and inline types have no subclasses to list, so only classes get a union.
        if (mt.type == PyType.CLASS) {
            mt.generateUnion = true;
            mapSubclasses(mt, clazz);
        }
        return mt;
    }

    private void mapSubclasses(PyMappedType mt, Class<?> clazz) {
        for (Class<?> subclass : classScanner.getDirectSubclasses(clazz)) {
            PyMappedType subMt = mapType(subclass, "subclass of " + clazz.getName());
            // mapType returns the cached instance for a scanned class, so the contains check skips
            // a subclass reached twice, for instance through two interfaces. Enum subclasses are
            // not listed.
            if (subMt.type == PyType.CLASS && !mt.subclasses.contains(subMt)) {
                mt.subclasses.add(subMt);
                mapSubclasses(subMt, subclass);
            }
        }
    }

    /**
     * Classes and enums, each after its superclass and interfaces: Python evaluates base classes
     * when it defines a class
     */
    public List<PyMappedType> getAllMappedTypes() {
        LinkedHashSet<PyMappedType> ordered = new LinkedHashSet<>();
        // Runs in discovery order; each type pulls its bases in ahead of itself.
        for (PyMappedType mt : mappedClasses.values()) {
            addAfterBases(mt, ordered);
        }
        return new ArrayList<>(ordered);
    }

    private static void addAfterBases(PyMappedType mt, LinkedHashSet<PyMappedType> ordered) {
        // Stops on a missing superclass and on types already placed. Library types are skipped
        // too, since they are mapped to UNKNOWN, ANY or STRING and get no definition.
        if (mt == null || ordered.contains(mt) || (mt.type != PyType.CLASS && mt.type != PyType.ENUM)) {
            return;
        }
        // Uses rawSuperclass because the generic superclass may be a PARAMETRIZED_TYPE, which the
        // type check above would skip.
        addAfterBases(mt.rawSuperclass, ordered);
        for (PyMappedType itf : mt.implementedInterfaces) {
            // A parametrized interface such as Foo<Bar> places its class Foo.
            addAfterBases(itf.type == PyType.PARAMETRIZED_TYPE ? itf.rawJavaType : itf, ordered);
        }
        // With C extends B extends A and C reached first, this yields A, B, C.
        ordered.add(mt);
    }

    private PyMappedType simple(PyType type, Type javaType, String via) {
        // Inline types are named after their PyType (for example "STRING") and are new objects
        // each time, not cached.
        return new PyMappedType(type, javaType, type.name(), via);
    }

    public PyMappedType mapType(Type type, String via) {
        if (type instanceof TypeVariable) {
            return new PyMappedType(PyType.TYPE_VARIABLE, type, ((TypeVariable<?>) type).getName(), via);
        }
        if (type instanceof WildcardType) {
            // A wildcard maps to its first upper bound: "? extends Foo" gives Foo, while "?" and
            // "? super X" give Object, which maps to ANY.
            return mapType(((WildcardType) type).getUpperBounds()[0], via);
        }
        if (type instanceof GenericArrayType) {
            PyMappedType list = simple(PyType.LIST, type, via);
            list.typeParameters.add(mapType(((GenericArrayType) type).getGenericComponentType(), via));
            return list;
        }
        if (type instanceof ParameterizedType) {
            ParameterizedType pt = (ParameterizedType) type;
            Class<?> raw = (Class<?>) pt.getRawType();
            Type[] args = pt.getActualTypeArguments();
            // The argument counts guard the shortcuts: a Collection or Map subtype with other
            // arity falls through to its raw class, where mapClass makes it a list of ANY or a
            // str-to-ANY map.
            if (Collection.class.isAssignableFrom(raw) && args.length == 1) {
                PyMappedType list = simple(PyType.LIST, type, via);
                list.typeParameters.add(mapType(args[0], via));
                return list;
            }
            if (Map.class.isAssignableFrom(raw) && args.length == 2) {
                PyMappedType map = simple(PyType.MAP, type, via);
                map.typeParameters.add(mapType(args[0], via));
                map.typeParameters.add(mapType(args[1], via));
                return map;
            }
            // A raw class that is not a scanned class, such as a library generic, is returned as
            // is and its type arguments are dropped.
            PyMappedType rawMt = mapType(raw, via);
            if (rawMt.type != PyType.CLASS) {
                return rawMt;
            }
            PyMappedType parametrized = new PyMappedType(PyType.PARAMETRIZED_TYPE, type, rawMt.getName(), via);
            // The raw class is kept so that getAllMappedTypes can order a parametrized interface
            // by its class.
            parametrized.rawJavaType = rawMt;
            for (Type arg : args) {
                parametrized.typeParameters.add(mapType(arg, via));
            }
            return parametrized;
        }
        // Only plain Class objects remain at this point; another Type implementation would fail
        // this cast.
        return mapClass((Class<?>) type, via);
    }

    private PyMappedType mapClass(Class<?> clazz, String via) {
        // The order matters: char is primitive and float and double are primitives or Numbers, so
        // they must be matched before the catch-all below. That catch-all maps long, Integer or
        // BigDecimal to INT.
        if (clazz == String.class || clazz == char.class || clazz == Character.class) return simple(PyType.STRING, clazz, via);
        if (clazz == boolean.class || clazz == Boolean.class) return simple(PyType.BOOLEAN, clazz, via);
        if (clazz == float.class || clazz == double.class || clazz == Float.class || clazz == Double.class) return simple(PyType.FLOAT, clazz, via);
        if (clazz.isPrimitive() || Number.class.isAssignableFrom(clazz)) return simple(PyType.INT, clazz, via);
        if (clazz.isArray()) {
            PyMappedType list = simple(PyType.LIST, clazz, via);
            list.typeParameters.add(mapType(clazz.getComponentType(), via));
            return list;
        }
        // Raw collections and maps carry no element types, so they become a list of ANY and a
        // str-to-ANY map.
        if (Collection.class.isAssignableFrom(clazz)) {
            PyMappedType list = simple(PyType.LIST, clazz, via);
            list.typeParameters.add(simple(PyType.ANY, Object.class, via));
            return list;
        }
        if (Map.class.isAssignableFrom(clazz)) {
            PyMappedType map = simple(PyType.MAP, clazz, via);
            map.typeParameters.add(simple(PyType.STRING, String.class, via));
            map.typeParameters.add(simple(PyType.ANY, Object.class, via));
            return map;
        }
        if (!classScanner.isScanned(clazz)) {
            // Enums of libraries are written by their names; other library classes are not translated
            if (clazz.isEnum()) return simple(PyType.STRING, clazz, via);
            // Object and Gson classes (such as a JSON element) become ANY; other library classes
            // are marked UNKNOWN.
            return simple(clazz == Object.class || clazz.getName().startsWith("com.google.gson.") ? PyType.ANY : PyType.UNKNOWN, clazz, via);
        }
        // A scanned class maps to a single shared instance, so the via of its first visit is the
        // one kept.
        PyMappedType mt = mappedClasses.get(clazz);
        if (mt != null) {
            return mt;
        }
        mt = new PyMappedType(clazz.isEnum() ? PyType.ENUM : PyType.CLASS, clazz, TSTypeMapper.nameOf(clazz), via);
        mt.definitionFileNoExt = classScanner.getDefinitionFileNoExt(clazz);
        // Cached before it is filled, so a class whose field, superclass or subclass refers back
        // to it gets this partly filled instance instead of recursing without end.
        mappedClasses.put(clazz, mt);
        if (clazz.isEnum()) {
            mt.enumValues = new ArrayList<>();
            for (Object constant : clazz.getEnumConstants()) {
                // Enum values go through TSTypeMapper.enumValue, so the Python and TypeScript
                // outputs agree on each constant's serialized value.
                mt.enumValues.add(new MappedEnumValue(((Enum<?>) constant).name(), TSTypeMapper.enumValue((Enum<?>) constant)));
            }
            return mt;
        }
        fillClass(mt, clazz);
        return mt;
    }

    private void fillClass(PyMappedType mt, Class<?> clazz) {
        String fieldVia = "field of " + clazz.getName();
        for (TypeVariable<?> typeVariable : clazz.getTypeParameters()) {
            mt.typeParameters.add(mapType(typeVariable, fieldVia));
        }
        // A class is concrete only if it is neither an interface nor abstract; unions list only
        // concrete classes.
        mt.concrete = !clazz.isInterface() && !Modifier.isAbstract(clazz.getModifiers());
        mt.hasJavaSubclasses = classScanner.hasSubclasses(clazz);
        // Interfaces and Object have a null superclass; Object and Record bring no fields, so they
        // are not recorded as bases.
        if (clazz.getSuperclass() != null && clazz.getSuperclass() != Object.class && clazz.getSuperclass() != Record.class) {
            mt.rawSuperclass = mapType(clazz.getSuperclass(), "superclass of " + clazz.getName());
            // For B extends A<String>, rawSuperclass is the cached class A and superclass is the
            // parametrized A with a str argument. Without type arguments both are the same A.
            mt.superclass = mapType(clazz.getGenericSuperclass(), "superclass of " + clazz.getName());
        }
        for (Type itf : clazz.getGenericInterfaces()) {
            PyMappedType itfMt = mapType(itf, "interface of " + clazz.getName());
            // Library interfaces map to UNKNOWN or ANY and are left out of the bases.
            if (itfMt.type == PyType.CLASS || itfMt.type == PyType.PARAMETRIZED_TYPE) {
                mt.implementedInterfaces.add(itfMt);
            }
        }

        PolyJSON polyJSON = TSTypeMapper.findPolyJSON(clazz);
        if (polyJSON != null) {
            try {
                mt.polyJsonMeta = JSON.getPolyJsonMeta(clazz);
            } catch (RuntimeException e) {
                mt.problem = "Invalid PolyJSON mapping: " + e.getMessage();
            }
        }
        if (mt.polyJsonMeta != null) {
            mt.hasPolyJsonAnnotation = clazz.isAnnotationPresent(PolyJSON.class);
            mt.polyJsonSubclasses = new ArrayList<>();
            // The entry for clazz itself gives its type tag, entries for its subclasses are mapped
            // and thus pulled in, and entries for unrelated classes are ignored.
            for (Mapping mapping : polyJSON.value()) {
                if (mapping.value() == clazz) {
                    mt.polyJsonType = mapping.type();
                } else if (clazz.isAssignableFrom(mapping.value())) {
                    mt.polyJsonSubclasses.add(mapType(mapping.value(), "PolyJSON subclass of " + clazz.getName()));
                }
            }
        }

        mt.typeFields = new ArrayList<>();
        for (Field field : TSTypeMapper.serializedFields(clazz)) {
            SerializedName serializedName = field.getAnnotation(SerializedName.class);
            // Uses the @SerializedName value when present, which is the key Gson writes; otherwise
            // it uses the Java field name.
            String name = serializedName != null ? serializedName.value() : field.getName();
            boolean optional = field.isAnnotationPresent(PyNullable.class);
            // Mapping each field's generic type pulls every referenced scanned class into the
            // cache.
            mt.typeFields.add(new MappedField(name, mapType(field.getGenericType(), fieldVia), optional));
        }
    }
}
