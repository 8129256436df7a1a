/*
 * Resolves where a run's files live: input files, per-run files, optional resources and folders
 * that may have been shipped as zips. Lookups share mutable static state (forced input base
 * folders, a forced temp base folder and a SparkFiles-equivalent location), so the setters must
 * run before the lookups they affect. When the environment definition has a non-blank cwd, that
 * cwd wins over the forced folders. openResourceOrFile tries several locations in a fixed order,
 * and the two read methods build on it; getFolderOrUnzip returns a local folder or extracts the
 * matching shipped zip.
 */
package com.daltetra.dip.remoterun;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.export.ZipUnzipDir;
import com.daltetra.dip.utils.JSON;
import com.google.common.base.Supplier;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class RemoteRunLocalFilesHelper {
    
    private static Logger logger = Logger.getLogger("dku.remoterun.fileshelper");
    
    /**
     * Searched in insertion order, so the first added folder that holds a match wins; duplicates
     * are kept and searched again.
     */
    private static List<String> forcedInputBaseFolders = new ArrayList<>();
    /**
     * When null, getRunFile and the one-argument getFolderOrUnzip fall back to the process working
     * directory.
     */
    private static String forcedTempBaseFolder;
    private static String sparkFilesEquivalentLocation;

    public static void addForcedInputBaseFolder(String location){
        logger.info("Adding INPUT base folder location to "+location);
        forcedInputBaseFolders.add(location);
    }
    
    
    public static void  clearForcedInputBaseFolders(){
        logger.info("Clearing INPUT base folder locations");
        forcedInputBaseFolders.clear();
    }


    public static void setForcedTempBaseFolder(String location) {
        logger.info("Setting base folder location to "+location);
        RemoteRunLocalFilesHelper.forcedTempBaseFolder = location;
    }
    
    
    public static void setSparkFilesEquivalentLocation(String location){
        logger.info("Setting SparkFiles equivalent folder location to "+location);
        RemoteRunLocalFilesHelper.sparkFilesEquivalentLocation=location;
    }
    
    public static String getSparkFilesEquivalentLocation(){
        return sparkFilesEquivalentLocation;
    }


    /**
     * Reads the env definition through getEnvDefNoFetch before using it. With a non-blank cwd the
     * file under cwd is returned without an existence check. Otherwise the first forced folder
     * holding the file wins: with folders ["/a", "/b"] and "x.json" only in /b, the result is
     * /b/x.json. If no folder matches, the bare relative path is returned.
     */
    public static File getInputFileInBaseFolderOrCwd(String path) {
        if (RemoteRunEnvHelper.getEnvDefNoFetch()!=null && StringUtils.isNotBlank(RemoteRunEnvHelper.getEnvDefNoFetch().cwd)) {
            return new File(RemoteRunEnvHelper.getEnvDef().cwd,path);
        }
        for (String inputFolder : forcedInputBaseFolders) {
        	File f = new File(inputFolder, path);
        	if (f.exists()) {
        		return f;
        	}
        }
        return new File(path);
    }
    
    /**
     * Checks nothing for existence, unlike the input lookup: env cwd first, then the forced temp
     * folder, then the relative path.
     */
    public static File getRunFile(String path) {
        if (RemoteRunEnvHelper.getEnvDefNoFetch()!=null && StringUtils.isNotBlank(RemoteRunEnvHelper.getEnvDefNoFetch().cwd)) {
            return new File(RemoteRunEnvHelper.getEnvDef().cwd, path);
        } else if (forcedTempBaseFolder != null) {
            return new File(forcedTempBaseFolder, path);
        } else {
            return new File(path);
        }
    }
    
    /** Fetch an optional resource which may be packaged in the jar file (src/main/resources), or in the forced input base folders, or in cwd*/
    public static InputStream openResourceOrFile(String name) {
    	logger.info("Look for resource or file "+name);
    	// The classpath is tried first, so a packaged resource shadows a file of the same name on
    	// disk.
    	InputStream resourceStream = RemoteRunLocalFilesHelper.class.getClassLoader().getResourceAsStream(name);
        if (resourceStream!=null) {
        	logger.info(" > found in resources");
            return resourceStream;
        }
        File resourceFile = null;
        for (String forcedInputBaseFolder: forcedInputBaseFolders){
            resourceFile = new File(new File(forcedInputBaseFolder), name);
            if (resourceFile.exists() && resourceFile.canRead()) {
            	logger.info(" > found in input base folder: "+resourceFile);
                try {
                    return new FileInputStream(resourceFile);
                } catch (FileNotFoundException e) {
                    logger.warn("File " + resourceFile.getAbsolutePath() + " exists, but can't be read or is a folder", e);
                }
            }else{
            	// Each folder that lacks the file logs this warning, so a miss here can still be
            	// followed by a hit in a later pass.
            	logger.warn(" > Not found with input base folder with complete path: "+resourceFile);
            }
        }
        // This second pass keeps only the last path segment: "conf/x.json" is looked up as
        // /a/x.json.
        for (String forcedInputBaseFolder: forcedInputBaseFolders){
            resourceFile = new File(new File(forcedInputBaseFolder), new File(name).getName());
            if (resourceFile.exists() && resourceFile.canRead()) {
            	logger.info(" > found in input base folder (with only filename): "+resourceFile);
                try {
                    return new FileInputStream(resourceFile);
                } catch (FileNotFoundException e) {
                    logger.warn("File " + resourceFile.getAbsolutePath() + " exists, but can't be read or is a folder", e);
                }
            }else{
            	logger.warn(" > Not found with input base folder with only file name: "+resourceFile);
            }
        }
        
        // Resolved against the JVM working directory, not against the env cwd.
        resourceFile = new File(name);
        if (resourceFile.exists() && resourceFile.canRead()) {
        	logger.info(" > found in cwd");
            try {
                return new FileInputStream(resourceFile);
            } catch (FileNotFoundException e) {
                logger.warn("File " + resourceFile.getAbsolutePath() + " exists, but can't be read or is a folder", e);
            }
        }
        
        // Uses only the file name and goes through the input lookup, so the env cwd and the forced
        // folders apply here: "conf/x.json" becomes <cwd>/x.json.
        resourceFile = getInputFileInBaseFolderOrCwd(resourceFile.getName());
        if (resourceFile.exists() && resourceFile.canRead()) {
        	logger.info(" > found in cwd with only file name");
            try {
                return new FileInputStream(resourceFile);
            } catch (FileNotFoundException e) {
                logger.warn("File " + resourceFile.getAbsolutePath() + " exists, but can't be read or is a folder", e);
            }
        }
        // Null means not found at any location; both read methods treat it as missing.
        return null;
    }

    /**
     * Returns null when nothing is found; the stream is closed in finally even if decoding fails.
     */
    public static String readResourceOrFileAsString(String name) throws IOException {
    	logger.info("Read resource or file "+name);
        final InputStream is = openResourceOrFile(name);
        if (is == null) {
            return null;
        } else try {
            return IOUtils.toString(is, StandardCharsets.UTF_8);
        } finally {
            is.close();
        }
    }

    /**
     * A RuntimeException during parsing is logged and the method then falls through to the
     * default, so the "not found" message is also logged after a parse failure. A null supplier
     * yields null.
     */
    public static <T> T readResourceOrFileAsObject(String name, Class<? extends T> clazz, Supplier<T> defaultValueSupplier) {
        final InputStream stream = openResourceOrFile(name);
        if (stream != null) {
            try {
                return JSON.parse(stream, clazz);
            } catch(RuntimeException e) {
                logger.warn("Failed to parse resource or file stream for " + name, e);
            } finally {
                try {
					stream.close();
				} catch (IOException e) {
					logger.warn("Failed to close resource or file stream for " + name, e);
				}
            }
        }
        logger.info(" > not found, returning default");
        return defaultValueSupplier != null ? defaultValueSupplier.get() : null;
    }

    /**
     * Does nothing when the env definition names no plugins; otherwise the folder lands in the
     * application base folder under the fixed name "plugins".
     */
    public static void unzipPlugins() throws IOException {
        if (StringUtils.isNotBlank(RemoteRunEnvHelper.getEnvDef().plugins)) {
            getFolderOrUnzip(RemoteRunEnvHelper.getEnvDef().plugins, ApplicationConfigurator.getBaseFolderF(), "plugins");
        }
    }

    public static File getFolderOrUnzip(String originalPath) throws IOException {
        // The target is the forced temp folder, or "." when none is set; the unzipped name is
        // derived from the zip name.
        final File toDir = forcedTempBaseFolder==null ? new File(".") : new File(forcedTempBaseFolder);
        return getFolderOrUnzip(originalPath, toDir, null);
    }

    public static File getFolderOrUnzip(String originalPath, File toDir, String unzippedName) throws IOException {
    	logger.info("Look for (potentially zipped) " + originalPath);
        File f = new File(originalPath);
        // An existing local path is used only when the run is not remote; remote runs go through
        // the zip map even if the path exists. An existing non-directory throws.
        if (f.exists() && !RemoteRunEnvHelper.getEnvDef().runsRemotely) {
            if (!f.isDirectory()) {
                throw new IllegalArgumentException("Path '" + originalPath + "' is not a folder");
            } else {
                logger.info(" > found locally");
                return f;
            }
        }
        // zippedFolders maps an original folder path to the name of the zip shipped for it.
        String zipName = RemoteRunEnvHelper.getEnvDef().zippedFolders.get(originalPath);
        if (StringUtils.isBlank(zipName)) {
            throw new IllegalArgumentException("Path '" + originalPath + "' is not a folder and was not shipped as a zip");
        }
        // The zip is located with the same lookup as other inputs, so the env cwd takes
        // precedence.
        File zipFile = getInputFileInBaseFolderOrCwd(zipName);
        if (!zipFile.exists() || !zipFile.isFile()) {
            throw new IllegalArgumentException("Path '" + originalPath + "' was zipped, but zip was not shipped");
        }
        if (StringUtils.isBlank(unzippedName)) {
            // "data.zip" becomes "data.unzipped"; replace rewrites every ".zip" in the name, not
            // only the suffix.
            unzippedName = zipName.replace(".zip", ".unzipped");
        }
        File unzipped = new File(toDir, unzippedName);
        logger.info(" > found as zip, unzipping to " + unzipped.getAbsolutePath());
        ZipUnzipDir.extractFolder(zipFile, unzipped);
        return unzipped;
    }

    public static void writeInfoFiles() throws IOException {
        RemoteRunEnvDef envDef = RemoteRunEnvHelper.getEnvDef();
        // dss-version.json is written only when the env definition carries a version.
        if (envDef.dssVersion != null) JSON.prettyToFile(envDef.dssVersion, ApplicationConfigurator.getFile("dss-version.json"));
    }
}
