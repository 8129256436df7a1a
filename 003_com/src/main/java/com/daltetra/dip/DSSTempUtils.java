package com.daltetra.dip;

import com.daltetra.dip.util.AutoDelete;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.DKUFileUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Helpers for paths under the "tmp" folder of the data directory. Each method creates the parent
 * folder first. A mkdirs failure is rethrown as an unchecked RuntimeException, even where
 * IOException is declared.
 */
public class DSSTempUtils {

    /**
     * Returns a temporary file of the form prefix-(random-12).extension, without creating it
     * @param path folder where the file is located (dst in ${DATADIR}/tmp)
     * @param prefix first part of the filename
     * @param extension extension of the filename
     */
    public static File getTempFileNoCreate(String path, String prefix, String extension) {
        File subpath =  ApplicationConfigurator.getFile("tmp", path);
        try {
            DKUFileUtils.mkdirs(subpath);
        } catch (IOException e) {
            throw new RuntimeException("Failed to create temporary directory", e);
        }
        
        // The file itself is not created; only the 12-character random part keeps names apart. For
        // example, prefix "export" and extension "csv" give export-<random>.csv.
        File ret = new File(subpath, prefix + "-" +  SecretKeyGenerator.generate(12) + "." + extension);
        return ret;
    }

    /**
     * Same as getTempFileNoCreate but with a static filename
     * @param path folder where the file is located (dst in ${DATADIR}/tmp)
     * @param fileName the filename
     */
    public static File getTempFileNoCreate(String path, String fileName) {
        File subpath =  ApplicationConfigurator.getFile("tmp", path);
        try {
            DKUFileUtils.mkdirs(subpath);
        } catch (IOException e) {
            throw new RuntimeException("Failed to create temporary directory", e);
        }

        // The name is used as given, so the same arguments always give the same File, and nothing
        // is created on disk.
        File ret = new File(subpath, fileName);
        return ret;
    }

    /**
     * Creates a temporary file with the provided path, prefix and extension in ${DATADIR}/tmp
     * @param path the directory where to put the file
     * @param prefix the prefix of the file
     * @param extension the extension of the file
     */
    public static AutoDelete getTempFile(String path, String prefix, String extension) throws IOException {
        File subpath =  ApplicationConfigurator.getFile("tmp", path);
        try {
            DKUFileUtils.mkdirs(subpath);
        } catch (IOException e) {
            throw new RuntimeException("Failed to create temporary directory", e);
        }
        // File.createTempFile creates the empty file and puts random characters between prefix and
        // suffix. It throws IllegalArgumentException when the prefix is shorter than 3 characters.
        return new AutoDelete(File.createTempFile(prefix, "." + extension, subpath));
    }

    /**
     * Returns a temporary directory whose name starts with the given prefix in ${DATADIR}/tmp
     * @param path the directory where to put the temporary directory
     * @param prefix the prefix of the directory name
     */
    public static AutoDelete getTempFolder(String path, String prefix) throws IOException {
        return getTempFolder(path, prefix, false);
    }
    
    public static AutoDelete getTempFolder(String path, String prefix, boolean slugifyPrefix) throws IOException {
        File subpath =  ApplicationConfigurator.getFile("tmp", path);
        try {
            DKUFileUtils.mkdirs(subpath);
        } catch (IOException e) {
            throw new RuntimeException("Failed to create temporary directory", e);
        }
        
        // This replaces each '/', '$', '?' and '*' with '_', so "a/b*c" becomes "a_b_c" and the
        // prefix cannot point into another folder.
        if (slugifyPrefix) prefix = prefix.replaceAll("[/\\$\\?\\*]", "_");
        // Files.createTempDirectory creates the folder and appends a random suffix to the prefix.
        return new AutoDelete(Files.createTempDirectory(subpath.toPath(), prefix).toFile());
    }

    /**
     * Returns a temporary directory with a timestamp as name prefix in ${DATADIR}/tmp
     * @param path the directory where to put the temporary directory
     */
    public static AutoDelete getTempFolder(String path) throws IOException {
        // The prefix is the current millisecond count. Folders made in the same millisecond are
        // still kept apart by the random suffix.
        return getTempFolder(path, Long.toString(System.currentTimeMillis()));
    }

    /**
     * Returns a temporary directory with the specified name in ${DATADIR}/tmp
     * @param path the directory where to put the temporary directory
     * @param name the actual name of the directory
     */
    public static File getTempFolderWithSpecifiName(String path, String name) throws IOException {
        // Unlike the other helpers, this creates the named folder itself, not just its parent. It
        // is returned as a plain File, so nothing deletes it automatically.
        File target = ApplicationConfigurator.getFile("tmp", path, name);
        try {
            DKUFileUtils.mkdirs(target);
            return target;
        } catch (IOException e) {
            throw new RuntimeException("Failed to create temporary directory", e);
        }
    }

    public static File getTempFolderWithSpecificName(String path, String name) throws IOException {
        return getTempFolderWithSpecifiName(path, name);
    }
    
    /**
     * Returns a temporary file with the specified name inside the ${DATADIR}/tmp
     * @param path the directory where to put the temporary file
     * @param baseName the base name of the file
     * @param extension the extension of the file
     */
    public static File getTempFileWithSpecificName(String path, String baseName, String extension) throws IOException {
        File subpath =  ApplicationConfigurator.getFile("tmp", path);
        try {
            DKUFileUtils.mkdirs(subpath);
        } catch (IOException e) {
            throw new RuntimeException("Failed to create temporary directory", e);
        }
        // Nothing is created on disk, and repeated calls with the same arguments return the same
        // file.
        return new File(subpath, baseName + "." + extension);
    }
}
