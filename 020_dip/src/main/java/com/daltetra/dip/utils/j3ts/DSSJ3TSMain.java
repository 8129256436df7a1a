/*
 * Command-line entry point that generates TypeScript sources from compiled Java classes into the
 * frontend's generated-sources folder under the install directory. Types already generated for
 * dku-frontend-core are mapped to that package, and DatasetParams is mapped to any. Each module's
 * classes are registered against its source root, read from IDE build output folders when
 * J3TS_MODE is INTELLIJ or from the dist jars when it is JARS. Every mapping is registered before
 * translateInto writes the output.
 */
package com.daltetra.dip.utils.j3ts;

import com.daltetra.dip.datasets.DatasetHandler;

import java.io.File;

public class DSSJ3TSMain extends DkuFrontendCoreJ3TSMain {


    public static void main(String[] args) throws Exception {
        File installDir =  initAndGetInstallDir();

        File outDir = new File(installDir, "server/src/frontend/src/generated-sources");
        TSTranslator tt = new TSTranslator();

        tt.addForeignMapping(new File(installDir, "dku-frontend-core/projects/dku-frontend-core/src/generated-sources/j2ts"), "dku-frontend-core");
        // DatasetParams is emitted as the TypeScript type any rather than translated from its
        // fields.
        tt.addCustomMapping(DatasetHandler.DatasetParams.class, "any");

        // System.getenv returns null when the variable is unset. The equals calls are made on the
        // literal, so an unset or unknown value reaches the else branch and throws instead of
        // failing with a NullPointerException.
        if ("INTELLIJ".equals(System.getenv("J3TS_MODE"))) {
            tt.addRootMapping(new File(installDir, "out/production/app-platform/"), "app-platform/src/main/java");
            tt.addRootMapping(new File(installDir, "out/production/dku-core/"), "dku-core/src/main/java");
            tt.addRootMapping(new File(installDir, "out/production/prepare-core/"), "prepare-core/src/main/java");
            // Both backend-main output folders are mapped to the same src/main/java root.
            tt.addRootMapping(new File(installDir, "out/production/backend-main/"), "src/main/java");
            tt.addRootMapping(new File(installDir, "out/production/backend-main-java-r/"), "src/main/java");
            tt.addRootMapping(new File(installDir, "out/production/dss-core/"), "dss-core/src/main/java");
            tt.addRootMapping(new File(installDir, "out/production/backend-server/"), "server/src/main/java");
            tt.addRootMapping(new File(installDir, "out/production/scoring/"), "scoring/src/main/java");
        } else if ("JARS".equals(System.getenv("J3TS_MODE"))) {
            tt.addRootMapping(new File(installDir, "dist/daltetra-app-platform.jar"), "app-platform/src/main/java");
            tt.addRootMapping(new File(installDir, "dist/daltetra-core.jar"), "dku-core/src/main/java");
            tt.addRootMapping(new File(installDir, "dist/daltetra-prepare-core.jar"), "prepare-core/src/main/java");
            tt.addRootMapping(new File(installDir, "dist/daltetra-dip.jar"), "src/main/java");
            tt.addRootMapping(new File(installDir, "dist/daltetra-dss-core.jar"), "dss-core/src/main/java");
            tt.addRootMapping(new File(installDir, "dist/daltetra-server.jar"), "server/src/main/java");
            tt.addRootMapping(new File(installDir, "dist/daltetra-scoring.jar"), "scoring/src/main/java");
        } else {
            // Thrown before any translation, so no files are written when the mode is missing or
            // unrecognised.
            throw new RuntimeException("Please set env J3TS_MODE to INTELLIJ or JARS");
        }

        tt.translateInto(outDir, false);
    }
}
