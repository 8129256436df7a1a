/*
 * Builds a fake install dir of requirement input files, runs DSSCodeEnvRequirementsGeneratorMain
 * in a child JVM pointed at it, and checks three of the files it writes under
 * resources/code-envs/python/generated-requirements. Each input holds one line that names its own
 * origin. An expected output therefore shows which inputs the generator picked and in what order
 * it joined them.
 */
package com.daltetra.dip.utils.codeenvs;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.daltetra.dip.code.CodeEnvModel.PythonEnvDesc.CorePythonPackagesSet;
import com.daltetra.dip.code.DSSInternalCodeEnvsService.DSSInternalCodeEnvType;
import com.daltetra.dip.testutil.ChildJvm;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The generator writes, under the install dir, the requirements of the built-in, internal and preset code envs. */
public class DSSCodeEnvRequirementsGeneratorMainTest {
    @TempDir
    Path installDir;

    @Test
    public void generatesBuiltinInternalAndPresetRequirements() throws Exception {
        Path python = Files.createDirectories(installDir.resolve("resources/code-envs/python"));
        for (String images : new String[] {"dss-server", "container-images"}) {
            // Builtin inputs exist for both image kinds and three Python versions, six files in
            // all, so picking the wrong one shows in the output.
            Path dir = Files.createDirectories(installDir.resolve("resources/builtin-python-env/" + images));
            for (String v : new String[] {"39", "310", "311"}) {
                Files.writeString(dir.resolve("requirements-py" + v + ".txt"), "builtin-" + images + "-py" + v + "\n");
            }
        }
        for (DSSInternalCodeEnvType type : DSSInternalCodeEnvType.values()) {
            // An internal env's folder is its type name with underscores turned to dashes, so
            // pii_detection reads from pii-detection/v1/spec. spec/../desc.json then lands in
            // pii-detection/v1.
            Path spec = Files.createDirectories(python.resolve(type.name.replace("_", "-") + "/v1/spec"));
            Files.writeString(spec.resolve("requirements.txt"), type.name + "-pkg\n");
            // Every internal env asks for core packages from the PANDAS21 set, which the internal
            // env's expected output below shows.
            Files.writeString(spec.resolve("../desc.json"), "{\"installCorePackages\": true, \"corePackagesSet\": \"PANDAS21\"}");
        }
        for (CorePythonPackagesSet set : CorePythonPackagesSet.values()) {
            // One minimal-requirements file for each core set, named with the set's name, such as
            // core-PANDAS13 for PANDAS13.
            Files.writeString(python.resolve("minimal-requirements-" + set + "-noconda.txt"), "core-" + set + "\n");
        }
        Files.writeString(python.resolve("ipykernel-requirements-noconda.txt"), "ipykernel\n");

        // DKUINSTALLDIR points the child JVM at the temp tree. On a non-zero exit, the child's
        // output becomes the failure message.
        ChildJvm run = ChildJvm.run(null, Map.of("DKUINSTALLDIR", installDir.toString(), "CODEENV_REQUIREMENTS_GENERATION", "1"), 120,
                DSSCodeEnvRequirementsGeneratorMain.class.getName());
        assertEquals(0, run.process.exitValue(), run.output());
        Path generated = python.resolve("generated-requirements");
        // For PYTHON310 the builtin-container output comes from the container-images input, not
        // the dss-server one.
        assertEquals("builtin-container-images-py310\n", Files.readString(generated.resolve("PYTHON310/builtin-container/requirements.txt")));
        // The internal env's own line comes first, then a blank line, then the core set named in
        // its desc.json.
        assertEquals("pii_detection-pkg\n\ncore-PANDAS21\n", Files.readString(generated.resolve("PYTHON311/INTERNAL_pii_detection_v1/requirements.txt")));
        String doctor = Files.readString(generated.resolve("PYTHON311/doctor/requirements_PANDAS13.txt"));
        // The comparison stops 10 characters past where ipykernel starts, which is the 9 letters
        // plus its newline, so anything after that line is ignored.
        assertEquals("\ncore-PANDAS13\n\nipykernel\n", doctor.substring(0, doctor.indexOf("ipykernel") + 10));
    }
}
