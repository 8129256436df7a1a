/*
 * Prepares Spark jobs to run on an existing Databricks cluster by reusing the remote-run
 * framework. setupRun must run first. It registers the run under remoteRunExecutionId and uploads
 * jars and non-secret files to DBFS. It also zips extra, plugin and language-package folders into
 * the process run dir and fills an "initial-fetch" folder with those zips, secret driver files,
 * the serialized env def and a fetch request listing them. toDBJob then turns the job into a
 * Databricks REST request, reading the DBFS upload path and resolved jars that setupRun stored.
 * getSparkVersionFromSettings derives the Spark version from the configured runtime version.
 */
package com.daltetra.dip.spark.databricks;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.cluster.HadoopSettings;
import com.daltetra.dip.cluster.SparkSettings;
import com.daltetra.dip.coremodel.SimpleKeyValue;
import com.daltetra.dip.dataflow.exec.EnvironmentStash;
import com.daltetra.dip.dataflow.utils.FlowJobUtils;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.export.ZipUnzipDir;
import com.daltetra.dip.recipes.code.spark.SparkBasedActivityHelper;
import com.daltetra.dip.remoterun.ProjectLibsBundler;
import com.daltetra.dip.remoterun.RemoteRunEnvDef;
import com.daltetra.dip.remoterun.RemoteRunNetworkingUtils;
import com.daltetra.dip.remoterun.RemoteRunsRegistry;
import com.daltetra.dip.resourceusage.ComputeResourceUsage;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.spark.SparkExecutionConfig;
import com.daltetra.dip.spark.SparkJobBuilder;
import com.daltetra.dip.spark.SparkJobExecEnv;
import com.daltetra.dip.spark.SparkJobFilesInitialFetchRequest;
import com.daltetra.dip.spark.SparkJobHelper;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dss.shadelib.org.apache.commons.io.FileUtils;
import com.google.common.base.Joiner;
import com.google.common.base.Predicate;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.gson.JsonObject;
import com.jcraft.jsch.JSchException;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Carries state for a single run: the execution id is fixed when the helper is built, and each
 * setupRun call overwrites filesDBFSUploadPath, which toDBJob reads afterwards.
 */
public class SparkDatabricksHelper extends SparkJobHelper<SparkDatabricksJob> {

    /**
     * Built once in the constructor from the Spark settings and auth context, and shared with
     * callers through getRESTClient.
     */
    private DatabricksRESTClient restClient;
    /**
     * Stays null until setupRun has uploaded the files, so toDBJob must only be called after
     * setupRun.
     */
    private String filesDBFSUploadPath;
    private String dbRuntimeVersion;
    
    /**
     * Generated once per helper, "recipe-" followed by a 12-character key. The same id keys the
     * RemoteRunsRegistry entry, names the uploader's DBFS area and the project-libs temp folder,
     * and is returned as the job id.
     */
    final String remoteRunExecutionId = "recipe-" + SecretKeyGenerator.generate(12);
    
    public SparkDatabricksHelper(String projectKey, AuthCtx authCtx, SparkSettings sparkSettings, HadoopSettings hadoopSettings, SparkExecutionConfig executionConfig) throws IOException, DKUSecurityException, SQLException {    	
        super(projectKey, authCtx, sparkSettings, hadoopSettings);
        this.restClient = DatabricksRESTClientFactory.build(sparkSettings, authCtx);
        logger.info("Preparing SparkDatabricksHelper with remoteRunExecutionId " + remoteRunExecutionId);
        // A blank or missing spark_version on the cluster definition falls back to the default
        // runtime string, so later parsing always has a value.
        this.dbRuntimeVersion = StringUtils.defaultIfBlank(executionConfig.databricksClusterDef.spark_version, "5.5.x-scala2.11");
    }
    
    @Override
    protected SparkDatabricksJob newSparkJob() {
        return new SparkDatabricksJob();
    }

    @Override
    public String getSparkVersionFromSettings() {
    	
        // Only the part before the first dot is read as the major runtime number; a value with no
        // dot cannot be parsed and falls back to Spark 2.
        int dot = dbRuntimeVersion.indexOf('.');
        if (dot < 0) {
        	 logger.info("Unable to infer spark version from runtime version " + dbRuntimeVersion + " => assuming 2.0.0");
        	 return "2.0.0";
        }
        
        try {
        	// Worked example: the default "5.5.x-scala2.11" has its dot at index 1, so major is 5
        	// and the result is "2.0.0"; "11.3.x" gives major 11 and "3.0.0".
        	int major = Integer.parseInt(dbRuntimeVersion.substring(0, dot));
        	
            // Runtimes 7 and later are treated as Spark 3
            return major < 7 ? "2.0.0" : "3.0.0";
            
        } catch (Exception e) {
        	 // A non-numeric prefix such as "custom.1" makes parseInt throw NumberFormatException,
        	 // which lands here and yields the Spark 2 default.
        	 logger.info("Unable to infer spark version from runtime version " + dbRuntimeVersion + " => assuming 2.0.0");
        	 return "2.0.0";
        }
    }
    
