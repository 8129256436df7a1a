/*
 * Turns Java reflection types into TSMappedType descriptions from which TypeScript is generated.
 * mapType dispatches on the kind of Type: type variables keep their name, wildcards use their
 * first upper bound, generic arrays, collections and maps become containers, and other
 * parameterized types wrap their raw class. mapClass handles a plain class in a fixed order:
 * custom mappings, UIType, built-in types, the cache, foreign mappings, then scanned classes.
 * Foreign, scanned class and enum mappings are cached in mappedClasses, a scanned class before its
 * fields are filled, so the recursion ends on cycles. mapTypeAndGenerateUnion also walks the
 * subclass tree, and getAllMappedTypes lists everything reached.
 */
package com.daltetra.dip.utils.j3ts;

import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.j3ts.TSMappedType.MappedField;
import com.daltetra.dip.utils.j3ts.TSMappedType.TSType;
import com.daltetra.dip.utils.polyjson.Mapping;
import com.daltetra.dip.utils.polyjson.PolyJSON;
import com.daltetra.j2ts.annotations.UIData;
import com.daltetra.j2ts.annotations.UIField;
import com.daltetra.j2ts.annotations.UIIgnore;
import com.daltetra.j2ts.annotations.UIModel;
import com.daltetra.j2ts.annotations.UINotRequired;
import com.daltetra.j2ts.annotations.UINullable;
import com.daltetra.j2ts.annotations.UIType;
import com.google.gson.JsonElement;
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
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Maps Java types to TypeScript types, following the fields of each class of the scanned roots.
 */
public class TSTypeMapper {
    private final ClassScanner classScanner;
    /**
     * Searched in list order by class name; the first mapping that knows the class wins.
     */
    private final List<TSMappedType.ForeignMapping> foreignMappings;
    /**
     * Checked before anything else in mapClass, so an entry here overrides even String or a
     * collection class.
     */
    private final Map<Class<?>, String> customMappings;
    /** Classes and enums, in the order they were reached */
    private final Map<Class<?>, TSMappedType> mappedClasses = new LinkedHashMap<>();
    /**
     * Matches a capitalized Outer.Inner pair, e.g. in "Foo.Bar[] | null" group 1 is Foo and group
     * 2 is Bar.
     */
    private static final Pattern NESTED_CLASS_NAME = Pattern.compile("\\b([A-Z]\\w*)\\.([A-Z]\\w*)\\b");

    public TSTypeMapper(ClassScanner classScanner, List<TSMappedType.ForeignMapping> foreignMappings, Map<Class<?>, String> customMappings) {
        this.classScanner = classScanner;
        this.foreignMappings = foreignMappings;
        this.customMappings = customMappings;
    }

    /**
     * Maps an entry point, and all its subclasses in the scanned roots, which its union lists
     */
    public TSMappedType mapTypeAndGenerateUnion(Class<?> clazz) {
        TSMappedType mt = mapType(clazz, "entry point");
        // Only a class mapped from the scanned roots gets a union; an inline, enum or foreign
        // mapping is returned as is.
        if (mt.type == TSType.CLASS && mt.foreignMapping == null) {
            mt.generateUnion = true;
            mapSubclasses(mt, clazz);
        }
        return mt;
    }

    /**
     * Walks the subclass tree depth first; the contains check keeps one entry per subclass in this
     * parent's list and only a new entry is followed down.
     */
    private void mapSubclasses(TSMappedType mt, Class<?> clazz) {
        for (Class<?> subclass : classScanner.getDirectSubclasses(clazz)) {
            TSMappedType subMt = mapType(subclass, "subclass of " + clazz.getName());
            // A subclass that maps to anything but CLASS, an enum for instance, is left out
            // together with its own subclasses.
            if (subMt.type == TSType.CLASS && !mt.subclasses.contains(subMt)) {
                mt.subclasses.add(subMt);
                mapSubclasses(subMt, subclass);
            }
        }
    }

    public List<TSMappedType> getAllMappedTypes() {
        // A new list in first-reached order, so callers cannot change the cache through it.
        return new ArrayList<>(mappedClasses.values());
    }

    /**
     * The expression is written verbatim and is never put in mappedClasses.
     */
    private static TSMappedType inline(String expression, Type javaType, String via) {
        return new TSMappedType(TSType.INLINE, javaType, expression, via);
    }

