/*
 * Runs the Java-to-TypeScript translation for the gh-frontend project: it resolves the install
 * directory, registers a foreign mapping to the dku-frontend-core generated sources, picks the
 * compiled class roots according to J3TS_MODE, and only then writes the result into the frontend's
 * generated-sources folder.
 */
package com.daltetra.dip.utils.j3ts;

import java.io.File;

/**
 * Generates the TypeScript sources of the Govern frontend from the Java classes
 */
public class GovernJ3TSMain extends DkuFrontendCoreJ3TSMain {

    public static void main(String[] args) throws Exception {
        File installDir = initAndGetInstallDir();

        File outDir = new File(installDir, "gh/server/frontend/projects/gh-frontend/src/generated-sources");

        TSTranslator translator = new TSTranslator();

        // Dependencies

        translator.addForeignMapping(new File(installDir, "dku-frontend-core/projects/dku-frontend-core/src/generated-sources/j2ts"), "dku-frontend-core");

        // J3TS_MODE picks where the classes are read from, either IntelliJ output directories or
        // the built jars under dist, while both branches map to the same three source paths.
        if ("INTELLIJ".equals(System.getenv("J3TS_MODE"))) {
            translator.addRootMapping(new File(installDir, "out/production/app-platform/"), "app-platform/src/main/java");
            translator.addRootMapping(new File(installDir, "out/production/dku-core/"), "dku-core/src/main/java");
            translator.addRootMapping(new File(installDir, "out/production/govern-server/"), "main/java");
        } else if ("JARS".equals(System.getenv("J3TS_MODE"))) {
            translator.addRootMapping(new File(installDir, "dist/daltetra-app-platform.jar"), "app-platform/src/main/java");
            translator.addRootMapping(new File(installDir, "dist/daltetra-core.jar"), "dku-core/src/main/java");
            translator.addRootMapping(new File(installDir, "dist/daltetra-govern-server.jar"), "main/java");
        } else {
            // Any other value, or an unset variable, stops the run before any translation starts.
            throw new RuntimeException("Please set env J3TS_MODE to INTELLIJ or JARS");
        }

        translator.translateInto(outDir, false);
    }
}
