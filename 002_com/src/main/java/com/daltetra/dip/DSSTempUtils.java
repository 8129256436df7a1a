/*
 * Every method resolves a subdirectory of the application's "tmp" area through
 * ApplicationConfigurator.getFile("tmp", path) and creates it with DKUFileUtils.mkdirs, turning a
 * failure there into a RuntimeException. Some methods then only build a File path that is not
 * created on disk. Others create a uniquely named file or folder and wrap it in AutoDelete.
 * getTempFolderWithSpecifiName instead creates the named directory itself and returns it as a
 * plain File.
 */
package com.daltetra.dip;

import com.daltetra.dip.util.AutoDelete;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.DKUFileUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Utility methods to create temporary files
 *
 */
public class DSSTempUtils {
    /**
     * Only the parent directory is created, not the file. The name is prefix, a dash, a
     * 12-character SecretKeyGenerator key and the extension; for example, prefix "export" and
     * extension "csv" give "export-" followed by the key and ".csv".
     */
    public static File getTempFileNoCreate(String path, String prefix, String extension) {
        File subpath = ApplicationConfigurator.getFile("tmp", path);
        try {
            DKUFileUtils.mkdirs(subpath);
        } catch (IOException e) {
            throw new RuntimeException("Failed to create temporary directory", e);
        }

        File ret = new File(subpath, prefix + "-" + SecretKeyGenerator.generate(12) +  "." + extension);
        return ret;
    }

    /**
     * The name is used exactly as given, so any existing file with that name is returned without a
     * check.
     */
    public static File getTempFileNoCreate(String path, String fileName) {
        File subpath = ApplicationConfigurator.getFile("tmp", path);
        try {
            DKUFileUtils.mkdirs(subpath);
        } catch (IOException e) {
            throw new RuntimeException("Failed to create temporary directory", e);
        }

        File ret = new File(subpath, fileName);
        return ret;
    }

    /**
     * An IOException from mkdirs becomes a RuntimeException, but one from File.createTempFile is
     * thrown as a checked IOException. The file exists on disk when this returns.
     */
    public static AutoDelete getTempFile(String path, String prefix, String extension) throws IOException {
        File subpath = ApplicationConfigurator.getFile("tmp", path);
        try {
            DKUFileUtils.mkdirs(subpath);
        } catch (IOException e) {
            throw new RuntimeException("Failed to create temporary directory", e);
        }

        // File.createTempFile requires a prefix of at least 3 characters
        while (prefix.length() < 3) {
            // Pads short prefixes with underscores; for example, "ab" becomes "ab_" and "" becomes
            // "___".
            prefix += "_";
        }

        // File.createTempFile adds a random part between prefix and suffix, so repeated calls with
        // the same prefix still give distinct files.
        return new AutoDelete(File.createTempFile(prefix, "." + extension, subpath));
    }

    /**
     * Passes the prefix through unchanged, without slugifying it.
     */
    public static AutoDelete getTempFolder(String path, String prefix) throws IOException {
    	return getTempFolder(path, prefix, false);
    }

    /**
     * Files.createTempDirectory appends a random part to the prefix, so each call creates a new,
     * empty directory.
     */
    public static AutoDelete getTempFolder(String path, String prefix, boolean slugifyPrefix) throws IOException {
        File subpath = ApplicationConfigurator.getFile("tmp", path);
        try {
            DKUFileUtils.mkdirs(subpath);
        } catch (IOException e) {
            throw new RuntimeException("Failed to create temporary directory", e);
        }

        if (slugifyPrefix) {
        	// Replaces each of / $ ? * : \ < > " | with an underscore; for example, "a/b:c"
        	// becomes "a_b_c".
        	prefix = prefix.replaceAll("[/$?*:\\\\<>\"|]", "_");
        }

        return new AutoDelete(Files.createTempDirectory(subpath.toPath(), prefix).toFile());
    }

    public static AutoDelete getTempFolder(String path) throws IOException {
        // The current epoch milliseconds serve only as the prefix; uniqueness still comes from the
        // random part added by createTempDirectory.
        return getTempFolder(path, Long.toString(System.currentTimeMillis()));
    }

    /**
     * Creates the directory tmp/path/name itself and returns it without AutoDelete, so the caller
     * handles cleanup. Repeated calls return the same directory, which may already hold files.
     */
    public static File getTempFolderWithSpecifiName(String path, String name) throws IOException {
        File target = ApplicationConfigurator.getFile("tmp", path, name);
        try {
            DKUFileUtils.mkdirs(target);
            return target;
        } catch (IOException e) {
            throw new RuntimeException("Failed to create temporary directory", e);
        }
    }

    /**
     * The path is fixed by baseName and extension, so every call with the same arguments returns
     * the same path; the file itself is not created.
     */
    public static File getTempFileWithSpecificName(String path, String baseName, String extension) throws IOException {
        File subpath = ApplicationConfigurator.getFile("tmp", path);
        try {
            DKUFileUtils.mkdirs(subpath);
        } catch (IOException e) {
            throw new RuntimeException("Failed to create temporary directory", e);
        }
        return new File(subpath, baseName + "." + extension);
    }
}
