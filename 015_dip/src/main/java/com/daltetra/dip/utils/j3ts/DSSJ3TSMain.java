/*
 * Generates TypeScript sources for the frontend from compiled Java classes. The already generated
 * dku-frontend-core sources are registered as a foreign mapping, and DatasetParams is forced to
 * the any type. Class roots chosen by J3TS_MODE are each paired with their source folder under the
 * install directory. translateInto then writes the result to
 * server/src/frontend/src/generated-sources.
 */
package com.daltetra.dip.utils.j3ts;

import com.daltetra.dip.datasets.DatasetHandler;

import java.io.File;

public class DSSJ3TSMain extends DkuFrontendCoreJ3TSMain {
    /**
     * Main method to run J3ts to compile all classes used by the frontend.
     */
    public static void main(String[] args) throws Exception {
        // This static method is not declared in this class, so the call resolves through the
        // superclass DkuFrontendCoreJ3TSMain.
        File installDir = initAndGetInstallDir();

        File outDir = new File(installDir, "server/src/frontend/src/generated-sources");

        TSTranslator translator = new TSTranslator();

        // we need already existing files
        translator.addForeignMapping(new File(installDir, "dku-frontend-core/projects/dku-frontend-core/src/generated-sources/j2ts"), "dku-frontend-core/src/generated-sources/j2ts");

        // Maps DatasetHandler.DatasetParams to the TypeScript type any instead of a generated
        // type.
        translator.addCustomMapping(DatasetHandler.DatasetParams.class, "any");

        if ("INTELLIJ".equals(System.getenv("J3TS_MODE"))) {
            // IntelliJ build output; the project must have been built first.
            translator.addRootMapping(new File(installDir, "out/production/app-platform/"), "app-platform/src/main/java");
            // The second argument is the root's source folder, relative to the install directory.
            translator.addRootMapping(new File(installDir, "out/production/dku-core/"), "dku-core/src/main/java");
            // backend-main and backend-main-java-r share the src/main/java source path, the same
            // one daltetra-dip.jar uses in JARS mode.
            translator.addRootMapping(new File(installDir, "out/production/backend-main/"), "src/main/java");
            translator.addRootMapping(new File(installDir, "out/production/backend-main-java-r/"), "src/main/java");
            translator.addRootMapping(new File(installDir, "out/production/dss-core/"), "dss-core/src/main/java");
            translator.addRootMapping(new File(installDir, "out/production/backend-server/"), "server/src/main/java");
            translator.addRootMapping(new File(installDir, "out/production/scoring/"), "scoring/src/main/java");
        } else if ("JARS".equals(System.getenv("J3TS_MODE"))) {
            // Built jars in dist/
            translator.addRootMapping(new File(installDir, "dist/daltetra-app-platform.jar"), "app-platform/src/main/java");
            // Each jar takes the same source folder as the matching IntelliJ output.
            // daltetra-dip.jar alone takes src/main/java, which two IntelliJ outputs share.
            translator.addRootMapping(new File(installDir, "dist/daltetra-core.jar"), "dku-core/src/main/java");
            translator.addRootMapping(new File(installDir, "dist/daltetra-dip.jar"), "src/main/java");
            translator.addRootMapping(new File(installDir, "dist/daltetra-dss-core.jar"), "dss-core/src/main/java");
            translator.addRootMapping(new File(installDir, "dist/daltetra-server.jar"), "server/src/main/java");
            translator.addRootMapping(new File(installDir, "dist/daltetra-scoring.jar"), "scoring/src/main/java");
        } else {
            // The mode comes from J3TS_MODE, not the J2PY_MODE used for Python generation. Any
            // other value, including none, stops here.
            throw new RuntimeException("Please set env J3TS_MODE to INTELLIJ or JARS");
        }

        translator.translateInto(outDir, false);
    }
}
