/*
 * Turns a map of resource keys to local files into a map from Python library names to absolute
 * folder paths, and binds each code env to the Python binary to run inside the container.
 * `setupFromMapping` resolves each relative path against the working directory, then calls the
 * two-argument `setup`. That passes an empty Spark conf to the synchronized `setup`, which does
 * the real work. The real work happens only when a "dku.shaker.yarn.python.bins" resource is
 * present. It unzips packages, then the instance lib, the project libs and the plugin libs into
 * folders under the working directory. Last, it applies binary overrides from the Spark conf and
 * updates or registers the shared code env resolution bean.
 */
package com.daltetra.dip.shaker.resources;

import com.daltetra.dip.code.FixedPythonBinCodeEnvResolutionService;
import com.daltetra.dip.code.ICodeEnvResolutionService;
import com.daltetra.dip.code.ProjectLibPathHelper;
import com.daltetra.dip.export.ZipUnzipDir;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.shaker.mrimpl.ShakerJobConfigurator;
import com.daltetra.dip.util.PythonResourceUtils;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.JSON;
import com.google.common.collect.Maps;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class YarnPythonBinsSetup {

    public static final String PYTHON_PATH_IN_IMAGE_PREFIX = "spark.dku.pathInImage.python";

    public static final String REMOTE_DKU_PROJECT_KEY = "__dku_proj__";

    private YarnPythonBinsSetup() {
    }

    /**
     * Set to true by every call to the synchronized `setup`, even when no Python bins definition
     * is found.
     */
    public static boolean isRemote = false;

    public static Map<String, String> setupFromMapping(Map<String, String> resouceMapping) throws IOException {
        Map<String, File> localResourceFiles = Maps.newHashMap();
        for(Entry<String, String> e : resouceMapping.entrySet()) {
            localResourceFiles.put(e.getKey(), new File(".", e.getValue()));
        }
        return setup(localResourceFiles);
    }

    public static Map<String, String> setup(Map<String, File> localResourceFiles) throws IOException {
        return setup(localResourceFiles, Maps.newHashMap());
    }

    public static synchronized Map<String, String> setup(Map<String, File> localResourceFiles, Map<String, String> sparkConf) throws IOException {

        // Set before the bins file is checked, so a call that returns an empty map still sets this
        // flag.
        isRemote = true;

        Map<String, String> pythonlibs = Maps.newHashMap();

        File yarnPythonBinsFile = localResourceFiles.get("dku.shaker.yarn.python.bins");
        if(yarnPythonBinsFile != null) {

            ShakerJobConfigurator.YarnPythonBinsDefinition yarnPythonBins = JSON.parseFile(yarnPythonBinsFile, ShakerJobConfigurator.YarnPythonBinsDefinition.class);

            // Unzip the zipped python packages
            File pythonPathFile = new File("__dku_python_packages");
            // Recorded before any unzipping: the path is the parent folder that gets one subfolder
            // per package name.
            pythonlibs.put("python-packages", pythonPathFile.getAbsolutePath());
            for(Entry<String, String> e : yarnPythonBins.pythonPachageZips.entrySet()) {
                String packageName = e.getValue();
                // The package's zip is looked up under a key derived from the package name, not
                // under the zip name held in the entry's key.
                File zipFile = localResourceFiles.get(PythonResourceUtils.getPackageKey(packageName));
                File packageFolder = new File(pythonPathFile, packageName);
                logger.info("Unzip " + zipFile.getAbsolutePath() + " to " + packageFolder.getAbsolutePath() + " (zip="+e.getKey()+" package="+e.getValue()+")");
                // Unlike `unzipToFolder`, this extracts on every call, even when the package
                // folder already exists.
                ZipUnzipDir.extractFolder(zipFile, packageFolder);
            }

            // Add the instance python lib
            if (localResourceFiles.containsKey("instance-python-lib")) {
                handlePythonLib(pythonlibs, localResourceFiles, "instance-python-lib", "__dku_instance_python_lib", "instance");
            }

            // Add the project-lib part of the python-lib

            if (localResourceFiles.containsKey("project-python-lib")) {
                File projectLibFolderPath = new File("__dku_project_python_lib");
                File zipFile = localResourceFiles.get("project-python-lib");

                // Skipped when the folder already exists, so a second call reuses the earlier
                // extraction and re-reads its "project-lib-paths.json".
                unzipToFolder(zipFile, projectLibFolderPath, "project");

                File plpFile = new File(projectLibFolderPath, "project-lib-paths.json");
                if (plpFile.exists()) {
                    ProjectLibPathHelper.ProjectLibsPaths plp = JSON.parseFile(plpFile, ProjectLibPathHelper.ProjectLibsPaths.class);

                    // Each path entry is relative to the unzipped project lib folder. The entry
                    // itself is the map key, and its absolute location is the value.
                    for(String projectLibName : plp.pythonPath) {
                        File projectLibFile = new File(projectLibFolderPath, projectLibName);
                        logger.info("Adding project lib " + projectLibFile + " to python libs");
                        pythonlibs.put(projectLibName, projectLibFile.getAbsolutePath());
                    }
                } else {
                    logger.warn("'project-lib-paths.json' not found, skipping loading project libs");
                }
            }

            // Add plugin python lib

            for (String key : localResourceFiles.keySet() ) {
                // The folder name comes from the key, e.g. "python-lib-plugin-my-plug" unzips to
                // "__dku_python_lib_plugin_my_plug", while the map key stays the original resource
                // key.
                if (key.startsWith("python-lib-plugin-"))
                    handlePythonLib(pythonlibs, localResourceFiles, key, "__dku_"+key.replace("-", "_"), "python plugin");
            }

            // Apply python binary overrides provided in the Spark configuration

            // map <tag, pyPath>
            Map<String, String> pythonOverrides = Maps.newHashMap();
            if (sparkConf != null) {
                for(Entry<String, String> conf : sparkConf.entrySet()) {
                    // The bare prefix overrides the builtin env.
                    // "spark.dku.pathInImage.python.myenv" overrides the env "myenv": the name is
                    // everything after the prefix and its dot.
                    if(PYTHON_PATH_IN_IMAGE_PREFIX.equals(conf.getKey())) {
                        pythonOverrides.put("__BUILTIN_ENV__", conf.getValue());
                    } else if(conf.getKey().startsWith(PYTHON_PATH_IN_IMAGE_PREFIX+".")) {
                        String envName = conf.getKey().substring(PYTHON_PATH_IN_IMAGE_PREFIX.length()+1);
                        pythonOverrides.put(envName, conf.getValue());
                    }
                }
                if(pythonOverrides.size() > 0) {
                    logger.info("Found overrides to the python binaries : " + JSON.json(pythonOverrides));
                }
            }
            // A blank or missing builtin override falls back to the definition's builtin binary.
            String builtinYarnPythonBin = StringUtils.defaultIfBlank(pythonOverrides.get("__BUILTIN_ENV__"), yarnPythonBins.builtinYarnPythonBin);
            Map<String, String> codeenvYarnPythonBins = Maps.newHashMap();
            for(Entry<String, String> e : yarnPythonBins.yarnPythonBins.entrySet()) {
                // Only envs listed in the definition are bound. An override for any other env name
                // is ignored, and an override here replaces the value even if blank, unlike the
                // builtin case.
                codeenvYarnPythonBins.put(e.getKey(), pythonOverrides.getOrDefault(e.getKey(), e.getValue()));
            }

            // Bind the code env name to the python bin to be used from within the yarn container
            if (SpringUtils.getInstance().hasBeanNames(ICodeEnvResolutionService.class)) {
                ICodeEnvResolutionService service = SpringUtils.getInstance().getBean(ICodeEnvResolutionService.class);
                if(service instanceof FixedPythonBinCodeEnvResolutionService) {
                    ((FixedPythonBinCodeEnvResolutionService) service).addCodeEnvs(builtinYarnPythonBin, codeenvYarnPythonBins);
                } else {
                    logger.warn("Unexpected code env resolution service type, not updating: " + service.getClass().getCanonicalName());
                }
            } else {
                FixedPythonBinCodeEnvResolutionService resolutionService = new FixedPythonBinCodeEnvResolutionService(builtinYarnPythonBin, codeenvYarnPythonBins);
                SpringUtils.getInstance().registerSingletonBean(ICodeEnvResolutionService.class, resolutionService);
            }
        }

        return pythonlibs;
    }


    /**
     * Unzips one zipped lib into a folder relative to the working directory and records resource
     * key to absolute folder path. The entry is recorded even when the extraction was skipped
     * because the folder already existed.
     */
    private static void handlePythonLib(Map<String, String> pythonLibs, Map<String, File> localResourceFiles, String resourceFilesKey, String packageFolderName, String libType) throws IOException{
        File zipFile = localResourceFiles.get(resourceFilesKey);
        File packageFolder = new File(packageFolderName);

        unzipToFolder(zipFile, packageFolder, libType);

        pythonLibs.put(resourceFilesKey, packageFolder.getAbsolutePath());
    }

    /**
     * An existing destination folder counts as already extracted. For that reason a failed
     * extraction deletes the folder before rethrowing, so the next call retries instead of reusing
     * a partial result.
     */
    private static void unzipToFolder(File zipFile, File dstDir, String libType) throws IOException {
        if (dstDir.exists()) {
            logger.info("Already unzipped " + libType + " lib " + zipFile.getAbsolutePath() + " to " + dstDir.getAbsolutePath());
            return;
        }

        logger.info("Unzip " + libType + " lib " + zipFile.getAbsolutePath() + " to " + dstDir.getAbsolutePath());
        try {
            DKUFileUtils.mkdirs(dstDir);
            ZipUnzipDir.extractFolder(zipFile, dstDir);
        } catch (Exception e) {
            if (dstDir.isDirectory()) {
                logger.warn("Deleting " + dstDir.getAbsolutePath() + " because unzip failed");
                DKUFileUtils.deleteDirectory(dstDir);
            }
            throw e;
        }
    }

    private static Logger logger = Logger.getLogger("dip.shaker.yarn.python");
}
