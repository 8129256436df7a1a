/*
 * Builds the text of one generated Python module from mapped Java types. Each writeTypeDefinition
 * call appends class or enum definitions to a private buffer. Every class, enum or parametrized
 * reference written on the way is recorded in an import map, flagged by whether it is needed at
 * runtime or only by type checkers. generateCode then turns that map into relative import
 * statements, puts the typing-only ones under an `if TYPE_CHECKING:` guard, and prepends a fixed
 * typing header to the buffer. Definitions written after generateCode are not in its result, so
 * all writeTypeDefinition calls must come first.
 */
package com.daltetra.dip.utils.j3ts;

import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.j3ts.PyMappedType.MappedEnumValue;
import com.daltetra.dip.utils.j3ts.PyMappedType.MappedField;
import com.daltetra.dip.utils.j3ts.PyMappedType.PyType;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;

/**
 * Holds per-module state: the target file, the import map and the definitions buffer; one instance
 * serves one output file.
 */
class PyFileEmitter {
    /**
     * Definition file being written, without extension
     */
    public final RelFile definitionFileNameNoExt;

    /**
     * Types that must be imported at the top of the generated file (value: whether the import is unconditional)
     */
    private final Map<PyMappedType, Boolean> imports = new HashMap<PyMappedType, Boolean>();

    /**
     * Main buffer where all the type definitions are written
     */
    private final StringBuilder definitionsBuffer = new StringBuilder();

    /**
     * Names in this set cannot be written as class attributes or enum members, so
     * requireFunctionalSyntax(String) treats them like invalid identifiers.
     */
    public static Set<String> pythonKeywords = Set.of(
            "False",      "await",      "else",       "import",     "pass",
            "None",       "break",      "except",     "in",         "raise",
            "True",       "class",      "finally",    "is",         "return",
            "and",        "continue",   "for",        "lambda",     "try",
            "as",         "def",        "from",       "nonlocal",   "while",
            "assert",     "del",        "global",     "not",        "with",
            "async",      "elif",       "if",         "or",         "yield");

    /**
     * Insertion order is kept by the LinkedHashSet, so the `from typing import` header line always
     * lists these names in this order.
     */
    private static final LinkedHashSet<String> normalImports = new LinkedHashSet<>(List.of("List", "Dict", "Any", "Optional", "TypeVar", "Generic", "Union", "TYPE_CHECKING"));
    /**
     * Names imported from daltetra.generated_sources._typing in every generated header.
     */
    private static final LinkedHashSet<String> maybeMockedImports = new LinkedHashSet<>(List.of("TypedDict", "Literal", "Final", "NotRequired", "TypeIs"));
    /**
     * Filled once by the static block below: the typing names first, then the names from the
     * generated _typing module, then "Enum", in that order.
     */
    public static LinkedHashSet<String> standardImports = new LinkedHashSet<>();

    static {
        standardImports.addAll(normalImports);
        standardImports.addAll(maybeMockedImports);
        standardImports.add("Enum");
    }

    public PyFileEmitter(RelFile definitionFileNameNoExt) {
        this.definitionFileNameNoExt = definitionFileNameNoExt;
    }

    /**
     * Relative imports between .py files are named after the java file defining them
     */
    private List<String> synthesizeImportStatements(PyMappedType mt) {
        List<String> out = new ArrayList<>();
        // Only classes and enums live in generated modules; every other kind is a builtin or comes
        // from the fixed typing header, so it yields no statement.
        if (mt.type == PyType.CLASS || mt.type == PyType.ENUM) {
            if (definitionFileNameNoExt.equals(mt.definitionFileNoExt)) {
                // The type is defined in the same file as the file we're currently writing, no need for an import
                return out;
            } else {
                // Turns the path of the defining file, relative to this file's directory, into a
                // Python relative module. For example, if the paths render as /a/b/c and /a/x/y,
                // the parent is ./a/b, relativize gives ../x/y, the prefix makes .../x/y, and the
                // replacements below give ..x.y; a sibling /a/b/z gives .z.
                String from = "." + new File("." + definitionFileNameNoExt).getParentFile().toPath().relativize(new File("." + mt.definitionFileNoExt).toPath());
                from = from.replace("../", ".").replace("/", ".");
                if (mt.type == PyType.ENUM) {
                    out.add("from " + from + " import " + mt.getName());
                }
                if (mt.type == PyType.CLASS) {
                    // Classes import both the alias name and the interface name, because
                    // writeTypeReference may write either one.
                    out.add("from " + from + " import " + mt.getName() + ", " + mt.getNameForInterface());
                }
            }
        }
        return out;
    }

