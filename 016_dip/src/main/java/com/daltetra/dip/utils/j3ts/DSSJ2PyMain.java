/*
 * Translates the project's Java modules into Python sources written under
 * src/main/python/generated_sources in the install directory. It gets the install directory from
 * the inherited initAndGetInstallDir and builds a PyTranslator. It then registers root mappings,
 * each pairing a compiled-code location with a module's Java source root, picking the set by the
 * J2PY_MODE environment variable, and finally calls translate.
 */
package com.daltetra.dip.utils.j3ts;

import java.io.File;

public class DSSJ2PyMain extends AbstractJavaTranslateMain {
    public static void main(String[] args) throws Exception {
        File dssInstallDir = initAndGetInstallDir();

        File outputDir = new File(dssInstallDir, "src/main/python/generated_sources");
        PyTranslator translator = new PyTranslator(dssInstallDir, outputDir, false);
        // INTELLIJ mode maps each module's IDE build output directory to its source root.
        if ("INTELLIJ".equals(System.getenv("J2PY_MODE"))) {
            translator.addRootMapping("out/production/backend-main-java-r/", "src/main/java", null);
            translator.addRootMapping("out/production/dku-core/", "dku-core/src/main/java", null);
            translator.addRootMapping("out/production/dss-core/", "dss-core/src/main/java", null);
            translator.addRootMapping("out/production/app-platform/", "app-platform/src/main/java", null);
            translator.addRootMapping("out/production/scoring/", "scoring/src/main/java", null);
        } else if ("JARS".equals(System.getenv("J2PY_MODE"))) {
            // JARS mode maps the same five source roots to built jars under dist instead.
            translator.addRootMapping("dist/daltetra-dip.jar", "src/main/java", null);
            translator.addRootMapping("dist/daltetra-core.jar", "dku-core/src/main/java", null);
            translator.addRootMapping("dist/daltetra-dss-core.jar", "dss-core/src/main/java", null);
            translator.addRootMapping("dist/daltetra-app-platform.jar", "app-platform/src/main/java", null);
            translator.addRootMapping("dist/daltetra-scoring.jar", "scoring/src/main/java", null);
        } else {
            // Any other value, including an unset variable (getenv returns null, which equals
            // rejects), stops before any translation.
            throw new RuntimeException("Please set env J2PY_MODE to INTELLIJ or JARS");
        }

        // Reached only after one full set of mappings has been registered.
        translator.translate();
    }
}