    private static TSMappedType container(TSType type, Type javaType, String via, TSMappedType element) {
        // The container's name is the constant's name, e.g. "ARRAY"; its one type parameter is the
        // element type, for a MAP the value type only.
        TSMappedType mt = new TSMappedType(type, javaType, type.name(), via);
        mt.typeParameters.add(element);
        return mt;
    }

    /**
     * The type that an annotation writes as is. An Outer.Inner name in it, a nested class of the
     * package of the class that bears the annotation, is written under its generated name and imported.
     */
    private TSMappedType fromUIType(UIType uiType, Type javaType, String via, Class<?> annotated) {
        List<TSMappedType> imports = new ArrayList<>();
        StringBuilder expression = new StringBuilder();
        // For "Foo.Bar | null" on a class of package p, the class p.Foo$Bar is looked up; if it
        // exists the text becomes its generated name, "Bar", and it is imported; otherwise the
        // text stays as written.
        Matcher name = NESTED_CLASS_NAME.matcher(uiType.value());
        while (name.find()) {
            String replacement = name.group();
            try {
                // Loaded without initialization, so no static initializer runs, and with the
                // annotated class's loader so the same class is found as at runtime.
                TSMappedType nested = mapType(Class.forName(annotated.getPackageName() + "." + name.group(1) + "$" + name.group(2), false, annotated.getClassLoader()), via);
                replacement = nested.name;
                imports.add(nested);
            } catch (ClassNotFoundException e) {
                // not a class: written as is
            }
            // quoteReplacement makes '$' and '\' in the replacement literal rather than group
            // references.
            name.appendReplacement(expression, Matcher.quoteReplacement(replacement));
        }
        // Copies the text after the last match, or all of it when nothing matched.
        name.appendTail(expression);
        TSMappedType mt = inline(expression.toString(), javaType, via);
        mt.manualImports.addAll(imports);
        // Listed manual imports are mapped too, which also adds scanned ones to mappedClasses.
        for (Class<?> manualImport : uiType.manualImports()) {
            mt.manualImports.add(mapType(manualImport, via));
        }
        return mt;
    }

    public TSMappedType mapType(Type type, String via) {
        if (type instanceof TypeVariable) {
            return new TSMappedType(TSType.TYPE_VARIABLE, type, ((TypeVariable<?>) type).getName(), via);
        }
        if (type instanceof WildcardType) {
            // A "? super X" wildcard has Object as its upper bound, so it maps as Object, not X.
            return mapType(((WildcardType) type).getUpperBounds()[0], via);
        }
        if (type instanceof GenericArrayType) {
            return container(TSType.ARRAY, type, via, mapType(((GenericArrayType) type).getGenericComponentType(), via));
        }
        if (type instanceof ParameterizedType) {
            ParameterizedType pt = (ParameterizedType) type;
            Class<?> raw = (Class<?>) pt.getRawType();
            Type[] args = pt.getActualTypeArguments();
            // List<Foo> becomes an ARRAY of Foo.
            if (Collection.class.isAssignableFrom(raw) && args.length == 1) {
                return container(TSType.ARRAY, type, via, mapType(args[0], via));
            }
            // Map<String, Foo> becomes a MAP of Foo; the key type is not kept.
            if (Map.class.isAssignableFrom(raw) && args.length == 2) {
                return container(TSType.MAP, type, via, mapType(args[1], via));
            }
            TSMappedType rawMt = mapType(raw, via);
            // When the raw class maps to anything but a scanned or foreign class (custom mapping,
            // enum, inline) the type arguments are dropped.
            if (rawMt.type != TSType.CLASS) {
                return rawMt;
            }
            // A new object on each call, sharing the raw class's name and pointing at its cached
            // mapping.
            TSMappedType parametrized = new TSMappedType(TSType.PARAMETRIZED_TYPE, type, rawMt.name, via);
            parametrized.rawType = rawMt;
            for (Type arg : args) {
                parametrized.typeParameters.add(mapType(arg, via));
            }
            return parametrized;
        }
        // Every other Type reaching here must be a Class; the cast throws otherwise.
        return mapClass((Class<?>) type, via);
    }

