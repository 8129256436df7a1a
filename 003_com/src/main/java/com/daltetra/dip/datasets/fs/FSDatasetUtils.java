/*
 * Classifies file and path names that datasets should skip, checks dataset names and returns coded
 * info messages, sums path sizes, and guards destination paths against overwriting. The name check
 * builds on isBadFile. Every destination check funnels into raiseDestPathAlreadyExistsError, which
 * always throws a coded I/O error. All members are static, and the only shared state is one
 * compiled pattern.
 */
package com.daltetra.dip.datasets.fs;

import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.datasets.DatasetCodes;
import com.daltetra.dip.datasets.FSProviderCodes;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.CodedIOException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.fs.FSPath;
import com.daltetra.dip.fs.FSPathOrDirectory;
import com.daltetra.dip.input.stream.EnrichedInputStream;

import java.io.IOException;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

public class FSDatasetUtils {

    /**
     * Word boundaries mean the leading underscore must not follow a letter, digit or underscore:
     * "out/_spark_metadata/x" matches, but "a_spark_metadata" does not.
     */
    private static final Pattern SPARK_CHECKPOINT_FILE = Pattern.compile("\\b_spark_(checkpoint|metadata)\\b");

    /**
     * Uses the strict mode, so any name starting with "_" or "." is rejected.
     */
    public static boolean isBadFile(String fileName) {
        return isBadFile(fileName, false);
    }

    /**
     * Rejects thumbs.db, ehthumbs.db, icon, dstore, backup (~) and lock files, as well as
     * hidden files unless {@code allowHiddenFiles} is set (then only "." and "..").
     */
    public static boolean isBadFile(String fileName, boolean allowHiddenFiles) {
        if (fileName.equals("Thumbs.db")) return true;
        if (fileName.equals("Icon?")) return true;
        if (fileName.equals("ehthumbs.db")) return true;

        if (fileName.endsWith(".DS_Store")) return true;
        if (fileName.endsWith(".DSStore")) return true;

        if (fileName.endsWith("~")) return true;
        if (fileName.endsWith(".lock")) return true;

        // With hidden files allowed, only the two directory entries are rejected. Otherwise any
        // leading "_" or "." rejects the name, which also covers "." and "..".
        if (allowHiddenFiles) {
            if (".".equals(fileName)) return true;
            if ("..".equals(fileName)) return true;
        } else {
            if (fileName.startsWith("_")) return true;
            if (fileName.startsWith(".")) return true;
        }
        return false;
    }

    public static boolean isBadPath(String path) {
        return SPARK_CHECKPOINT_FILE.matcher(path).find();
    }

    /**
     * Lets a caller list the split's paths and then open an enriched stream for any one of them.
     */
    public interface PathsBasedSplit {
        List<FSPath> getPaths();
        EnrichedInputStream getStreamForPath(FSPath path) throws IOException, InterruptedException, DKUSecurityException, CodedException; 
    }
    
    // *** Dataset name utilities
    
    public static InfoMessage.InfoMessages checkDatasetName(String name) {
        InfoMessage.InfoMessages ret = new InfoMessage.InfoMessages();
        // A blank name stops here with a single fatal message, so the checks below never call
        // charAt on an empty string.
        if (StringUtils.isBlank(name)) {
            ret.withFatal(DatasetCodes.ERR_DATASET_INVALID_NAME, "Dataset name is empty");
            return ret;
        }
        // isBadFile rejects a leading "_" or ".", so a name like "_x" gets both this fatal message
        // and the warning below.
        if (isBadFile(name)) {
            ret.withFatal(DatasetCodes.ERR_DATASET_INVALID_NAME, "Illegal dataset name");
        }
        if (name.startsWith("_") || name.startsWith(".")) {
            ret.withWarning(DatasetCodes.WARN_DATASET_UNSAFE_NAME, "Dataset name should not start with " + name.charAt(0));
        }
        
        String[] chars = new String[] {
                "\\", "/", "*", "?", "\"", "<", ">", "|", ","
        };
        // Each unsafe character adds at most one warning, however often it occurs: "a/b/c,d"
        // yields two warnings, one for "/" and one for ",".
        for (String c : chars) {
            if (name.contains(c)) {
                ret.withWarningV(DatasetCodes.WARN_DATASET_UNSAFE_NAME, "Dataset name should not contain '%s'", c);
            }
        }
        return ret;
    }
    
    
    // *** Operations on enumerations of FSPath
    
    public static long totalSize(List<FSPath> paths) {
        // An empty list gives 0.
        long total = 0;
        for (FSPath p : paths) {
            total += p.getSize();
        }
        return total;
    }
    
    // *** Small utils
    
    /**
     * @throws CodedIOException if {@code statToPath} is not {@code null}, i.e. the destination path already exists.
     */
    public static void checkDestPathDoesNotExist(String path, FSPathOrDirectory statToPath) throws CodedIOException {
        if (statToPath != null) {
            raiseDestPathAlreadyExistsError(path, statToPath.isDirectory);
        }
    }

    /**
     * Check that the destination path has an other type than the expected type.
     * 
     * @throws CodedIOException if {@code statToPath} is not {@code null} and its 
     * type is the one expected, i.e. it already exists at this path.
     */
    public static void checkDestPathDoesNotExist(String path, FSPathOrDirectory statToPath, boolean isDirectory) throws CodedIOException {
        // Only an existing entry of the same kind fails. Checking for a directory where a file
        // exists passes.
        if (statToPath != null && statToPath.isDirectory == isDirectory) {
            raiseDestPathAlreadyExistsError(path, statToPath.isDirectory);
        }
    }

    public static void checkDestDirectoryDoesNotExist(String path, FSPathOrDirectory statToPath) throws CodedIOException {
        checkDestPathDoesNotExist(path, statToPath, true);
    }
    
    public static void checkDestFileDoesNotExist(String path, FSPathOrDirectory statToPath) throws CodedIOException {
        checkDestPathDoesNotExist(path, statToPath, false);
    }

    public static void raiseDestPathAlreadyExistsError(String path, boolean isDirectory) throws CodedIOException {
        // For "/data/out" and a directory this reads "/data/out is an existing directory."
        String message = path + " is an existing ";
        message += isDirectory ? "directory." : "file.";
        throw new CodedIOException(FSProviderCodes.ERR_FSPROVIDER_DEST_PATH_ALREADY_EXISTS, message);
    }

}
