/*
 * Generates Python sources from the repository's compiled Java classes. main gets a checked
 * install directory from DKUINSTALLDIR and registers the class roots chosen by the J2PY_MODE
 * environment variable. It then translates them into src/main/python/generated_sources.
 * initAndGetInstallDir runs first, so DKUApp is configured against a temporary data dir and the
 * install dir before the translator is built.
 */
package com.daltetra.dip.utils.j3ts;

import com.daltetra.dip.DKUApp;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

public class DSSJ2PyMain {
    public static void main(String[] args) throws Exception {
        // Throws a RuntimeException before any translation if DKUINSTALLDIR is unset or is not the
        // repository root.
        File installDir = initAndGetInstallDir();

        File outDir = new File(installDir, "src/main/python/generated_sources");

        PyTranslator translator = new PyTranslator();
        if ("INTELLIJ".equals(System.getenv("J2PY_MODE"))) {
            // Each root is a class directory or jar. The null second argument gives it no source
            // path, unlike the mappings in DSSJ3TSMain.
            translator.addRootMapping(new File(installDir, "out/production/backend-main-java-r/"), null);
            translator.addRootMapping(new File(installDir, "out/production/dku-core/"), null);
            translator.addRootMapping(new File(installDir, "out/production/app-platform/"), null);
        } else if ("JARS".equals(System.getenv("J2PY_MODE"))) {
            translator.addRootMapping(new File(installDir, "dist/daltetra-dip.jar"), null);
            translator.addRootMapping(new File(installDir, "dist/daltetra-app-platform.jar"), null);
            translator.addRootMapping(new File(installDir, "dist/daltetra-core.jar"), null);
        } else {
            // Any other value, including an unset variable, stops here before anything is written.
            throw new RuntimeException("Please set env J2PY_MODE to INTELLIJ or JARS");
        }

        translator.translateInto(outDir, false);
    }

    public static File initAndGetInstallDir() throws IOException {
        // The temporary directory is created before the variable is checked, so it exists even
        // when the method then throws.
        Path dir = Files.createTempDirectory("j2py");
        String installDirStr = System.getenv("DKUINSTALLDIR");
        if (installDirStr == null) {
            throw new RuntimeException("DKUINSTALLDIR is not set");
        }
        // The canonical form resolves relative segments and symlinks for the path handed to DKUApp
        // and returned. The root check below still uses the raw string.
        File installDir = new File(installDirStr).getCanonicalFile();
        if (!new File(installDirStr, "app-platform/src/main/java").isDirectory()) {
            throw new RuntimeException("DKUINSTALLDIR is not set to the root of the DSS git repository");
        }
        // Configure DKUApp with a temporary data dir and the install dir
        DKUApp.configureNoConfig(dir.toAbsolutePath().toString(), installDir.toString());
        return installDir;
    }
}