    /**
     * Skips types without a defining file and types defined in this very file. Statements go into
     * a HashSet, so repeats collapse; the set has no order, and generateCode sorts it.
     */
    private Set<String> dedupImports(Set<PyMappedType> imports) {
        return imports.stream()
                .filter(mt -> mt.definitionFileNoExt != null && !mt.definitionFileNoExt.equals(definitionFileNameNoExt))
                .flatMap(mt -> synthesizeImportStatements(mt).stream())
                .collect(Collectors.toCollection(HashSet::new));
    }

    /**
     * Pairs the runtime import statements with the ones only needed by type checkers.
     */
    private static class Imports {
        public Set<String> unconditionalImports;
        public Set<String> typingHintImports;
        public Imports(Set<String> unconditionalImports, Set<String> typingHintImports) {
            this.unconditionalImports = unconditionalImports;
            this.typingHintImports = typingHintImports;
        }
    }

    /**
     * Splits the map by its flag, so each type lands in exactly one group, and then synthesizes
     * the statements for each group.
     */
    private Imports dedupImports(Map<PyMappedType, Boolean> imports) {
        Set<PyMappedType> unconditionalImports = new HashSet<>();
        Set<PyMappedType> typingHintImports = new HashSet<>();
        for (var e : imports.entrySet()) {
            if (e.getValue()) {
                unconditionalImports.add(e.getKey());
            } else {
                typingHintImports.add(e.getKey());
            }
        }
        return new Imports(dedupImports(unconditionalImports), dedupImports(typingHintImports));
    }

    /**
     * Assembles the header, the imports and the accumulated definitions into the final module
     * text. It reads the current state and does not reset it.
     */
    public String generateCode() {
        Imports dedupedImportStatements = dedupImports(imports);
        List<String> out = new ArrayList<>(dedupedImportStatements.typingHintImports);
        List<String> outUnconditional = new ArrayList<>(dedupedImportStatements.unconditionalImports);
        // Sorting makes the output deterministic, since both statement sets come from HashSets
        // with no defined order.
        Collections.sort(out);
        Collections.sort(outUnconditional);

        StringBuilder outputBuffer = new StringBuilder();

        // The header is written even when the definitions use none of these names.
        outputBuffer.append("from enum import Enum\n");
        outputBuffer.append("from typing import " + String.join(", ", normalImports) + "\n");
        outputBuffer.append("from daltetra.generated_sources._typing import " + String.join(", ", maybeMockedImports) + "\n");

        // The guard is only opened when at least one indented line follows it, since an empty `if`
        // block is invalid Python.
        if (!out.isEmpty()) {
            outputBuffer.append("if TYPE_CHECKING:\n");
        }

        // Four spaces put each typing-only import inside the TYPE_CHECKING block.
        for (String line : out) {
            outputBuffer.append("    ").append(line).append("\n");
        }

        // Runtime imports come after the block at module level, for names that are evaluated at
        // import time, such as base classes.
        for (String line : outUnconditional) {
            outputBuffer.append(line).append("\n");
        }

        outputBuffer.append("\n");
        outputBuffer.append(definitionsBuffer);
        outputBuffer.append("\n# EOF");
        // trim drops surrounding blank lines, for example the blank separator when no definitions
        // were written, and one final newline is put back.
        return outputBuffer.toString().trim() + "\n";
    }