    public DatabricksRESTClient getRESTClient() {
        return restClient;
    }
    
    /**
     * Builds either a Python task or a JAR task, never both. Both task kinds receive the same
     * connection parameters in the same order: upload path, server host, port, server kind, API
     * ticket and job id.
     */
    public DatabricksRESTClient.DatabricksJob toDBJob(RunMode runMode, String databricksClusterId, SparkDatabricksJob job, RemoteRunEnvDef envDef) throws IOException {
        DatabricksRESTClient.DatabricksJob request = new DatabricksRESTClient.DatabricksJob();
        
        // For PySpark the script itself must already be in the DBFS upload folder; only its base
        // name is kept from the local path.
        if (runMode == RunMode.PYSPARK) {
            request.spark_python_task = new DatabricksRESTClient.DatabricksSparkPythonTask();
            // The script is referenced with a "dbfs:" URI, while rewritten file arguments below
            // use the "/dbfs" mount path seen from inside the cluster.
            request.spark_python_task.python_file = "dbfs:" + filesDBFSUploadPath + "/" + new File(job.file).getName();
            
            // The leading marker string comes before the six connection values, and the job's own
            // arguments are appended after them, so the order must match what the receiving side
            // expects.
            request.spark_python_task.parameters = Lists.newArrayList(
                    "with-dku-databricks-shim",
                    filesDBFSUploadPath, RemoteRunNetworkingUtils.getServerHost(), String.valueOf(RemoteRunNetworkingUtils.getServerPort()),
                    String.valueOf(RemoteRunNetworkingUtils.getServerKind()),
                    envDef.env.get("DKU_API_TICKET"), envDef.jobId);
            
            for (String arg : job.args) {
                // Arguments that name uploaded global files are rewritten to the /dbfs mount path;
                // the upload path and the file's base name are joined with a slash. All other
                // arguments pass through unchanged.
                if (job.nonSecretGlobalFiles.contains(arg)) {
                    request.spark_python_task.parameters.add("/dbfs" + filesDBFSUploadPath + "/" + new File(arg).getName());
                } else {
                    request.spark_python_task.parameters.add(arg);
                }
            }
            
            // Each package reported for the job's code env becomes a separate PyPI library entry
            // on the request.
            List<String> pkgs = DatabricksPythonUtils.getPythonPackages(job.envName, projectKey, false);
            for (String pkg : pkgs) {
                DatabricksRESTClient.DatabricksLibrary lib = new DatabricksRESTClient.DatabricksLibrary();
                lib.pypi = new JsonObject();
                lib.pypi.addProperty("package", pkg);
                request.libraries.add(lib);
            }
            
        } else {
            // JAR runs always launch the generic entrypoint class; the job's real main class is
            // passed as the first argument after the connection values.
            request.spark_jar_task = new DatabricksRESTClient.DatabricksSparkJarTask();
            request.spark_jar_task.main_class_name = DKUDatabricksEntrypoint.class.getCanonicalName();
            
            request.spark_jar_task.parameters = new ArrayList<>();
            request.spark_jar_task.parameters.add(filesDBFSUploadPath);
            request.spark_jar_task.parameters.add(RemoteRunNetworkingUtils.getServerHost());
            request.spark_jar_task.parameters.add(String.valueOf(RemoteRunNetworkingUtils.getServerPort()));
            request.spark_jar_task.parameters.add(String.valueOf(RemoteRunNetworkingUtils.getServerKind()));
            request.spark_jar_task.parameters.add(envDef.env.get("DKU_API_TICKET"));
            request.spark_jar_task.parameters.add(envDef.jobId);
            
            // The user class name comes right after the job id and before the user arguments, so
            // the entrypoint can tell them apart by position.
            request.spark_jar_task.parameters.add(job.className);
            request.spark_jar_task.parameters.addAll(job.args);
        }

        // resolvedJars holds DBFS paths set by setupRun; each gets a "dbfs:" prefix and is
        // attached as a JAR library for both run modes.
        for (String jar : job.resolvedJars) {
            DatabricksRESTClient.DatabricksLibrary lib = new DatabricksRESTClient.DatabricksLibrary();
            lib.jar = "dbfs:" + jar;
            request.libraries.add(lib);
        }
        
        request.existing_cluster_id = databricksClusterId;
        request.name = job.name;
        
        return request;
    }
    
