/*
 * Prepares the Python side of a shaker job: it zips packages and lib folders and writes one JSON
 * file describing which interpreter to use for each code env, all as resource ID to file entries.
 * dumpAndGather walks these sources in turn: fixed packages from the install, the instance lib, a
 * bundle of project libs, plugin libs for custom Jython steps, then interpreters. It also writes
 * the resolved code env name back into each step's parameters, which changes the caller's steps.
 * ResourcesGatherer merges the returned map into its own resources.
 */
package com.daltetra.dip.shaker.resources;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.code.CodeEnvResolutionService;
import com.daltetra.dip.dataflow.jobrunner.JobContext;
import com.daltetra.dip.dataflow.utils.FlowJobUtils;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.export.ZipUnzipDir;
import com.daltetra.dip.remoterun.ProjectLibsBundler;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.shaker.model.ProcessorScriptStep;
import com.daltetra.dip.shaker.model.ScriptStep;
import com.daltetra.dip.shaker.model.SerializedShakerScript;
import com.daltetra.dip.shaker.mrimpl.ShakerJobConfigurator;
import com.daltetra.dip.shaker.processors.BaseProcessorsFactory;
import com.daltetra.dip.shaker.processors.ProcessorMeta;
import com.daltetra.dip.shaker.processors.udf.CustomJythonProcessorMeta;
import com.daltetra.dip.shaker.processors.udf.CustomJythonProcessorsService;
import com.daltetra.dip.shaker.processors.udf.MetaWithRemoteCodeEnv;
import com.daltetra.dip.shaker.processors.udf.ParamsWithRemoteCodeEnv;
import com.daltetra.dip.util.AutoDelete;
import com.daltetra.dip.util.PythonResourceUtils;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.Pair;
import com.google.common.collect.Maps;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class YarnPythonBinResourcesGatherer {
    private CodeEnvResolutionService codeEnvResolutionService;

    YarnPythonBinResourcesGatherer(CodeEnvResolutionService codeEnvResolutionService) {
        this.codeEnvResolutionService = codeEnvResolutionService;
    }
    
    static final String TMP_FILE_PATH = "shaker-mr";
    /**
     * Each name is a folder under the install's Python folder, zipped and shipped as its own
     * resource.
     */
    public static final String[] PYTHON_PACKAGES_TO_SEND = new String[] { 
        "daltetra", "dataikuapi", "dataikuscoring",
    };

    File getTmpFile(String zipName) throws IOException {
        return FlowJobUtils.getJobTempFile(TMP_FILE_PATH, zipName);
    }

    /**
     * Dump the Python packages, libs and interpreter definitions, and gather them as resources
     */
    public Map<String, File> dumpAndGather(List<ScriptStep> steps, String projectKey, AuthCtx authCtx, Logger logger) throws IOException, DKUSecurityException {
        Map<String, File> result = new HashMap<>();

        // Dump main python libs
        File pythonFolder;
        // With DSS_DEV set to "1", packages come from the source tree rather than the installed
        // python folder.
        if ("1".equals(System.getenv("DSS_DEV"))) {
            pythonFolder = DKUApp.getInstallFile("src", "main", "python");
        } else {
            pythonFolder = DKUApp.getInstallFile("python");
        }

        // Zip file name to package name, recorded in the interpreter definition so the job can
        // tell which zip holds which package.
        Map<String, String> pythonPachageZips = Maps.newHashMap();

        for (String packageName : PYTHON_PACKAGES_TO_SEND) {
            File zipFile = zipResourceFolder(new File(pythonFolder, packageName));
            result.put(PythonResourceUtils.getPackageKey(packageName), zipFile);
            pythonPachageZips.put(zipFile.getName(), packageName);
        }

        // Python-lib folders

        // instance-level one
        handlePythonResource(result, PythonResourceUtils.getInstanceLibPythonFile(), "instance-python-lib", logger);

        // project-level one
        try (AutoDelete bundledProjectLibsFolder = FlowJobUtils.getTmpFolder(TMP_FILE_PATH, "project-libs-remoterun")) {
            logger.info("Bundling required project libs");
            // The bundling call depends on whether a job context is current; outside a job the
            // auth context is used.
            if (JobContext.getCurrentJobContext() != null) {
                ProjectLibsBundler.prepareProjectLibsBundleForJob(projectKey, bundledProjectLibsFolder);
            } else {
                ProjectLibsBundler.prepareProjectLibsBundleForNonJob(projectKey, authCtx, bundledProjectLibsFolder);
            }

            handlePythonResource(result, bundledProjectLibsFolder, "project-python-lib", logger);
        }

        // Python processors lib
        for (ScriptStep step : steps) {
            if (step instanceof ProcessorScriptStep) {
                ProcessorScriptStep pss = (ProcessorScriptStep) step;
                // A step whose plugin lib cannot be resolved is logged and skipped, so one bad
                // step does not fail the whole gathering.
                try {
                    ProcessorMeta<?,?> meta = BaseProcessorsFactory.getMeta(pss);
                    if (meta instanceof CustomJythonProcessorMeta) {
                        CustomJythonProcessorsService service = SpringUtils.getBean(CustomJythonProcessorsService.class);
                        handlePythonResource(result, 
                            new File(service.getLibFolder(meta.getName())), 
                            PythonResourceUtils.getLibPluginKey(meta.getName()),
                            logger);
                    }
                } catch (Exception e) {
                    logger.warn("Failed to add step's plugin python-lib if necessary (type " + pss.type + ")", e);
                }
            }
        }

        // Python interpreters
        String builtinYarnPythonBin = StringUtils.defaultIfBlank(codeEnvResolutionService.getYarnPythonBin(null, projectKey), "python");

        // Fix code envs if needed
        Map<String, String> yarnPythonBinsMap = new HashMap<String, String>();
        List<Pair<MetaWithRemoteCodeEnv, ParamsWithRemoteCodeEnv>> stepWithRemoteCodeEnvs = SerializedShakerScript.collectRemoteCodeEnvs(steps);
        for (Pair<MetaWithRemoteCodeEnv, ParamsWithRemoteCodeEnv> stepWithRemoteCodeEnv : stepWithRemoteCodeEnvs) {

            ParamsWithRemoteCodeEnv stepParams = stepWithRemoteCodeEnv.second;
            MetaWithRemoteCodeEnv stepMeta = stepWithRemoteCodeEnv.first;

            // A blank env name becomes "__BUILTIN_ENV__", and it is stored back on the step so the
            // job sees the same key used in yarnPythonBinsMap.
            String envName = StringUtils.defaultIfBlank(stepParams.getCodeEnvName(stepMeta, projectKey), "__BUILTIN_ENV__");
            logger.info("Fixing code env for " + JSON.log(stepWithRemoteCodeEnv) + " to "+ envName);
            stepParams.setCodeEnvName(envName);

            String yarnPythonBin = StringUtils.defaultIfBlank(codeEnvResolutionService.getYarnPythonBin(envName, projectKey), "python");
            // Steps that share an env put the same key again; each put resolves the interpreter
            // the same way for that name.
            yarnPythonBinsMap.put(envName, yarnPythonBin);
        }

        ShakerJobConfigurator.YarnPythonBinsDefinition yarnPythonBins = new ShakerJobConfigurator.YarnPythonBinsDefinition(
            builtinYarnPythonBin,
            yarnPythonBinsMap,
            pythonPachageZips);

        File tempPythonBinsfile = FlowJobUtils.getJobTempFile(TMP_FILE_PATH, "yarn-python-bins", "json");
        JSON.prettyToFile(yarnPythonBins, tempPythonBinsfile);
        // The job reads the interpreter definitions from this "dku.shaker.yarn.python.bins"
        // resource.
        result.put("dku.shaker.yarn.python.bins", tempPythonBinsfile);

        return result;
    }

    private File zipResourceFolder(File resourceFolder) throws IOException {
        // The generated part of the name keeps each zip's file name distinct, so
        // ResourcesGatherer's same-name check does not reject them.
        File zipFile = getTmpFile("rec-" + SecretKeyGenerator.generate(8) + ".zip.nodecompression");
        ZipUnzipDir.zipDirectory(resourceFolder, zipFile);
        return zipFile;
    }

    private void handlePythonResource(Map<String, File> result, File resourceFolder, String resourceName, Logger logger) throws IOException {
        // An absent folder adds no entry, so the job must tolerate a missing lib resource.
        if (! resourceFolder.exists()) {
            return;
        }
        logger.info(String.format("Adding python lib for %s to resources", resourceName));
        result.put(resourceName, zipResourceFolder(resourceFolder));
    }

}
