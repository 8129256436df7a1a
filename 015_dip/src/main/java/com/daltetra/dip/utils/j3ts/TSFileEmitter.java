package com.daltetra.dip.utils.j3ts;

import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.j3ts.TSMappedType.MappedField;
import com.daltetra.dip.utils.j3ts.TSMappedType.TSType;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.stream.Collectors;

/**
 * Writes one TypeScript file: the definitions of the types it holds, with the imports they need,
 * or, for the index, the re-exports of the generated types.
 */
class TSFileEmitter {
    /** Definition file being written, without extension */
    public final RelFile tsDefinitionFileNameNoExt;

    /**
     * Imported names, each written in the definitions as a token that generateCode replaces by the
     * name, or by an alias where the name is declared in this file or imported from elsewhere too
     */
    private final List<String[]> imports = new ArrayList<>();
    /** Names imported as they are, because an inline expression names them */
    private final Set<String> importsNamedAsIs = new HashSet<>();
    private final Set<String> localNames = new HashSet<>();
    /** Import path to the names re-exported from it */
    private final Map<String, TreeSet<String>> exports = new TreeMap<>();
    private final Set<String> exportedNames = new HashSet<>();
    private final StringBuilder definitionsBuffer = new StringBuilder();

    public TSFileEmitter(RelFile tsDefinitionFileNameNoExt) {
        this.tsDefinitionFileNameNoExt = tsDefinitionFileNameNoExt;
    }

    /** The path that an import statement of this file names to reach the type's file */
    private String importPath(TSMappedType mt) {
        if (mt.foreignMapping != null) {
            return mt.foreignMapping.importPathPrefix.getPath() + "/" + mt.tsDefinitionFileNoExt.getFullPath();
        }
        Path from = Paths.get("/" + tsDefinitionFileNameNoExt.getFullPath()).getParent();
        String relative = from.relativize(Paths.get("/" + mt.tsDefinitionFileNoExt.getFullPath())).toString();
        return relative.startsWith("../") ? relative : "./" + relative;
    }

    /** The name to write to refer to a type of another file (or of this one) */
    private String addImport(TSMappedType mt, String name) {
        if (mt.foreignMapping == null && tsDefinitionFileNameNoExt.equals(mt.tsDefinitionFileNoExt)) {
            return name;
        }
        String[] imported = {importPath(mt), name};
        int index = 0;
        while (index < imports.size() && !Arrays.equals(imports.get(index), imported)) index++;
        if (index == imports.size()) imports.add(imported);
        return "\u0000" + index + "\u0000";
    }

    /**
     * Re-exports a type from this file (the index); a name that is already exported is skipped
     */
    public void addExport(TSMappedType mt) {
        List<String> names = mt.type == TSType.CLASS ? List.of(mt.name, mt.getNameForInterface()) : List.of(mt.name);
        if (exportedNames.contains(mt.name)) {
            return;
        }
        exportedNames.addAll(names);
        exports.computeIfAbsent(importPath(mt), k -> new TreeSet<>()).addAll(names);
    }

    private void write(String str) {
        definitionsBuffer.append(str);
    }

    private void writeTypeReference(TSMappedType mt, boolean referenceInterface) {
        switch (mt.type) {
            case CLASS:
            case ENUM:
                write(addImport(mt, referenceInterface ? mt.getNameForInterface() : mt.name));
                break;
            case INLINE:
                write(mt.name);
                for (TSMappedType manualImport : mt.manualImports) {
                    if (manualImport.type == TSType.CLASS || manualImport.type == TSType.ENUM) {
                        addImport(manualImport, manualImport.name);
                        importsNamedAsIs.add(importPath(manualImport) + "\u0000" + manualImport.name);
                    }
                }
                break;
            case ARRAY:
                write("Array<");
                writeTypeReference(mt.typeParameters.get(0), false);
                write(">");
                break;
            case MAP:
                write("{ [key: string]: ");
                writeTypeReference(mt.typeParameters.get(0), false);
                write(" }");
                break;
            case PARAMETRIZED_TYPE:
                write(addImport(mt.rawType, referenceInterface ? mt.rawType.getNameForInterface() : mt.rawType.name));
                write("<");
                for (int i = 0; i < mt.typeParameters.size(); i++) {
                    if (i > 0) write(", ");
                    writeTypeReference(mt.typeParameters.get(i), false);
                }
                write(">");
                break;
            case TYPE_VARIABLE:
                write(mt.name);
                break;
            default:
                throw new RuntimeException("Unknown type " + mt.type);
        }
    }

    private static String key(String name) {
        return name.matches("[A-Za-z_$][A-Za-z0-9_$]*") ? name : JSON.gson().toJson(name);
    }

    private void writeHeader(String what, TSMappedType mt) {
        write("/**\n * Translated from " + what + " " + mt.javaType.getTypeName() + "\n * Via: " + mt.explainTranslation() + "\n");
        if (mt.problem != null) {
            write(" * " + mt.problem + "\n");
        }
        write(" */\n");
    }