    /**
     * Registers a type to import at the top of the generated file.
     * An unconditional import is never downgraded to a typing-only import.
     */
    public void addImport(PyMappedType mt, boolean unconditionalImport) {
        // A key is only written when it is absent or currently false, so true is never downgraded.
        // For example, a type first referenced in a quoted field annotation (false) and later as a
        // base class (true) ends up true.
        if (!imports.containsKey(mt) || !imports.get(mt)) {
            imports.put(mt, unconditionalImport);
        }
    }

    /**
     * Shorthand for a quoted reference that does not force the interface name.
     */
    private void writeTypeReference(PyMappedType mt, PyMappedType rootType) {
        writeTypeReference(mt, rootType, false, false);
    }

    /**
     * Write the name to use in a type reference
     */
    private void writeTypeReference(PyMappedType mt, PyMappedType rootType, boolean forceReferenceInterface, boolean disableStringification) {
        // Class and enum names are quoted as forward references unless disableStringification is
        // set. The same flag is passed to addImport: an unquoted name is evaluated by Python, so
        // it needs a runtime import, while a quoted one only needs a typing-only import.
        if (mt.type == PyType.CLASS) {
            String name = mt.getName();
            // When writing the classes definition, write a reference to the interface
            if ((rootType != null && name.equals(rootType.getName())) || forceReferenceInterface) {
                name = mt.getNameForInterface();
            }
            if (!disableStringification) write("'");
            write(name);
            if (!disableStringification) write("'");
            addImport(mt, disableStringification);
        } else if (mt.type == PyType.ENUM) {
            if (!disableStringification) write("'");
            write(mt.getName());
            if (!disableStringification) write("'");
            addImport(mt, disableStringification);
        } else if (mt.type == PyType.STRING) {
            write("str");
        } else if (mt.type == PyType.INT) {
            write("int");
        } else if (mt.type == PyType.FLOAT) {
            write("float");
        } else if (mt.type == PyType.LIST) {
            write("List[");
            // Element types inherit the caller's quoting flag, so inside an already quoted
            // expression no nested quotes are written.
            writeTypeReference(mt.typeParameters.get(0), rootType, false, disableStringification);
            write("]");
        } else if (mt.type == PyType.MAP) {
            write("Dict[");
            writeTypeReference(mt.typeParameters.get(0), rootType, false, disableStringification);
            write(", ");
            writeTypeReference(mt.typeParameters.get(1), rootType, false, disableStringification);
            write("]");
        } else if (mt.type == PyType.BOOLEAN) {
            write("bool");
        } else if (mt.type == PyType.ANY) {
            write("Any");
        } else if (mt.type == PyType.PARAMETRIZED_TYPE) {
            // The whole generic expression is quoted once, e.g. 'Base[int, Item]'. Inside it the
            // raw type is forced to its interface name and all parts are written unquoted, which
            // also registers their imports as runtime imports.
            if (!disableStringification) write("'");
            writeTypeReference(mt.rawJavaType, rootType, true, true);
            write("[");
            boolean first = true;
            for (PyMappedType typeParameter : mt.typeParameters) {
                if (!first) write(", ");
                writeTypeReference(typeParameter, rootType, false, true);
                first = false;
            }
            write("]");
            if (!disableStringification) write("'");
        } else if (mt.type == PyType.TYPE_VARIABLE) {
            // Refers to the TypeVar that writeTypeDefinition declares before the generic class.
            write(mt.getName());
        } else if (mt.type == PyType.UNKNOWN) {
            // Types the mapping could not resolve are written as the most general Python type.
            write("object");
        } else {
            // Reached for any type kind that has no branch above.
            throw new RuntimeException("Unknown type " + mt.type);
        }
    }