    private TSMappedType mapClass(Class<?> clazz, String via) {
        // Order matters: custom mappings and a class-level UIType come before the built-in types,
        // so they can redefine String or a number type.
        if (customMappings.containsKey(clazz)) return inline(customMappings.get(clazz), clazz, via);
        if (clazz.isAnnotationPresent(UIType.class)) return fromUIType(clazz.getAnnotation(UIType.class), clazz, via, clazz);
        if (clazz == String.class || clazz == char.class || clazz == Character.class) return inline("string", clazz, via);
        if (clazz == boolean.class || clazz == Boolean.class) return inline("boolean", clazz, via);
        // Reached by every primitive but boolean and char, so long and double also become
        // "number", as do Number subclasses such as BigDecimal.
        if (clazz.isPrimitive() || Number.class.isAssignableFrom(clazz)) return inline("number", clazz, via);
        // A byte[] becomes an ARRAY of number.
        if (clazz.isArray()) return container(TSType.ARRAY, clazz, via, mapType(clazz.getComponentType(), via));
        // A raw collection or map has no element type to read, so its elements are "any".
        if (Collection.class.isAssignableFrom(clazz)) return container(TSType.ARRAY, clazz, via, inline("any", Object.class, via));
        if (Map.class.isAssignableFrom(clazz)) return container(TSType.MAP, clazz, via, inline("any", Object.class, via));

        // Looked up only after the built-in cases, which are never cached.
        TSMappedType mt = mappedClasses.get(clazz);
        if (mt != null) {
            return mt;
        }
        for (TSMappedType.ForeignMapping foreignMapping : foreignMappings) {
            TSMappedType.PersistedTypeMeta meta = foreignMapping.javaToTs.get(clazz.getName());
            if (meta != null) {
                mt = new TSMappedType(meta.isEnum ? TSType.ENUM : TSType.CLASS, clazz, meta.tsName, via);
                mt.foreignMapping = foreignMapping;
                // A foreign type keeps the definition file recorded in its mapping, not one of the
                // scanned roots.
                mt.tsDefinitionFileNoExt = RelFile.fromPath(meta.tsFile);
                mappedClasses.put(clazz, mt);
                return mt;
            }
        }
        if (!classScanner.isScanned(clazz)) {
            // Enums of libraries are written by their names; other library classes are not translated
            return inline(clazz.isEnum() ? "string" : "any", clazz, via);
        }
        // Cached before its fields and superclass are mapped, so a class reached again while it is
        // being filled (a field of its own type, say) returns this same object.
        mt = new TSMappedType(clazz.isEnum() ? TSType.ENUM : TSType.CLASS, clazz, nameOf(clazz), via);
        mt.tsDefinitionFileNoExt = classScanner.getDefinitionFileNoExt(clazz);
        UIModel uiModel = clazz.getAnnotation(UIModel.class);
        if (uiModel != null) {
            // UIModel can add the type to an index and declare fields that exist only on the
            // TypeScript side.
            mt.addToIndex = uiModel.index();
            for (UIField extraField : uiModel.extraFields()) {
                mt.extraFields.put(extraField.name(), extraField.value());
            }
        }
        mappedClasses.put(clazz, mt);
        // An enum gets its JSON values and no fields, superclass or interfaces.
        if (clazz.isEnum()) {
            mt.enumValues = new ArrayList<>();
            for (Object constant : clazz.getEnumConstants()) {
                mt.enumValues.add(enumValue((Enum<?>) constant));
            }
            return mt;
        }
        fillClass(mt, clazz);
        return mt;
    }