    /**
     * Writes the definition of a class (an interface of its fields, and the type to use, which for
     * a translated hierarchy is the union of its concrete classes) or of an enum
     */
    public void writeTypeDefinition(TSMappedType mt) {
        localNames.add(mt.name);
        if (mt.type == TSType.ENUM) {
            writeHeader("enum", mt);
            write("export type " + mt.name + " = ");
            write(mt.enumValues.isEmpty() ? "never" : mt.enumValues.stream().map(v -> JSON.gson().toJson(v)).collect(Collectors.joining(" | ")));
            write(";\n\n");
            return;
        }
        if (mt.type != TSType.CLASS) {
            return;
        }
        localNames.add(mt.getNameForInterface());
        writeHeader("class", mt);
        // Type variables default to any, so that a reference without type arguments stands
        String typeParameters = mt.typeParameters.isEmpty() ? "" : mt.typeParameters.stream().map(tp -> tp.name).collect(Collectors.joining(", ", "<", ">"));
        String typeParametersWithDefaults = mt.typeParameters.isEmpty() ? "" : mt.typeParameters.stream().map(tp -> tp.name + " = any").collect(Collectors.joining(", ", "<", ">"));
        write("export interface " + mt.getNameForInterface() + typeParametersWithDefaults);
        List<TSMappedType> bases = new ArrayList<>();
        if (mt.superclass != null) bases.add(mt.superclass);
        bases.addAll(mt.implementedInterfaces);
        for (int i = 0; i < bases.size(); i++) {
            write(i == 0 ? " extends " : ", ");
            writeTypeReference(bases.get(i), true);
        }
        write(" {\n");
        if (mt.polyJsonType != null && mt.fields.stream().noneMatch(f -> f.name.equals(mt.polyJsonTypeProperty))) {
            write("    " + key(mt.polyJsonTypeProperty) + ": " + JSON.gson().toJson(mt.polyJsonType) + ";\n");
        }
        for (MappedField field : mt.fields) {
            write("    " + key(field.name) + (field.optional ? "?: " : ": "));
            writeTypeReference(field.mt, false);
            write(field.nullable ? " | null;\n" : ";\n");
        }
        for (Map.Entry<String, String> extraField : mt.extraFields.entrySet()) {
            write("    " + key(extraField.getKey()) + ": " + extraField.getValue() + ";\n");
        }
        write("}\n\n");

        write("export type " + mt.name + typeParametersWithDefaults + " = ");
        if (mt.generateUnion && !mt.subclasses.isEmpty() && mt.typeParameters.isEmpty()) {
            List<TSMappedType> concrete = mt.listHierarchyRecursivelyIncludingSelf().stream().filter(t -> t.concrete).collect(Collectors.toList());
            if (concrete.isEmpty()) write("never");
            for (int i = 0; i < concrete.size(); i++) {
                TSMappedType subclass = concrete.get(i);
                write(i == 0 ? "" : " | ");
                writeTypeReference(subclass, true);
            }
        } else {
            write(mt.getNameForInterface() + typeParameters);
        }
        write(";\n\n");

        if (!mt.constants.isEmpty()) {
            write("export namespace " + mt.name + " {\n");
            for (Map.Entry<String, String> constant : mt.constants.entrySet()) {
                write("    export const " + constant.getKey() + " = " + constant.getValue() + ";\n");
            }
            write("}\n\n");
        }
    }

    public String generateCode() {
        StringBuilder out = new StringBuilder("// Generated from the Java classes: do not edit\n\n");
        // Names that an inline expression writes are imported as they are; the others give way
        Set<String> takenNames = new HashSet<>(localNames);
        String[] aliases = new String[imports.size()];
        for (int i = 0; i < imports.size(); i++) {
            if (importsNamedAsIs.contains(imports.get(i)[0] + "\u0000" + imports.get(i)[1])) {
                aliases[i] = imports.get(i)[1];
                takenNames.add(aliases[i]);
            }
        }
        Map<String, TreeSet<String>> importsByPath = new TreeMap<>();
        for (int i = 0; i < imports.size(); i++) {
            String name = imports.get(i)[1];
            if (aliases[i] == null) {
                aliases[i] = name;
                for (int n = 1; takenNames.contains(aliases[i]); n++) aliases[i] = name + "_" + n;
                takenNames.add(aliases[i]);
            }
            importsByPath.computeIfAbsent(imports.get(i)[0], k -> new TreeSet<>()).add(aliases[i].equals(name) ? name : name + " as " + aliases[i]);
        }
        for (Map.Entry<String, TreeSet<String>> e : importsByPath.entrySet()) {
            out.append("import { ").append(String.join(", ", e.getValue())).append(" } from '").append(e.getKey()).append("';\n");
        }
        String definitions = definitionsBuffer.toString();
        for (int i = 0; i < imports.size(); i++) {
            definitions = definitions.replace("\u0000" + i + "\u0000", aliases[i]);
        }
        out.append("\n").append(definitions);
        for (Map.Entry<String, TreeSet<String>> e : exports.entrySet()) {
            out.append("export { ").append(String.join(", ", e.getValue())).append(" } from '").append(e.getKey()).append("';\n");
        }
        return out.toString().trim() + "\n";
    }
}
