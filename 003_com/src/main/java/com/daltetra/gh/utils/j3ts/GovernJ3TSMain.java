/*
 * Configures a translator to write into the frontend's generated-sources folder under the install
 * directory, then runs it. Root mappings come from J3TS_MODE: either IntelliJ build output
 * directories or packaged jars. Any other value stops before translation.
 */
package com.daltetra.gh.utils.j3ts;

import com.daltetra.dip.utils.j3ts.DkuFrontendCoreJ3TSMain;
import com.daltetra.dip.utils.j3ts.TSTranslator;

import java.io.File;

public class GovernJ3TSMain extends DkuFrontendCoreJ3TSMain {

    public static void main(String argv[]) throws Exception {
        // Every path below is resolved relative to this directory.
        File installDir = initAndGetInstallDir();
        File outDir = new File(installDir, "gh/server/frontend/projects/gh-frontend/src/generated-sources");
        TSTranslator translator = new TSTranslator(installDir, outDir, false);

        translator.addForeignMapping(new File(installDir, "dku-frontend-core/projects/dku-frontend-core/src/generated-sources/j2ts"), "dku-frontend-core");

        // The constant goes first, so an unset variable (null) reaches the error branch instead of
        // throwing a NullPointerException.
        if ("INTELLIJ".equals(System.getenv("J3TS_MODE"))) {
            // IntelliJ build output directories
            translator.addRootMapping("out/production/app-platform/",   "app-platform/src/main/java",   "app-platform/src/main/java");
            translator.addRootMapping("out/production/dku-core/",       "dku-core/src/main/java",       "dku-core/src/main/java");
            // Unlike the two mappings above, the backend's third argument is "main/java" rather
            // than repeating the source path.
            translator.addRootMapping("out/production/govern-server/",  "gh/server/backend/src/main/",  "main/java");
        } else if ("JARS".equals(System.getenv("J3TS_MODE"))) {
            // packaged jars
            translator.addRootMapping("dist/daltetra-app-platform.jar",  "app-platform/src/main/java",   "app-platform/src/main/java");
            translator.addRootMapping("dist/daltetra-core.jar",          "dku-core/src/main/java",       "dku-core/src/main/java");
            translator.addRootMapping("dist/daltetra-govern-server.jar", "gh/server/backend/src/main/",  "main/java");
        } else {
            // Thrown before translate(), so nothing is generated.
            throw new RuntimeException("Please set env J3TS_MODE to INTELLIJ or JARS");
        }

        // Runs only after the foreign and root mappings are registered.
        translator.translate();
    }

}