    private void fillClass(TSMappedType mt, Class<?> clazz) {
        String fieldVia = "field of " + clazz.getName();
        // Type parameters are kept by name, e.g. T, so field types that use them match.
        for (TypeVariable<?> typeVariable : clazz.getTypeParameters()) {
            mt.typeParameters.add(mapType(typeVariable, fieldVia));
        }
        mt.concrete = !clazz.isInterface() && !Modifier.isAbstract(clazz.getModifiers());
        // Interfaces have no superclass; Object and Record are not extended in TypeScript.
        if (clazz.getSuperclass() != null && clazz.getSuperclass() != Object.class && clazz.getSuperclass() != Record.class) {
            TSMappedType superclass = mapType(clazz.getGenericSuperclass(), "superclass of " + clazz.getName());
            // A superclass that maps to inline "any" (an unscanned library class) cannot be
            // extended; the class is still generated, with a problem noted.
            if (superclass.type == TSType.CLASS || superclass.type == TSType.PARAMETRIZED_TYPE) {
                mt.superclass = superclass;
            } else {
                mt.problem = "Unable to extend " + clazz.getGenericSuperclass().getTypeName();
            }
        }
        for (Type itf : clazz.getGenericInterfaces()) {
            TSMappedType itfMt = mapType(itf, "interface of " + clazz.getName());
            // Interfaces that map to anything else are dropped without a problem.
            if (itfMt.type == TSType.CLASS || itfMt.type == TSType.PARAMETRIZED_TYPE) {
                mt.implementedInterfaces.add(itfMt);
            }
        }
        // The type property comes from the nearest annotated ancestor; the type value is set only
        // when a mapping names exactly this class, the last one if several do.
        PolyJSON polyJSON = findPolyJSON(clazz);
        if (polyJSON != null) {
            mt.polyJsonTypeProperty = polyJSON.typeProperty();
            for (Mapping mapping : polyJSON.value()) {
                if (mapping.value() == clazz) {
                    mt.polyJsonType = mapping.type();
                }
            }
        }
        mt.fields = new ArrayList<>();
        // Only fields declared here; inherited ones come through the superclass mapping.
        for (Field field : serializedFields(clazz)) {
            if (field.isAnnotationPresent(UIIgnore.class)) {
                continue;
            }
            SerializedName serializedName = field.getAnnotation(SerializedName.class);
            // The TypeScript name follows SerializedName so it matches the JSON Gson writes.
            String name = serializedName != null ? serializedName.value() : field.getName();
            // A field's own UIType replaces the mapping of its Java type; Outer.Inner names in it
            // are looked up in the declaring class's package.
            TSMappedType fieldType = field.isAnnotationPresent(UIType.class)
                    ? fromUIType(field.getAnnotation(UIType.class), field.getGenericType(), fieldVia, clazz)
                    : mapType(field.getGenericType(), fieldVia);
            mt.fields.add(new MappedField(name, fieldType, field.isAnnotationPresent(UINotRequired.class), field.isAnnotationPresent(UINullable.class)));
        }
        for (Field field : clazz.getDeclaredFields()) {
            // Static fields marked UIData are read and stored as JSON text; when reads fail, the
            // last failure is the problem kept.
            if (field.isAnnotationPresent(UIData.class) && Modifier.isStatic(field.getModifiers())) {
                try {
                    field.setAccessible(true);
                    mt.constants.put(field.getName(), JSON.gson().toJson(field.get(null)));
                } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
                    mt.problem = "Unable to read " + field.getName() + ": " + e;
                }
            }
        }
    }

    /**
     * The name of a generated type: the simple name of a top-level class, the names below the
     * top-level class for a nested one (they share its file)
     */
    static String nameOf(Class<?> clazz) {
        if (clazz.getEnclosingClass() == null) {
            return clazz.getSimpleName();
        }
        Class<?> topLevel = clazz;
        while (topLevel.getEnclosingClass() != null) {
            topLevel = topLevel.getEnclosingClass();
        }
        // For a.b.Outer$Inner$Deep the top-level name a.b.Outer plus '$' is cut off, leaving
        // Inner$Deep, written InnerDeep.
        return clazz.getName().substring(topLevel.getName().length() + 1).replace("$", "");
    }

    /** The JSON value of an enum constant (its name, unless serialized otherwise) */
    static String enumValue(Enum<?> constant) {
        // Serialized with the shared Gson, so a constant renamed by SerializedName yields its JSON
        // name; a non-primitive result falls back to name().
        JsonElement json = JSON.gson().toJsonTree(constant);
        return json.isJsonPrimitive() ? json.getAsString() : constant.name();
    }

    /** The PolyJSON annotation of the class or of its nearest annotated superclass */
    static PolyJSON findPolyJSON(Class<?> clazz) {
        // Starts at the class itself and follows superclasses only; annotations on interfaces are
        // not found.
        for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
            if (c.isAnnotationPresent(PolyJSON.class)) {
                return c.getAnnotation(PolyJSON.class);
            }
        }
        return null;
    }

    /** The fields that JSON writes, declared by the class itself */
    static List<Field> serializedFields(Class<?> clazz) {
        List<Field> out = new ArrayList<>();
        for (Field field : clazz.getDeclaredFields()) {
            int modifiers = field.getModifiers();
            // Static and transient fields are left out as Gson does by default; synthetic fields,
            // such as an inner class's reference to its outer instance, are left out too.
            if (!Modifier.isStatic(modifiers) && !Modifier.isTransient(modifiers) && !field.isSynthetic()) {
                out.add(field);
            }
        }
        return out;
    }
}
