/*
 * Installs a plugin folder whose plugin.json says version 0.0.1. Installing a second folder with
 * the same plugin id must fail with exit code 1, and installing again with -u must replace
 * plugin.json with the 0.0.2 copy. Each call to plugin makes a fresh source folder.
 */
package com.daltetra.dip.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.daltetra.dip.testutil.ChildJvm;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** install-plugin from a plugin folder: a second install needs -u. */
public class InstallPluginCommandTest {
    @TempDir
    Path dipHome;
    @TempDir
    Path sources;

    @Test
    public void installsThenUpdatesAPlugin() throws Exception {
        DkuRunner dku = DkuRunner.setUp(dipHome);
        // The target path is built from the plugin id in plugin.json, not from the name of the
        // source folder.
        Path installed = dipHome.resolve("plugins/installed/my-plugin/plugin.json");

        dku.ok("install-plugin", plugin("0.0.1").toString());
        assertTrue(dku.read("plugins/installed/my-plugin/plugin.json").contains("0.0.1"));

        // Same plugin id, new version, no -u: the existing install is kept and the command exits
        // with 1.
        ChildJvm jvm = dku.run("install-plugin", plugin("0.0.2").toString());
        assertEquals(1, jvm.process.exitValue());
        assertTrue(jvm.output().contains("already exists, you should update it"), jvm.output());

        dku.ok("install-plugin", "-u", plugin("0.0.2").toString());
        assertTrue(Files.readString(installed).contains("0.0.2"));
    }

    private Path plugin(String version) throws Exception {
        // The nanoTime suffix gives each call its own folder, so the two 0.0.2 sources do not
        // collide. The python-lib subfolder is created too, and getParent returns the plugin
        // folder above it.
        Path dir = Files.createDirectories(sources.resolve("v" + version + "-" + System.nanoTime() + "/python-lib")).getParent();
        Files.writeString(dir.resolve("plugin.json"), "{\"id\": \"my-plugin\", \"version\": \"" + version + "\", \"meta\": {\"label\": \"Mine\"}}");
        return dir;
    }
}
