/*
 * Builds a TSTranslator whose inputs depend on the J3TS_MODE environment variable, then translates
 * them into the generated-sources folder of the dku-frontend-core project. INTELLIJ reads
 * IntelliJ's compiled class directories and JARS reads the built jars. Any other or missing value
 * throws before anything is written.
 */
package com.daltetra.dip.utils.j3ts;

import java.io.File;

/**
 * Generates the TypeScript sources of dku-frontend-core, with the metadata that the other
 * frontends' generators read to import these types instead of generating them again.
 */
public class DkuFrontendCoreJ3TSMain extends AbstractJavaTranslateMain {
    public static void main(String[] args) throws Exception {
        File installDir = initAndGetInstallDir();

        File outDir = new File(installDir, "dku-frontend-core/projects/dku-frontend-core/src/generated-sources/j2ts");
        TSTranslator translator = new TSTranslator();
        // Both branches register the same two source directories; only where the compiled classes
        // are read from differs.
        if ("INTELLIJ".equals(System.getenv("J3TS_MODE"))) {
            translator.addRootMapping(new File(installDir, "out/production/app-platform/"), "app-platform/src/main/java");
            translator.addRootMapping(new File(installDir, "out/production/dku-core/"), "dku-core/src/main/java");
        } else if ("JARS".equals(System.getenv("J3TS_MODE"))) {
            translator.addRootMapping(new File(installDir, "dist/daltetra-app-platform.jar"), "app-platform/src/main/java");
            translator.addRootMapping(new File(installDir, "dist/daltetra-core.jar"), "dku-core/src/main/java");
        } else {
            throw new RuntimeException("Please set env J3TS_MODE to INTELLIJ or JARS");
        }

        // Output goes under the install directory, so the generated files land in the frontend
        // project whichever mode was used.
        translator.translateInto(outDir, true);
    }
}