    /**
     * Steps run in a set order: the run is registered, uploads are done, local files are staged,
     * folders are zipped, the env def is written, and the fetch request is written last so that it
     * lists every staged file. The returned context reports a remote driver without remote
     * impersonation.
     */
    public SparkJobContext setupRun(RunMode runMode, SparkJobBuilder jobBuilder, EnvironmentStash envStash, SparkBasedActivityHelper helper, SparkDatabricksJob job, SparkJobExecEnv sparkJobExecEnv) throws InstantiationException, IllegalAccessException, IOException, DKUSecurityException, CodedException, JSchException, SQLException {
        // We reuse the "remote run" framework, it's fairly similar except that we don't switch user
        
        final File processRunDir = helper.getProcessRunDir();
        
        SparkJobFilesInitialFetchRequest fetchRequest = new SparkJobFilesInitialFetchRequest();
        
        // Every file the remote side must fetch is copied into this folder, and its base name is
        // recorded in fetchRequest.
        File initialFilesStorage = new File(helper.getProcessRunDir(), "initial-fetch");
        DKUFileUtils.mkdirs(initialFilesStorage);

        RemoteRunEnvDef envResource = new RemoteRunEnvDef();

        envResource.runsRemotely = true;
        envResource.jobId = remoteRunExecutionId;
        envResource.jobExecEnv = sparkJobExecEnv;

        // Registers the run with its readable and writable paths before anything is uploaded; the
        // env def is attached to the registry entry just after, and the same object is filled in
        // later.
        RemoteRunsRegistry.add(remoteRunExecutionId, authCtx, projectKey, 
                helper.getProcessRunDir().getAbsolutePath(), 
                helper.getProcessRunDir().getAbsolutePath(), RemoteRunsRegistry.ExecutionType.SPARK,
                "", "",
                jobBuilder.getReadablePaths(), jobBuilder.getWritablePaths(), Collections.emptyList());
	RemoteRunsRegistry.get(remoteRunExecutionId).envResource = envResource;
        
        // Upload locations are grouped under the execution id, so separate helpers do not mix
        // their uploaded files.
        SparkDatabricksFilesUploader uploader = new SparkDatabricksFilesUploader(authCtx, sparkSettings.databricksSettings.uploadSettings, restClient, remoteRunExecutionId);

        // Replaces the job's jar list field with the DBFS paths that toDBJob later turns into
        // libraries.
        job.resolvedJars = uploader.uploadJars(job.jars);
        
        // The main script is uploaded together with the non-secret global files so that both end
        // up in the same DBFS folder, which toDBJob relies on.
        List<String> allNonSecretGlobalFiles = Lists.newArrayList();
        allNonSecretGlobalFiles.addAll(job.nonSecretGlobalFiles);
        if (StringUtils.isNotBlank(job.file)) {
            allNonSecretGlobalFiles.add(job.file);
        }
        uploader.uploadFiles(allNonSecretGlobalFiles);
        filesDBFSUploadPath = uploader.getFilesDBFSPath();
        
        // Secret driver files are not uploaded to DBFS; they are only staged locally for the
        // initial fetch, keyed by base name, so two files with the same name would collide.
        for (String file : job.secretDriverFiles) {
            logger.info("Copy job file " + file);
            FileUtils.copyFileToDirectory(new File(file), initialFilesStorage);
            fetchRequest.pathsToFetch.add(new File(file).getName());
        }
        
        // Maps an absolute folder path to its zip name; it lets each folder be zipped at most once
        // and is stored as the env def's zippedFolders.
        Map<String, String> pathToZip = Maps.newHashMap();

        for (File folder : jobBuilder.getExtraFlatFolders()) {
            zipOneFolder(pathToZip, processRunDir, folder, false, null);
        }

        for (File folder : jobBuilder.getExtraRecursiveFolders()) {
            zipOneFolder(pathToZip, processRunDir, folder, true, null);
        }
        
        // The plugins folder is always zipped, recursively, with the excluded subfolders filtered
        // out.
        File pluginsFolder = new File(ApplicationConfigurator.getBaseFolder(), "plugins");
        final Set<String> excludedPluginFolders = buildExcludedPluginFoldersList(pluginsFolder);
        
        logger.info("Zip plugins with exclusion of " + Joiner.on(",").join(excludedPluginFolders));
        
        // The predicate accepts a path only when it is not in the excluded set built just above.
        zipOneFolder(pathToZip, processRunDir, pluginsFolder, true, new Predicate<String>() {
            @Override
            public boolean apply(String path) {
                return !excludedPluginFolders.contains(path);
            }
        });
        envResource.plugins = pluginsFolder.getAbsolutePath();
        
        // Packages
        
        switch (runMode) {
        case PYSPARK:
            envResource.python = new RemoteRunEnvDef.PythonEnvResource();
            
            File pythonFolder;
            // With DSS_DEV set to "1", packages are taken from the source tree layout under
            // src/main/python instead of the installed python folder.
            if ("1".equals(System.getenv("DSS_DEV"))) {
                pythonFolder = new File(new File(new File(ApplicationConfigurator.getInstallFolder(), "src"), "main"), "python");
            } else {
                pythonFolder = new File(ApplicationConfigurator.getInstallFolder(), "python");
            }
            // Both packages are zipped without checking that their folders exist, unlike the
            // optional instance lib folder below.
            for (String packageName : new String [] {"daltetra", "dataikuapi"}) {
                File packageFolder = new File(pythonFolder, packageName);
                zipOneFolder(pathToZip, processRunDir, packageFolder, true, null);
                envResource.python.packages.add(new SimpleKeyValue(packageName, packageFolder.getAbsolutePath()));
            }
            
            String pythonLibFolderPath = ApplicationConfigurator.getBaseFolder() + "/lib/python";
            File pythonLibFolder = new File(pythonLibFolderPath);
            if (pythonLibFolder.exists()) {
                zipOneFolder(pathToZip, processRunDir, pythonLibFolder, true, null);
                envResource.python.packages.add(new SimpleKeyValue("instance-python-lib", pythonLibFolder.getAbsolutePath()));
            }

            // Project libraries are bundled into a temp folder named after the execution id; the
            // bundler used depends on whether a flow job folder is current.
            File bundledProjectLibsFolder = FlowJobUtils.getTmpFolder("project-libs-remoterun", "exec-" + remoteRunExecutionId);
            if (FlowJobUtils.getCurrentJobFolder() != null) {
            	ProjectLibsBundler.prepareProjectLibsBundleForJob(projectKey, bundledProjectLibsFolder);
            } else {
            	ProjectLibsBundler.prepareProjectLibsBundleForNonJob(projectKey, authCtx, bundledProjectLibsFolder);
            }
            zipOneFolder(pathToZip, processRunDir, bundledProjectLibsFolder, true, null);
            envResource.python.packages.add(new SimpleKeyValue("project-libs", bundledProjectLibsFolder.getAbsolutePath()));
            
            break;
            
        case SPARKR:
            envResource.r = new RemoteRunEnvDef.REnvResource();
            
            File rFolder;
            // The R branch mirrors the Python one, but each package folder is zipped only if it
            // exists, so missing R packages are skipped quietly.
            if ("1".equals(System.getenv("DSS_DEV"))) {
                rFolder = new File(new File(ApplicationConfigurator.getInstallFolder(), "dist"), "R");
            } else {
                rFolder = new File(ApplicationConfigurator.getInstallFolder(), "R");
            }
                        
            for (String packageName : new String [] {"daltetra", "daltetra.spark", "daltetra.spark2"}) {
                File packageFolder = new File(rFolder, packageName);
                if (packageFolder.exists()) {
                    zipOneFolder(pathToZip, processRunDir, packageFolder, true, null);
                    envResource.r.packages.add(new SimpleKeyValue(packageName, packageFolder.getAbsolutePath()));
                }
            }
            break;
        }
        
        // Each zip built in this run is copied into the initial-fetch folder and named in the
        // fetch request.
        envResource.zippedFolders = pathToZip;
        for (Map.Entry<String, String> zip : pathToZip.entrySet()) {
            String zipName = zip.getValue();
            logger.info("Zipped '" + zip.getKey() + "' and added as " + zipName);
            FileUtils.copyFileToDirectory(new File(processRunDir, zipName), initialFilesStorage);
            fetchRequest.pathsToFetch.add(new File(processRunDir, zipName).getName());
            
        }

        // These entries give the remote side the addresses it uses to reach back; they are put in
        // the stash before it is copied into the env def.
        envStash.env.put("DKU_BACKEND_HOST", RemoteRunNetworkingUtils.getBackendHost());
        envStash.env.put("DKU_BACKEND_PORT", System.getenv("DKU_BACKEND_PORT"));
        envStash.env.put("DKU_SERVER_HOST", RemoteRunNetworkingUtils.getServerHost());
        envStash.env.put("DKU_SERVER_PORT", String.valueOf(RemoteRunNetworkingUtils.getServerPort()));
        envStash.env.put("DKU_SERVER_KIND", String.valueOf(RemoteRunNetworkingUtils.getServerKind()));
        
        // Must run after the env entries above are set, or they would be missing from the
        // serialized env def.
        envStash.copyToRemoteRunEnvDef(envResource, false, true, false);
        
        logger.info("Writing and uploading RemoteRunEnvDef");
        // The env def is written only after zips, plugins and packages are all recorded, so the
        // JSON holds the full picture.
        File envVarsJson = new File(processRunDir, "remote-run-env-def.json");
        FileUtils.write(envVarsJson, JSON.pretty(envResource));
        FileUtils.copyFileToDirectory(envVarsJson, initialFilesStorage);
        fetchRequest.pathsToFetch.add(envVarsJson.getName());
        
        // Written last because it must list every file added to pathsToFetch above.
        JSON.prettyToFile(fetchRequest, new File(initialFilesStorage, "initial-fetch-request.json"));

        // Only SparkR runs rewrite the jar list; this happens after uploadJars, so the upload
        // itself used the unprefixed paths.
        if (runMode == RunMode.SPARKR) {
            // jar paths are passed as file: URIs
            job.jars = prefixFilesUri(job.jars);
        }
        
        // The context captures helper, envResource and the execution id; close does nothing here.
        return new SparkJobContext() {
            @Override
            public AuthCtx getAuthCtx() {
                return authCtx;
            }
            
            @Override
            public void close() throws Exception {
            }
            
            @Override
            public File getLocalRunDir() {
                return helper.getProcessRunDir();
            }
            
            @Override
            public String getJobId() {
                return remoteRunExecutionId;
            }
            
            @Override
            public boolean impersonatesRemotely() {
                return false;
            }
            
            @Override
            public String runAsHadoopUser() throws IOException {
                // Runs as the local login user, which matches impersonatesRemotely returning
                // false.
                return safeGetLoginUserName();
            }
            
            @Override
            public RemoteRunEnvDef getRemoteRunEnvDef() {
                return envResource;
            }
            
            @Override
            public boolean driverRunsRemotely() {
                return true;
            }

            @Override
            public int doubleCheckRunStarted() throws Exception {
                // FIXME: Add double check of job existence in databricks
                return 0;
            }
            
            @Override
            public ComputeResourceUsage getComputeResourceUsage() {
                // no measure yet
                return null;
            }
        };
    }
    
