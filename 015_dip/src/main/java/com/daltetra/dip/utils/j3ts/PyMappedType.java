package com.daltetra.dip.utils.j3ts;

import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.utils.polyjson.PolyClassMetadata;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * A Java type as the Python generator sees it: a class (written as a TypedDict), an enum, or a
 * type written inline (str, int, List[...], ...).
 */
public class PyMappedType implements Comparable<PyMappedType> {
    public enum PyType {
        CLASS, ENUM, STRING, INT, FLOAT, BOOLEAN, LIST, MAP, ANY, PARAMETRIZED_TYPE, TYPE_VARIABLE, UNKNOWN
    }

    public static class MappedField {
        public final String name;
        public final PyMappedType mt;
        public final boolean optional;

        public MappedField(String name, PyMappedType mt, boolean optional) {
            this.name = name;
            this.mt = mt;
            this.optional = optional;
        }
    }

    public static class MappedEnumValue {
        public final String name;
        public final String value;

        public MappedEnumValue(String name, String value) {
            this.name = name;
            this.value = value;
        }
    }

    /** What the metadata file records of each generated type */
    public static class PersistedTypeMeta {
        public String javaType;
        public String pyName;
        public String definitionFile;
    }

    public final PyType type;
    public final Type javaType;
    private final String name;
    /** How the translation reached this type */
    private final String via;
    public String problem;
    /** File defining the type (classes and enums of the scanned roots), else null */
    public RelFile definitionFileNoExt;

    /** Type variables of a class, arguments of a parametrized type, element of a list, key and value of a map */
    public final List<PyMappedType> typeParameters = new ArrayList<>();
    /** For a parametrized type: its class */
    public PyMappedType rawJavaType;

    public List<MappedField> typeFields;
    public List<MappedEnumValue> enumValues;
    public PyMappedType rawSuperclass;
    public PyMappedType superclass;
    public final List<PyMappedType> implementedInterfaces = new ArrayList<>();
    public final List<PyMappedType> subclasses = new ArrayList<>();
    public boolean concrete;
    public boolean hasJavaSubclasses;
    public boolean generateUnion;

    public PolyClassMetadata polyJsonMeta;
    public boolean hasPolyJsonAnnotation;
    /** The type of this class in its PolyJSON mappings, null when it has none */
    public String polyJsonType;
    public List<PyMappedType> polyJsonSubclasses;

    public PyMappedType(PyType type, Type javaType, String name, String via) {
        this.type = type;
        this.javaType = javaType;
        this.name = name;
        this.via = via;
    }

    public String getName() {
        return name;
    }

    public String getNameForInterface() {
        return "_" + name;
    }

    public String getNameForFunctionalSyntax() {
        return "_" + name + "Fields";
    }

    public String getNameForEnum() {
        return name + "Enum";
    }

    public String explainTranslation() {
        return via;
    }

    public List<PyMappedType> listHierarchyRecursivelyIncludingSelf() {
        LinkedHashSet<PyMappedType> out = new LinkedHashSet<>();
        collectHierarchy(out);
        return new ArrayList<>(out);
    }

    private void collectHierarchy(LinkedHashSet<PyMappedType> out) {
        if (out.add(this)) {
            for (PyMappedType subclass : subclasses) {
                subclass.collectHierarchy(out);
            }
        }
    }

    public PersistedTypeMeta getPersistedTypeMeta() {
        PersistedTypeMeta meta = new PersistedTypeMeta();
        meta.javaType = javaType.getTypeName();
        meta.pyName = name;
        meta.definitionFile = definitionFileNoExt.getFullPath();
        return meta;
    }

    @Override
    public int compareTo(PyMappedType o) {
        return javaType.getTypeName().compareTo(o.javaType.getTypeName());
    }
}