    /**
     * Writes the definition of a type in python
     */
    public void writeTypeDefinition(PyMappedType mt) {
        // Only classes and enums produce definitions; calls for any other kind write nothing.
        if (mt.type != PyType.ENUM && mt.type != PyType.CLASS) return;

        if (mt.type == PyType.CLASS) {
            /*
             * We use a TypedDict instead of a normal class to represent the instance of a type, and define a final "union"
             * type that regroups all the possible values of a type.
             *
             * If a union is not warranted, the union type is just an alias for the TypedDict
             */
            write("'''\n");
            // The docstring records the source Java type, how it was translated and any reported
            // problem.
            write("Translated from ");
            write(mt.javaType.toString());
            write("\n");
            write("Via: ");
            write(mt.explainTranslation());
            write("\n");
            if (mt.problem != null) {
                write(mt.problem + "\n");
            }
            write("'''\n\n");

            // Computed once because it decides both whether a functional TypedDict base is written
            // and which base the class below extends.
            boolean requireFunctionalSyntax = requireFunctionalSyntax(mt);

            if (!mt.typeParameters.isEmpty()) {
                for (PyMappedType typeParam : mt.typeParameters) {
                    // TypeVars must exist before the class header refers to them in Generic[...].
                    write(typeParam.getName() + " = TypeVar('" + typeParam.getName() + "')\n");
                }
                write("\n");
            }

            if (requireFunctionalSyntax) {
                // The functional TypedDict holds only the keys that cannot be class attributes;
                // the class below extends it and declares the rest. The selection tests here and
                // in the class body are complementary, so each key is written exactly once.
                write(mt.getNameForFunctionalSyntax() + " = TypedDict('" + mt.getNameForFunctionalSyntax() + "', {\n");
                // The PolyJSON discriminator key is added only for types with their own PolyJSON
                // type value, and only when no declared field already has that name, which avoids
                // a duplicate key.
                if (mt.polyJsonMeta != null && mt.polyJsonType != null &&
                        (mt.typeFields == null || mt.typeFields.stream().noneMatch((typeField) -> typeField.name.equals(mt.polyJsonMeta.getTypeProperty())))) {
                    if (requireFunctionalSyntax(mt.polyJsonMeta.getTypeProperty())) {
                        write("    '" + mt.polyJsonMeta.getTypeProperty() + "': ");
                        // Gson serializes the value as a quoted JSON string, which is also a valid
                        // Python string literal inside Literal[...].
                        write("Literal[" + JSON.gson().toJson(mt.polyJsonType) + "],\n");
                    }
                }
                if (mt.typeFields != null) {
                    for (MappedField mf : mt.typeFields) {
                        if (requireFunctionalSyntax(mf.name)) {
                            write("    '");
                            write(mf.name);
                            write("': ");
                            if (mf.optional) write("NotRequired[Optional[");
                            writeTypeReference(mf.mt, mt);
                            if (mf.optional) write("]]");
                            write(",\n");
                        }
                    }
                }
                write("})\n");
                write("\n");
            }

            // Without functional syntax, the class extends TypedDict directly.
            String baseClass = requireFunctionalSyntax ? mt.getNameForFunctionalSyntax() : "TypedDict";

            write("\n");
            write("class " + mt.getNameForInterface() + "(");

            String extra = null;
            // Only a class superclass can become a Python base; any other kind is noted in a
            // comment written after the class body. Bases are written unquoted because Python
            // evaluates them at runtime, which makes their imports runtime imports.
            if (mt.rawSuperclass != null) {
                if (mt.rawSuperclass.type == PyType.CLASS) {
                    writeTypeReference(mt.superclass, mt, true, true);
                    write(", ");
                } else {
                    extra = "# Unable to extend " + mt.rawSuperclass.javaType + "\n";
                }
            }
            if (!mt.implementedInterfaces.isEmpty()) {
                for (int i = 0; i < mt.implementedInterfaces.size(); i++) {
                    writeTypeReference(mt.implementedInterfaces.get(i), mt, true, true);
                    write(", ");
                }
            }
            // Generic[...] is listed before the TypedDict base so the type variables are bound on
            // the class.
            if (!mt.typeParameters.isEmpty()) {
                write("Generic[");
                write(mt.typeParameters.stream().map(PyMappedType::getName).collect(Collectors.joining(", ")));
                write("], ");
            }
            write(baseClass);
            write("):\n");
            // Tracks whether anything was written into the body; an empty class body needs `pass`
            // to be valid Python.
            boolean hasSomeFields = false;
            if (mt.polyJsonMeta != null && mt.polyJsonType != null &&
                    (mt.typeFields == null || mt.typeFields.stream().noneMatch((typeField) -> typeField.name.equals(mt.polyJsonMeta.getTypeProperty())))) {
                if (!requireFunctionalSyntax(mt.polyJsonMeta.getTypeProperty())) {
                    write("    " + mt.polyJsonMeta.getTypeProperty() + ": ");
                    write("Literal[" + JSON.gson().toJson(mt.polyJsonType) + "]\n");
                    hasSomeFields = true;
                }
            }
            if (mt.typeFields != null) {
                for (MappedField mf : mt.typeFields) {
                    if (!requireFunctionalSyntax(mf.name)) {
                        write("    ");
                        write(mf.name);
                        write(": ");
                        if (mf.optional) write("NotRequired[Optional[");
                        writeTypeReference(mf.mt, mt);
                        if (mf.optional) write("]]");
                        write("\n");
                        hasSomeFields = true;
                    }
                }
            }
            if (!hasSomeFields) {
                write("    pass\n");
            }
            if (extra != null) write(extra);

            write("\n\n");

            // The union lists every concrete type in the hierarchy, including mt itself. When mt
            // is in the list, rootType makes it render as the interface name, because the alias
            // being defined does not exist yet. With no concrete members the union falls back to
            // the interface; a single member is written inline, and several are written one per
            // line.
            if (mt.generateUnion && !mt.subclasses.isEmpty()) {
                List<PyMappedType> concreteSubclasses = mt.listHierarchyRecursivelyIncludingSelf().stream().filter(t -> t.concrete).collect(Collectors.toList());
                // Alias for the union of all concrete subtypes of the thing being translated
                write("# ");
                write("List of all concrete subclasses of ");
                write(mt.javaType.getTypeName());
                write("\n");
                write(mt.getName());
                write(" = Union[");
                if (concreteSubclasses.isEmpty()) {
                    write(mt.getNameForInterface());
                } else if (concreteSubclasses.size() == 1) {
                    writeTypeReference(concreteSubclasses.get(0), mt);
                } else {
                    write("\n");
                    for (PyMappedType subclass : concreteSubclasses) {
                        write("    ");
                        writeTypeReference(subclass, mt);
                        write(",\n");
                    }
                }
                write("]\n\n");
            } else {
                // Marks types whose Java subclasses are not covered by a union, because union
                // generation was not requested for them.
                if (!mt.generateUnion && mt.hasJavaSubclasses) {
                    write("#    ");
                    write("Translate from ");
                    write(mt.javaType.toString());
                    write("\n");
                    write("#    ");
                    write("@deprecated Translation is incomplete: annotate it with PyModel to generate a union of all concrete subclasses");
                    write("\n");
                }
                // Alias to TypedDict
                write(mt.getName());
                write(" = ");
                write(mt.getNameForInterface());
                write("\n\n");
            }

            // Only for hierarchy roots without their own PolyJSON value. The alias name is the
            // type name plus the capitalized type property plus "Literal", so type Shape with
            // property kind gives ShapeKindLiteral. The trailing comma is valid Python.
            if (mt.polyJsonSubclasses != null && !mt.polyJsonSubclasses.isEmpty() && mt.polyJsonType == null) {
                write("# Types of ");
                write(mt.javaType.toString());
                write(" in PolyJSON mappings (as literal type)\n");
                write(mt.getName() + StringUtils.capitalize(mt.polyJsonMeta.getTypeProperty()) + "Literal");
                write(" = Literal[");
                for (PyMappedType polySubtype : mt.polyJsonSubclasses) {
                    write(JSON.gson().toJson(polySubtype.polyJsonType));
                    write(", ");
                }
                write("]\n\n");
            }

            if (mt.polyJsonSubclasses != null && !mt.polyJsonSubclasses.isEmpty() && mt.polyJsonType == null) {
                write("# Types of ");
                write(mt.javaType.toString());
                write(" in PolyJSON mappings (as string values)\n");
                // The same values as a runtime tuple, named after the type property plus an
                // underscore, e.g. kind_.
                write(mt.polyJsonMeta.getTypeProperty() + "_");
                write(" = (");
                for (PyMappedType polySubtype : mt.polyJsonSubclasses) {
                    write(JSON.gson().toJson(polySubtype.polyJsonType));
                    write(", ");
                }
                write(")\n");
                write("\n");
            }

            // Writes one TypeIs guard per member of the hierarchy, named with pascalToSnake (e.g.
            // CircleShape gives is_circle_shape). Members with a PolyJSON value compare the
            // discriminator for equality; the others test membership in their subclasses' values.
            if (mt.hasPolyJsonAnnotation) {
                // Type guard functions for each subtype of the hierarchy, then for each implemented interface
                TreeSet<PyMappedType> collectedInterfaces = new TreeSet<>();
                for (PyMappedType subtype : mt.listHierarchyRecursivelyIncludingSelf()) {
                    collectedInterfaces.addAll(subtype.implementedInterfaces);
                    if (subtype.polyJsonType != null) {
                        write("\n");
                        write("def ");
                        write("is_" + pascalToSnake(subtype.getName()));
                        write("(obj: ");
                        writeTypeReference(mt, null);
                        write(") -> TypeIs[");
                        writeTypeReference(subtype, null);
                        write("] :\n");
                        write("    return obj[");
                        write(JSON.gson().toJson(mt.polyJsonMeta.getTypeProperty()));
                        write("] == ");
                        write(JSON.gson().toJson(subtype.polyJsonType));
                        write("\n\n");
                    } else {
                        write("\n");
                        write("def ");
                        write("is_" + pascalToSnake(subtype.getName()));
                        write("(obj: ");
                        writeTypeReference(mt, null);
                        write(") -> TypeIs[");
                        writeTypeReference(subtype, null);
                        write("] :\n");
                        write("    return obj[");
                        write(JSON.gson().toJson(mt.polyJsonMeta.getTypeProperty()));
                        write("] in [");
                        for (PyMappedType polySubtype : subtype.polyJsonSubclasses) {
                            write(JSON.gson().toJson(polySubtype.polyJsonType));
                            write(", ");
                        }
                        write("]\n\n");
                    }
                }

                for (PyMappedType collectedInterface : collectedInterfaces) {
                    List<PyMappedType> subtypes = new ArrayList<>();
                    for (PyMappedType candidateSubtype : collectedInterface.listHierarchyRecursivelyIncludingSelf()) {
                        if (candidateSubtype.polyJsonType == null) continue;
                        // Identity comparison keeps only types described by the same PolyJSON
                        // metadata object, so the interface guard tests values from this hierarchy
                        // only; interfaces with no such types get no guard.
                        if (candidateSubtype.polyJsonMeta == mt.polyJsonMeta) subtypes.add(candidateSubtype);
                    }
                    if (subtypes.isEmpty()) continue;
                    write("\n");
                    write("def ");
                    write("is_" + pascalToSnake(collectedInterface.getName()));
                    write("(obj: ");
                    writeTypeReference(mt, null);
                    write(") -> TypeIs[");
                    writeTypeReference(collectedInterface, null);
                    write("] :\n");
                    write("    return obj[");
                    write(JSON.gson().toJson(mt.polyJsonMeta.getTypeProperty()));
                    write("] in [");
                    for (PyMappedType candidateSubtype : subtypes) {
                        write(JSON.gson().toJson(candidateSubtype.polyJsonType));
                        write(", ");
                    }
                    write("]\n\n");
                }
            }

            // Concrete PolyJSON types also expose their discriminator value as a Final module
            // constant.
            if (mt.polyJsonType != null) {
                write("# Type of ");
                write(mt.javaType.toString());
                write(" in PolyJSON mappings\n");
                write(mt.polyJsonMeta.getTypeProperty() + "_");
                write(": Final = ");
                write(JSON.gson().toJson(mt.polyJsonType));
                write("\n\n");
            }
        }

        if (mt.type == PyType.ENUM) {
            write("'''\n");
            write("Translated from enum ");
            write(mt.javaType.getTypeName());
            write("\n");
            write("Via: ");
            write(mt.explainTranslation());
            write("\n");
            if (mt.problem != null) {
                // The problem is written inside the docstring with a leading "# ".
                write("# " + mt.problem + "\n");
            }
            write("'''\n\n");

            // Member names that are keywords or not identifiers force the functional Enum call,
            // where names are string keys; type=str mixes in str just as the class form does.
            if (requireFunctionalSyntax(mt)) {
                write(mt.getNameForEnum() + " = Enum('" + mt.getNameForEnum() + "', {\n");
                for (MappedEnumValue enumValue : mt.enumValues) {
                    write("    '");
                    write(enumValue.name);
                    write("': ");
                    write(JSON.gson().toJson(enumValue.value));
                    write(",\n");
                }
                write("}");
                write(", type=str)\n");
                write("\n");
            } else {
                write("\n");
                // The class form subclasses str as well as Enum, so members compare equal to their
                // raw string values.
                write("class " + mt.getNameForEnum() + "(str, Enum):\n");
                for (MappedEnumValue enumValue : mt.enumValues) {
                    write("    ");
                    write(enumValue.name);
                    write(" = ");
                    write(JSON.gson().toJson(enumValue.value));
                    write("\n");
                }
                write("\n\n");
            }

            // List possible values
            write(mt.getName() + " = Literal[\n");
            for (MappedEnumValue enumValue : mt.enumValues) {
                write("    ");
                write(JSON.gson().toJson(enumValue.value));
                write(",\n");
            }
            write("]\n\n");
        }
    }

