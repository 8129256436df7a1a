/*
 * Packs a few compiled classes into jars laid out like an install dir's dist folder, runs the
 * TypeScript and Python generator mains in child JVMs in JARS mode, and checks text in the files
 * they write. jar and addClass copy each class's .class resource, and recursively its nested
 * classes, into a jar. run fails the test on a non-zero exit and shows the child's output. read
 * fails if a file is missing and otherwise returns it as UTF-8. In the TypeScript test the core
 * generator runs first, and DSSJ3TSMain's output must import the core types instead of writing its
 * own dku-core copy.
 */
package com.daltetra.dip.utils.j3ts;

import com.daltetra.dip.analysis.ml.prediction.ConversationExplorerSamplesDto;
import com.daltetra.dip.llm.trajectory.EnrichedTrajectory;
import com.daltetra.dip.server.services.AccessibleObjectsService;
import com.daltetra.dip.testutil.ChildJvm;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The code generators, run in JARS mode as the README runs them, on jars of a few built classes.
 */
public class CodeGeneratorsTest {
    /** A jar of the classes and their nested classes, as the build packs them */
    private static void jar(File jarFile, Class<?>... classes) throws Exception {
        // Creates dist/ if it is missing, so the FileOutputStream can open the jar.
        jarFile.getParentFile().mkdirs();
        try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(jarFile))) {
            for (Class<?> clazz : classes) {
                addClass(jar, clazz);
            }
        }
    }

    private static void addClass(JarOutputStream jar, Class<?> clazz) throws Exception {
        // The binary name becomes a resource path, so a nested class Outer$Inner maps to its own
        // Outer$Inner.class entry, as the class loader stores it.
        String name = clazz.getName().replace('.', '/') + ".class";
        jar.putNextEntry(new JarEntry(name));
        // The bytes come from this test JVM's classpath. If the resource is absent, the stream is
        // null and transferTo throws, which fails the test.
        try (InputStream in = clazz.getClassLoader().getResourceAsStream(name)) {
            in.transferTo(jar);
        }
        // The call recurses, so nested classes at any depth go into the jar after their enclosing
        // class.
        for (Class<?> nested : clazz.getDeclaredClasses()) {
            addClass(jar, nested);
        }
    }

    private static void run(Map<String, String> env, String mainClass) throws Exception {
        ChildJvm jvm = ChildJvm.run(null, env, 600, mainClass);
        assertEquals(0, jvm.process.exitValue(), jvm.output());
    }

    private static String read(File file) throws Exception {
        // Checked before reading, so a missing output names the file instead of failing inside
        // readAllBytes.
        assertTrue(file.isFile(), "not generated: " + file);
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void typeScriptGeneratorsTranslateUIModelsAndImportDkuFrontendCoreTypes(@TempDir File installDir) throws Exception {
        // Both tests create this empty source folder in the install dir before running a
        // generator.
        new File(installDir, "app-platform/src/main/java").mkdirs();
        // The core jar holds only EnrichedTrajectory and its nested classes, the input of the core
        // generator.
        jar(new File(installDir, "dist/daltetra-core.jar"), EnrichedTrajectory.class);
        // ITaggingService is loaded by name; addClass's recursion then packs its nested
        // TaggableType, which AccessibleObjectsService's @UIType names.
        jar(new File(installDir, "dist/daltetra-dip.jar"), ConversationExplorerSamplesDto.class, AccessibleObjectsService.class,
                Class.forName("com.daltetra.dip.server.services.ITaggingService"));
        Map<String, String> env = Map.of("DKUINSTALLDIR", installDir.getPath(), "J3TS_MODE", "JARS");

        run(env, "com.daltetra.dip.utils.j3ts.DkuFrontendCoreJ3TSMain");
        File core = new File(installDir, "dku-frontend-core/projects/dku-frontend-core/src/generated-sources/j2ts");
        String trajectory = read(new File(core, "dku-core/src/main/java/com/daltetra/dip/llm/trajectory/EnrichedTrajectory.ts"));
        // EnrichedTrajectory must become a union of two underscore-prefixed interfaces, each of
        // which pins the type field to its own literal.
        assertTrue(trajectory.contains("export type EnrichedTrajectory = _LinearEnrichedTrajectory | _StructuredEnrichedTrajectory;"), trajectory);
        assertTrue(trajectory.contains("export interface _LinearEnrichedTrajectory extends _EnrichedTrajectory {\n    type: \"LINEAR\";"), trajectory);
        assertTrue(trajectory.contains("export type TrajectoryType = \"LINEAR\" | \"STRUCTURED\";"), trajectory);
        // The core run's metadata lists EnrichedTrajectory by its fully qualified name.
        assertTrue(read(new File(core, "j3ts-generated-metadata.json")).contains("\"" + EnrichedTrajectory.class.getName() + "\""));

        run(env, "com.daltetra.dip.utils.j3ts.DSSJ3TSMain");
        File out = new File(installDir, "server/src/frontend/src/generated-sources");
        String dto = read(new File(out, "src/main/java/com/daltetra/dip/analysis/ml/prediction/ConversationExplorerSamplesDto.ts"));
        // The DTO imports EnrichedTrajectory from the core's generated path, and its turns field
        // is typed with it.
        assertTrue(dto.contains("import { EnrichedTrajectory } from 'dku-frontend-core/src/generated-sources/j2ts/dku-core/src/main/java/com/daltetra/dip/llm/trajectory/EnrichedTrajectory';"), dto);
        assertTrue(dto.contains("    turns: Array<EnrichedTrajectory>;\n"), dto);
        // a @UIType naming a nested class (ITaggingService.TaggableType) writes and imports the type generated for it
        String accessible = read(new File(out, "src/main/java/com/daltetra/dip/server/services/AccessibleObjectsService.ts"));
        assertTrue(accessible.contains("import { TaggableType } from './ITaggingService';"), accessible);
        // The field's type is a template-literal type over TaggableType, joined with the extra
        // literal 'APP'.
        assertTrue(accessible.contains("    type: `${TaggableType}` | 'APP';\n"), accessible);
        String index = read(new File(out, "index.ts"));
        // (?s) lets .* cross newlines. The DTO name must appear inside one export braces list
        // whose from path is the DTO's file.
        assertTrue(index.matches("(?s).*export \\{[^}]* ConversationExplorerSamplesDto,[^}]*} from './src/main/java/com/daltetra/dip/analysis/ml/prediction/ConversationExplorerSamplesDto';.*"), index);
        // the types of dku-frontend-core are imported, not generated again
        assertFalse(new File(out, "dku-core").exists());
    }

    @Test
    public void pythonGeneratorTranslatesPyModels(@TempDir File installDir) throws Exception {
        new File(installDir, "app-platform/src/main/java").mkdirs();
        // the generator's own source, which heads the list of Java sources it writes
        File ownSource = new File(installDir, "src/main/java/com/daltetra/dip/utils/j3ts/PyTranslator.java");
        ownSource.getParentFile().mkdirs();
        // An empty file is enough, because only its folder shows up in java-source-paths.txt.
        Files.writeString(ownSource.toPath(), "");
        // A single jar here: PyTranslator is packed beside EnrichedTrajectory.
        jar(new File(installDir, "dist/daltetra-dip.jar"), EnrichedTrajectory.class, PyTranslator.class);

        run(Map.of("DKUINSTALLDIR", installDir.getPath(), "J2PY_MODE", "JARS"), "com.daltetra.dip.utils.j3ts.DSSJ2PyMain");
        File out = new File(installDir, "src/main/python/generated_sources");
        String py = read(new File(out, "com/daltetra/dip/llm/trajectory/EnrichedTrajectory.py"));
        // Each variant becomes a TypedDict whose type field is a Literal, and each variant gets a
        // TypeIs guard named in snake case.
        assertTrue(py.contains("class _LinearEnrichedTrajectory(_EnrichedTrajectory, TypedDict):\n    type: Literal[\"LINEAR\"]\n"), py);
        assertTrue(py.contains("def is_linear_enriched_trajectory(obj: 'EnrichedTrajectory') -> TypeIs['LinearEnrichedTrajectory'] :"), py);
        // The Java enum becomes a str Enum whose names and values are the same string.
        assertTrue(py.contains("class TrajectoryTypeEnum(str, Enum):\n    LINEAR = \"LINEAR\"\n"), py);
        // Python defines a base class before the classes that extend it
        assertTrue(py.indexOf("class _TimeSpan(") < py.indexOf("class _Element("), py);
        // The whole file must be exactly the folder of ownSource, relative to the install dir,
        // with no trailing newline.
        assertEquals("src/main/java/com/daltetra/dip/utils/j3ts", read(new File(out, "java-source-paths.txt")));
    }
}
