/*
 * Finds a conda environment by name and exposes it at a chosen path as a symbolic link.
 * getEnvPrefix runs `conda env list --json`, parses the listed prefix paths and returns the first
 * whose final path component equals the requested name. linkToCondaEnv resolves that prefix before
 * removing any existing entry at the target, so a failed lookup leaves an old link in place.
 */
package com.daltetra.dip.code;

import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.JSON;
import com.google.common.collect.Lists;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.util.List;

import org.apache.log4j.Logger;

public class CondaEnvUtils {
    private CondaEnvUtils() {
    }

    private static class CondaEnvListResponse {
        List<String> envs = Lists.newArrayList();
    }

    public static String getEnvPrefix(String envName) throws IOException {
        List<String> cmd = Lists.newArrayList();
        cmd.add("conda");
        cmd.add("env");
        cmd.add("list");
        cmd.add("--json");

        ProcessBuilder pb = new ProcessBuilder(cmd);
        byte[] out;
        try {
            out = DKUtils.execAndGetOutput(pb);
        } catch (InterruptedException e) {
            // Restores the interrupt flag before converting the interruption into an IOException,
            // so callers up the stack can still see it.
            Thread.currentThread().interrupt();
            throw new IOException("Failed to retrieve conda env list", e);
        }
        ByteArrayInputStream bais = new ByteArrayInputStream(out);
        logger.info("Looking for " + envName + " in " + new String(out, StandardCharsets.UTF_8));

        CondaEnvListResponse listing = JSON.parse(bais, CondaEnvListResponse.class);
        for (String prefix : listing.envs) {
            // Matches on the last path component only, e.g. a prefix of /opt/conda/envs/foo
            // matches "foo"; the first matching prefix in the listing wins.
            String name = (new File(prefix)).getName();
            if (name.equals(envName)) {
                return prefix;
            }
        }
        throw new IOException("Could not find environment");
    }

    public static void linkToCondaEnv(String envName, File targetFolder) throws IOException {
        DKUFileUtils.mkdirsParent(targetFolder);
        String prefix = getEnvPrefix(envName);
        // NOFOLLOW_LINKS makes a dangling symlink count as existing so it is removed too; deleting
        // a symlink removes the link rather than its target.
        if (Files.exists(targetFolder.toPath(), LinkOption.NOFOLLOW_LINKS) && !targetFolder.delete()) {
            throw new IOException("Failed to remove old link");
        }
        Files.createSymbolicLink(targetFolder.toPath(), new File(prefix).toPath());
    }

    private static Logger logger = Logger.getLogger("dip.conda");
}
