package com.daltetra.dip.utils.j3ts;

import com.daltetra.dip.transactions.fs.RelFile;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A Java type as the TypeScript generator sees it: a class (written as an interface and a type),
 * an enum (a union of string literals), or a type written inline (string, number, arrays, ...).
 */
public class TSMappedType {
    public enum TSType {
        CLASS, ENUM, INLINE, ARRAY, MAP, PARAMETRIZED_TYPE, TYPE_VARIABLE
    }

    /** Types already translated in another module, which are imported from there */
    public static class ForeignMapping {
        public File sourceDirectory;
        public Map<String, PersistedTypeMeta> javaToTs;
        public File importPathPrefix;
    }

    /** What the metadata file records of each generated type */
    public static class PersistedTypeMeta {
        public String javaType;
        public String tsName;
        public String tsFile;
        public boolean isEnum;
    }

    public static class MappedField {
        public final String name;
        public final TSMappedType mt;
        public final boolean optional;
        public final boolean nullable;

        public MappedField(String name, TSMappedType mt, boolean optional, boolean nullable) {
            this.name = name;
            this.mt = mt;
            this.optional = optional;
            this.nullable = nullable;
        }
    }

    public final TSType type;
    public final Type javaType;
    /** The name of a class, enum or type variable; the expression of an inline type */
    public final String name;
    private final String via;
    public String problem;

    /** File defining the type (classes and enums), else null */
    public RelFile tsDefinitionFileNoExt;
    /** Set when the type is imported from another module instead of being generated */
    public ForeignMapping foreignMapping;
    public boolean addToIndex = true;

    /** Type variables of a class, arguments of a parametrized type, element of an array, value of a map */
    public final List<TSMappedType> typeParameters = new ArrayList<>();
    public TSMappedType rawType;
    /** Generated types that an inline expression names, and which must be imported */
    public final List<TSMappedType> manualImports = new ArrayList<>();

    public List<MappedField> fields;
    /** Fields of UIModel.extraFields: name to TypeScript type */
    public final Map<String, String> extraFields = new LinkedHashMap<>();
    /** UIData constants: name to JSON value */
    public final Map<String, String> constants = new LinkedHashMap<>();
    public List<String> enumValues;
    public TSMappedType superclass;
    public final List<TSMappedType> implementedInterfaces = new ArrayList<>();
    public final List<TSMappedType> subclasses = new ArrayList<>();
    public boolean concrete;
    public boolean generateUnion;
    public String polyJsonTypeProperty;
    public String polyJsonType;

    public TSMappedType(TSType type, Type javaType, String name, String via) {
        this.type = type;
        this.javaType = javaType;
        this.name = name;
        this.via = via;
    }

    public String getNameForInterface() {
        return "_" + name;
    }

    public String explainTranslation() {
        return via;
    }

    public List<TSMappedType> listHierarchyRecursivelyIncludingSelf() {
        List<TSMappedType> out = new ArrayList<>();
        collectHierarchy(out);
        return out;
    }

    private void collectHierarchy(List<TSMappedType> out) {
        if (!out.contains(this)) {
            out.add(this);
            for (TSMappedType subclass : subclasses) {
                subclass.collectHierarchy(out);
            }
        }
    }

    public PersistedTypeMeta getPersistedTypeMeta() {
        PersistedTypeMeta meta = new PersistedTypeMeta();
        meta.javaType = javaType.getTypeName();
        meta.tsName = name;
        meta.tsFile = tsDefinitionFileNoExt.getFullPath();
        meta.isEnum = type == TSType.ENUM;
        return meta;
    }
}
