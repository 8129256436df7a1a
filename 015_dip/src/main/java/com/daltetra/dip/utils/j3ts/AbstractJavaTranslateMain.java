package com.daltetra.dip.utils.j3ts;

import com.daltetra.dip.DKUApp;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Base of the code generators' mains: finds the install dir (the root of the repository) and
 * configures DKUApp on it.
 */
public abstract class AbstractJavaTranslateMain {
    public static File initAndGetInstallDir() throws IOException {
        // A fresh directory is created on every call and serves only as the DKUApp data dir.
        Path dir = Files.createTempDirectory("j2py");
        String installDirStr = System.getenv("DKUINSTALLDIR");
        if (installDirStr == null) {
            throw new RuntimeException("DKUINSTALLDIR is not set");
        }
        File installDir = new File(installDirStr).getCanonicalFile();
        // Fails fast unless the variable names the repository root, because every later path is
        // resolved against it.
        if (!new File(installDirStr, "app-platform/src/main/java").isDirectory()) {
            throw new RuntimeException("DKUINSTALLDIR is not set to the root of the DSS git repository");
        }
        // Configure DKUApp with a temporary data dir and the install dir
        DKUApp.configureNoConfig(dir.toAbsolutePath().toString(), installDir.toString());
        return installDir;
    }
}