    /**
     * Returns the zip name for a folder, creating the zip only on the first request. A later call
     * for the same absolute path returns the earlier name and ignores its own recursive flag and
     * filter.
     */
    private String zipOneFolder(Map<String, String> pathToZip, File processRunDir, File folder, boolean recursive, Predicate<String> filter) throws IOException {
        String folderPath = folder.getAbsolutePath();
        if (pathToZip.containsKey(folderPath)) {
            return pathToZip.get(folderPath);
        }

        // Names look like "rec-" or "flat-" followed by an 8-character random key and ".zip", so
        // zips of different folders do not collide in the run dir.
        String zipName =  (recursive ? "rec" : "flat") + "-" + SecretKeyGenerator.generate(8) + ".zip";
        // The entry is recorded before zipping, so if zipping fails the map still names a zip that
        // may not exist.
        pathToZip.put(folderPath, zipName);

        ZipUnzipDir.zipDirectory(folder, new File(processRunDir, zipName), recursive, filter);
        return zipName;
    }

    /**
     * Builds a new list and leaves the input list unchanged; an empty input gives an empty list.
     */
    private List<String> prefixFilesUri(List<String> files) {
        List<String> prefixed = Lists.newArrayList();
        for (String file : files) {
            prefixed.add(prefixFileUri(file));
        }
        return prefixed;
    }

    /**
     * Worked example: "/tmp/a.jar" becomes "file:/tmp/a.jar", "file:/tmp/a.jar" is returned
     * unchanged, and a null or blank value passes through as is.
     */
    private String prefixFileUri(String file) {
        if (StringUtils.isBlank(file)) {
            return file;
        }
        if (file.startsWith("file:")) {
            return file;
        }
        return "file:" + file;
    }

    /**
     * Delegates to the five-argument overload with the last flag set to true.
     */
    @Override
    protected List<File> getJarsList(String scalaVersion, String sparkVersion, boolean withJetty, boolean withSparklingWater) {        
        return getJarsList(scalaVersion, sparkVersion, withJetty, withSparklingWater, true);
    }

    /**
     * Static logger shared by all instances, used by the constructor, the version parsing and
     * setupRun.
     */
    private static Logger logger = Logger.getLogger("dku.spark.databricks.helper");
    
}