    /**
     * Lowercases upper-case letters and digits, and puts an underscore before one that follows a
     * lowercase letter or precedes one. For example, HTTPServer gives http_server, because only S
     * has a lowercase neighbour (e); Shape2D gives shape_2d. All other characters are copied
     * unchanged.
     */
    public static String pascalToSnake(String str) {
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < str.length(); i++) {
            char ch = str.charAt(i);
            if (Character.isUpperCase(ch) || Character.isDigit(ch)) {
                if (i > 0) {
                    boolean previousCharIsLowerCase = Character.isLowerCase(str.charAt(i - 1));
                    boolean nextCharIsLowerCase = false;
                    if (i != str.length() - 1) {
                        nextCharIsLowerCase = Character.isLowerCase(str.charAt(i + 1));
                    }
                    if (previousCharIsLowerCase || nextCharIsLowerCase) {
                        result.append('_');
                    }
                }
                result.append(Character.toLowerCase(ch));
            } else {
                result.append(ch);
            }
        }
        return result.toString();
    }

    /**
     * Every definition goes through this buffer, which only generateCode reads.
     */
    private void write(String str) {
        definitionsBuffer.append(str);
    }

    /**
     * A type needs functional syntax when any field name, its PolyJSON type property, or any enum
     * member name cannot be written as an attribute.
     */
    private boolean requireFunctionalSyntax(PyMappedType mappedType) {
        return (mappedType.typeFields != null && mappedType.typeFields.stream().anyMatch((mf) -> requireFunctionalSyntax(mf.name))) ||
                (mappedType.polyJsonMeta != null && requireFunctionalSyntax(mappedType.polyJsonMeta.getTypeProperty())) ||
                (mappedType.enumValues != null && mappedType.enumValues.stream().anyMatch((mev) -> requireFunctionalSyntax(mev.name)));
    }

    private boolean requireFunctionalSyntax(String name) {
        // True for keywords and for anything that is not an ASCII identifier: "from" and
        // "my-field" give true, "_x1" gives false.
        return pythonKeywords.contains(name) || !name.matches("[A-Za-z_][A-Za-z0-9_]*");
    }

}
