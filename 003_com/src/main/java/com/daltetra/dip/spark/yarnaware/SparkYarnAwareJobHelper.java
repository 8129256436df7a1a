/*
 * Prepares a Spark job either for a driver running on the cluster (YARN or Kubernetes cluster
 * deploy mode) or for a local client-mode driver, rewriting the job's file lists, conf and
 * environment stash in place before submission. setupRunUsingCluster uploads files and zipped
 * folders through a SparkYarnClusterHelper, writes remote-run-env-def.json with the environment
 * and exchange box, registers the run in RemoteRunsRegistry and returns a context whose close
 * undoes that registration. setupRunUsingClient uploads nothing: it grants filesystem ACLs, zips
 * Python path folders locally and writes the same JSON into the run dir. Both paths call the
 * subclass hooks cleanupConf and createAdditionalContextElement, the cluster path also calls
 * setupProxyUser and adjustEnvVars, and both return a SparkJobContext that exposes the
 * ComputeResourceUsage set through setComputeResourceUsage. runsInClusterMode decides from the job
 * conf which path applies.
 */
package com.daltetra.dip.spark.yarnaware;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.DKUApp;
import com.daltetra.dip.cluster.HadoopSettings;
import com.daltetra.dip.cluster.SparkSettings;
import com.daltetra.dip.code.CodeEnvModel;
import com.daltetra.dip.coremodel.SimpleKeyValue;
import com.daltetra.dip.dataflow.exec.EnvironmentStash;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.export.ZipUnzipDir;
import com.daltetra.dip.remoterun.RemoteRunEnvDef;
import com.daltetra.dip.remoterun.RemoteRunNetworkingUtils;
import com.daltetra.dip.remoterun.RemoteRunsRegistry;
import com.daltetra.dip.resourceusage.ComputeResourceUsage;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.impersonation.FilesystemACLUtils;
import com.daltetra.dip.security.impersonation.IImpersonationResolverService;
import com.daltetra.dip.security.impersonation.UserImpersonationTarget;
import com.daltetra.dip.security.rpc.EncryptedRPC;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.spark.SparkJob;
import com.daltetra.dip.spark.SparkJobBuilder;
import com.daltetra.dip.spark.SparkJobExecEnv;
import com.daltetra.dip.spark.SparkJobHelper;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dss.shadelib.org.apache.commons.io.FileUtils;
import com.google.common.base.Joiner;
import com.google.common.base.Predicate;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.jcraft.jsch.JSchException;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Generic over the job type so that subclasses can supply job-specific proxy user, env var and
 * extra-context handling; the setup methods change the job object they are given.
 */
public abstract class SparkYarnAwareJobHelper<T extends SparkJob> extends SparkJobHelper<T> {
    /**
     * Impersonation target fixed at construction; when null, it is resolved from the Spring
     * impersonation resolver for this project and auth context each time it is needed.
     */
    private final UserImpersonationTarget initialImpersonationTarget;
    /**
     * Usage record returned by every context this helper creates; contexts read this field on each
     * call, so a later setComputeResourceUsage is visible to contexts already handed out.
     */
    protected ComputeResourceUsage cru;

    protected SparkYarnAwareJobHelper(String projectKey, AuthCtx authCtx, SparkSettings sparkSettings, HadoopSettings hadoopSettings, UserImpersonationTarget impersonationTarget) {
        super(projectKey, authCtx, sparkSettings, hadoopSettings);
        this.initialImpersonationTarget = impersonationTarget;
    }

    /**
     * Prefers the constructor-supplied target; otherwise asks the resolver, which may throw
     * DKUSecurityException.
     */
    private UserImpersonationTarget getImpersonationTarget() throws DKUSecurityException {
        if (initialImpersonationTarget != null) {
            return initialImpersonationTarget;
        }
        IImpersonationResolverService impersonationResolverService = SpringUtils.getBean(IImpersonationResolverService.class);

        return impersonationResolverService.getTargetUser(projectKey, authCtx);
    }

    protected boolean runsInClusterMode(T job) {
        return runsInClusterMode(job.conf);
    }

    /**
     * Scans the whole conf, so for a duplicated key the last occurrence wins; blank or null values
     * become empty strings, so the comparisons below never see null.
     */
    protected boolean runsInClusterMode(List<SimpleKeyValue> conf) {
        String sparkMaster = "";
        String sparkDeployMode = "";
        String dkuClusterMode = "";

        for (SimpleKeyValue kv: conf) {
            if ("spark.master".equals(kv.key))
                sparkMaster = StringUtils.defaultIfBlank(kv.value, "");

            if ("spark.submit.deployMode".equals(kv.key))
                sparkDeployMode = StringUtils.defaultIfBlank(kv.value, "");

            if ("dku.spark.submit.deployMode".equals(kv.key))
                dkuClusterMode = StringUtils.defaultIfBlank(kv.value, "");
        }

        // This key overrides Spark's own settings: dku.spark.submit.deployMode=cluster yields true
        // even when spark.master is local[*].
        if ("cluster".equals(dkuClusterMode)) {
            return true;
        }

        return runsInClusterMode(sparkMaster, sparkDeployMode);
    }

    protected boolean runsInClusterMode(String sparkMaster, String sparkDeployMode) {
        if (sparkMaster.startsWith("local"))
            return false;

        if ("yarn-client".equals(sparkMaster))
            return false;

        if ("yarn-cluster".equals(sparkMaster))
            return true;

        if ("yarn".equals(sparkMaster) && "cluster".equals(sparkDeployMode))
            return true;

        if (sparkMaster.startsWith("k8s://") && "cluster".equals(sparkDeployMode)) {
            return true;
        }

        return false;
    }

    /**
     * Rewrites the job for a driver on the cluster and returns a context that owns the upload
     * helper and the registry entry. On any failure, the extra context (if already created) and
     * the helper are closed and the exception is rethrown, with any close failures attached as
     * suppressed.
     */
    public SparkJobContext setupRunUsingCluster(RunMode runMode, SparkJobBuilder jobBuilder, File processRunDir, T job, EnvironmentStash stash, SparkJobExecEnv jobExecEnv, CodeEnvModel.UsedCodeEnvRef codeEnvRef) throws InstantiationException, IllegalAccessException, IOException, DKUSecurityException, CodedException, JSchException, InterruptedException {

        // Holds the remote upload area and exchange box for this run; the returned context closes
        // it, and so does the catch block if setup fails.
        SparkYarnClusterHelper yarnClusterHelper = new SparkYarnClusterHelper(authCtx, "recipe", sparkSettings.yarnClusterSettings, job.conf);
        // Declared outside the try so that the catch block can close the extra context when a step
        // after createAdditionalContextElement fails.
        Closeable createdContext = null;
        try {

        String jobId = yarnClusterHelper.getObjectId();

        // Filled in step by step, serialized to JSON near the end and also attached to the
        // registry entry, so every field must be set before that write.
        RemoteRunEnvDef envResource = new RemoteRunEnvDef();
        envResource.runsRemotely = true;
        envResource.exchange = yarnClusterHelper.getExchangeBox();
        envResource.jobId = jobId;
        envResource.jobExecEnv = jobExecEnv;
        envResource.callContextStop = shouldCallContextStopNonetheless();
        envResource.dssVersion = DKUApp.getDSSVersion();

        String mainFile = null;

        // Each named file list is replaced in place by its distributed locations; dedup receives
        // both the list and the main file, and each remaining entry is uploaded through the cache,
        // or kept as a local path when doUploadForDistribution refuses the list's name.
        for (SparkJob.SparkFilesList list : job.getFileLists()) {
            if ("jars".equals(list.name()) && runMode == RunMode.SPARKR) { // spark R doesn't support jars argument
                logger.info("Not uploading jars, since SparkR doesn't support it");
                continue;
            }
            List<String> files = list.get();
            logger.info("Upload " + files.size() + " files for " + list.name());
            List<String> uploadedFiles = Lists.newArrayList();
            for (String file : yarnClusterHelper.dedup(files, job.file)) {
                if (doUploadForDistribution(list.name())) {
                    String uploadedUri = yarnClusterHelper.uploadKeepNameToUriUseCache(new File(file));
                    uploadedFiles.add(uploadedUri);
                } else {
                    uploadedFiles.add(file);
                }
            }
            list.set(uploadedFiles);
        }

        // The main file is uploaded without the cache and turned into a URI; a blank job.file
        // leaves mainFile null, so job.file becomes null.
        if (StringUtils.isNotBlank(job.file)) {
            if (doUploadForDistribution("main")) {
                String uploaded = yarnClusterHelper.uploadKeepName(new File(job.file));
                mainFile = yarnClusterHelper.getURIForUploadedPath(uploaded);
            } else {
                mainFile = job.file;
            }
        }
        job.file = mainFile;

        // pathToZip collects zips destined for nonSecretGlobalFiles and pyFileToZip those destined
        // for pyFiles; both map an absolute folder path to a zip name, so a folder reached twice
        // is zipped only once.
        Map<String, String> pathToZip = Maps.newHashMap();
        Map<String, String> pyFileToZip = Maps.newHashMap();

        for (File folder : jobBuilder.getExtraFlatFolders()) {
            zipOneFolderForYarnCluster(pathToZip, processRunDir, folder, false, null, false);
        }
        for (File folder : jobBuilder.getExtraRecursiveFolders()) {
            zipOneFolderForYarnCluster(pathToZip, processRunDir, folder, true, null, false);
        }

        // The plugins folder is zipped recursively, and the filter drops every path contained in
        // the exclusion set returned by buildExcludedPluginFoldersList.
        File pluginsFolder = new File(ApplicationConfigurator.getBaseFolder(), "plugins");
        final Set<String> excludedPluginFolders = buildExcludedPluginFoldersList(pluginsFolder);
        logger.info("Zip plugins with exclusion of " + Joiner.on(",").join(excludedPluginFolders));
        zipOneFolderForYarnCluster(pathToZip, processRunDir, pluginsFolder, true, new Predicate<String>() {
            @Override
            public boolean apply(String path) {
                return !excludedPluginFolders.contains(path);
            }
        }, false);
        envResource.plugins = pluginsFolder.getAbsolutePath();

        // Only PYSPARK and SPARKR add language resources; any other run mode adds nothing here.
        switch(runMode) {
        case PYSPARK:
            envResource.python = new RemoteRunEnvDef.PythonEnvResource();

            // The daltetra packages are included for cluster runs. Zips go into pyFileToZip so they
            // end up in job.pyFiles, not in nonSecretGlobalFiles.
            Map<String, Boolean> pyFiles = collectLibrariesForPythonPath(true, stash, true);
            for (Map.Entry<String, Boolean> pyFile : pyFiles.entrySet()) {
                File f = new File(pyFile.getKey());
                // The boolean decides whether zip entries are rooted under the folder name; see
                // zipFolderForYarn.
                zipOneFolderForYarnCluster(pyFileToZip, processRunDir, f, true, null, pyFile.getValue());
            }
            break;
        case SPARKR:
            envResource.r = new RemoteRunEnvDef.REnvResource();
            File rFolder;
            // With DSS_DEV=1 the R packages are read from the dist subfolder of the install folder
            // instead of its R folder.
            if ("1".equals(System.getenv("DSS_DEV"))) {
                rFolder = new File(new File(ApplicationConfigurator.getInstallFolder(), "dist"), "R");
            } else {
                rFolder = new File(ApplicationConfigurator.getInstallFolder(), "R");
            }
            // Missing package folders are skipped, so the env def lists only packages that were
            // actually zipped.
            for (String packageName : new String[] {"daltetra", "daltetra.spark", "daltetra.spark2"}) {
                File packageFolder = new File(rFolder, packageName);
                if (packageFolder.exists()) {
                    zipOneFolderForYarnCluster(pathToZip, processRunDir, packageFolder, true, null, false);
                    envResource.r.packages.add(new SimpleKeyValue(packageName, packageFolder.getAbsolutePath()));
                }
            }
            break;
        }
        // Assigned after the switch so that the R package zips are included; the Python zips are
        // kept in the other map and are not listed here.
        envResource.zippedFolders = pathToZip;

        IImpersonationResolverService impersonationResolverService = SpringUtils.getBean(IImpersonationResolverService.class);
        // With impersonation, the resolved Hadoop user becomes the proxy user, and each
        // spark.yarn.stagingDir value gets that name appended: /tmp/staging for Hadoop user u1
        // becomes /tmp/staging/u1.
        if (impersonationResolverService.isEnabled()) {
            UserImpersonationTarget targetUser = getImpersonationTarget();
            setupProxyUser(job, targetUser.hadoopUser, true);
            for (SimpleKeyValue kv : job.conf) {
                if ("spark.yarn.stagingDir".equals(kv.key)) {
                    logger.info("Append user name to staging dir");
                    kv.value += "/" + targetUser.hadoopUser;
                }
            }
        } else {
            // Without impersonation, the current short user name is passed with
            // impersonating=false.
            setupProxyUser(job, SparkJobHelper.safeGetCurrentShortUserName(), false);
        }

        // For the cluster case, cleanupConf removes the credential-toggle keys it lists before
        // submission.
        cleanupConf(job, true);

        adjustEnvVars(stash);

        // Runs after adjustEnvVars, so any PYSPARK_* values that hook puts into the stash take
        // part in the precedence rules.
        adjustPythonAndRProperties(stash, job);

        // Created late so that most failing steps happen before it exists; once it is assigned to
        // createdContext, the catch block is responsible for closing it until the context is
        // returned.
        final Closeable additionalCloseableContext = createAdditionalContextElement(job, runMode, processRunDir, codeEnvRef, stash, true);
        createdContext = additionalCloseableContext;

        // Zips are uploaded only here, after every folder has been zipped, so each zip in
        // processRunDir is uploaded once and listed as a non-secret global file.
        for (Map.Entry<String, String> zip : pathToZip.entrySet()) {
            String zipName = zip.getValue();
            logger.info("Zipped '" + zip.getKey() + "' (file) and added as " + zipName);
            if (doUploadForDistribution("zip")) {
                String uploaded = yarnClusterHelper.uploadKeepName(new File(processRunDir, zipName));
                job.nonSecretGlobalFiles.add(yarnClusterHelper.getURIForUploadedPath(uploaded));
            } else {
                job.nonSecretGlobalFiles.add(new File(processRunDir, zipName).getAbsolutePath());
            }
        }

        for (Map.Entry<String, String> zip : pyFileToZip.entrySet()) {
            String zipName = zip.getValue();
            logger.info("Zipped '" + zip.getKey() + "' (pyFile) and added as " + zipName);
            if (doUploadForDistribution("zip")) {
                String uploaded = yarnClusterHelper.uploadKeepName(new File(processRunDir, zipName));
                job.pyFiles.add(yarnClusterHelper.getURIForUploadedPath(uploaded));
            } else {
                job.pyFiles.add(new File(processRunDir, zipName).getAbsolutePath());
            }
        }

        // Callback addresses that the remote driver uses to reach the backend and server, plus the
        // certificate only when encrypted RPC is on; they must be in stash.env before
        // copyToRemoteRunEnvDef below, or the env def would miss them.
        yarnClusterHelper.setupEnvVarsForReachingDSS(stash);
        stash.env.put("DKU_BACKEND_HOST", RemoteRunNetworkingUtils.getBackendHost());
        stash.env.put("DKU_BACKEND_PORT", RemoteRunNetworkingUtils.getBackendRPCPort());
        stash.env.put("DKU_BACKEND_PROTOCOL", RemoteRunNetworkingUtils.getBackendRPCProtocol());
        stash.env.put("DKU_SERVER_HOST", RemoteRunNetworkingUtils.getServerHost());
        stash.env.put("DKU_SERVER_PORT", String.valueOf(RemoteRunNetworkingUtils.getServerPort()));
        stash.env.put("DKU_SERVER_KIND", String.valueOf(RemoteRunNetworkingUtils.getServerKind()));
        stash.env.put("DKU_SERVER_PROTOCOL", RemoteRunNetworkingUtils.getServerProtocol());
        if (EncryptedRPC.enabled()) {
            stash.env.put("DKU_SERVER_CERT", EncryptedRPC.getPEMCertificateText());
        }
        // Must come after every stash.env put above, because the JSON written next is built from
        // envResource.
        stash.copyToRemoteRunEnvDef(envResource, false, true, false);

        logger.info("Store environment variables and exchange box in file");
        // The env def carries environment variables and exchange box details, so it is added to
        // secretDriverFiles rather than to the global file lists.
        File envVarsJson = new File(processRunDir, "remote-run-env-def.json");
        FileUtils.write(envVarsJson, JSON.json(envResource));
        if (doUploadForDistribution("env")) {
            String uploaded = yarnClusterHelper.uploadKeepName(envVarsJson);
            job.secretDriverFiles.add(yarnClusterHelper.getURIForUploadedPath(uploaded));
        } else {
            job.secretDriverFiles.add(envVarsJson.getAbsolutePath());
        }

        // These jars are appended after the jar list was rewritten above, so they are passed as
        // local paths and not uploaded by this method.
        if (!jobExecEnv.additionalLocalJars.isEmpty()) {
            logger.info("Got " + jobExecEnv.additionalLocalJars.size() + " additional jars for spark");
            job.jars.addAll(jobExecEnv.additionalLocalJars);
        }

        // Registers the run under jobId, using the run dir for both folder arguments and the
        // builder's readable and writable paths; the returned context removes the entry on close.
        RemoteRunsRegistry.add(
                jobId,
                authCtx,
                projectKey,
                processRunDir.getAbsolutePath(),
                processRunDir.getAbsolutePath(),
                RemoteRunsRegistry.ExecutionType.SPARK,
                "",
                "",
                jobBuilder.getReadablePaths(),
                jobBuilder.getWritablePaths(),
                Collections.emptyList()
        );
        // Relies on the entry that add has just created under the same jobId.
        RemoteRunsRegistry.get(jobId).envResource = envResource;

        // Context for a remote driver; close releases the extra context, then the registry entry,
        // then the upload helper, in that order.
        return new SparkJobContext() {

            @Override
            public AuthCtx getAuthCtx() {
                return authCtx;
            }

            @Override
            public void close() throws Exception {
                if (additionalCloseableContext != null) {
                    additionalCloseableContext.close();
                }
                RemoteRunsRegistry.remove(jobId);
                yarnClusterHelper.close();
            }

            @Override
            public File getLocalRunDir() {
                return processRunDir;
            }

            @Override
            public String getJobId() {
                return jobId;
            }

            @Override
            public boolean impersonatesRemotely() {
                return true;
            }

            @Override
            public String runAsHadoopUser() throws IOException {
                return SparkJobHelper.safeGetLoginShortUserName();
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
                return 0; // noop
            }

            @Override
            public ComputeResourceUsage getComputeResourceUsage() {
                return cru;
            }
        };
        } catch (Exception e) {
            // Closes only what this method created, extra context first, then the helper, and
            // rethrows the original exception.
            if (createdContext != null) {
                try {
                    createdContext.close();
                } catch (Exception ce) {
                    e.addSuppressed(ce);
                }
            }
            try {
                yarnClusterHelper.close();
            } catch (Exception ce) {
                e.addSuppressed(ce);
            }
            throw e;
        }
    }

    /**
     * Hook that returns false here; its value is stored in the env def as callContextStop.
     */
    protected boolean shouldCallContextStopNonetheless() {
        return false;
    }

    /**
     * Hook deciding per category (a file list name, "main", "zip" or "env") whether files are
     * uploaded or referenced by local absolute path; returning true uploads everything.
     */
    protected boolean doUploadForDistribution(String type) {
        return true;
    }

    /**
     * Resolves the Python binaries with this precedence: Spark property, then stash env var, then
     * the YARN appMasterEnv property. Example: env PYSPARK_PYTHON=/opt/py3/bin/python with no
     * spark.pyspark.python gives /opt/py3/bin/python. Resolved values go into the stash and are
     * appended to conf under both keys, so a key already present in conf then appears twice.
     */
    private void adjustPythonAndRProperties(EnvironmentStash stash, T job) {
        String pysparkPythonEnv = stash.env.get("PYSPARK_PYTHON");
        String pysparkDriverPythonEnv = stash.env.get("PYSPARK_DRIVER_PYTHON");

        String pysparkPythonProp = job.getProperty("spark.pyspark.python");
        String pysparkDriverPythonProp = job.getProperty("spark.pyspark.driver.python");

        String pysparkPythonYarn = job.getProperty("spark.yarn.appMasterEnv.PYSPARK_PYTHON");
        String pysparkDriverPythonYarn = job.getProperty("spark.yarn.appMasterEnv.PYSPARK_DRIVER_PYTHON");

        String pysparkPython = pysparkPythonYarn;
        if (StringUtils.isNotBlank(pysparkPythonEnv))
            pysparkPython = pysparkPythonEnv;
        if (StringUtils.isNotBlank(pysparkPythonProp))
            pysparkPython = pysparkPythonProp;

        String pysparkDriverPython = pysparkDriverPythonYarn;
        if (StringUtils.isNotBlank(pysparkDriverPythonEnv))
            pysparkDriverPython = pysparkDriverPythonEnv;
        if (StringUtils.isNotBlank(pysparkDriverPythonProp))
            pysparkDriverPython = pysparkDriverPythonProp;

        logger.info("Will run python with pysparkPython=" + pysparkPython + " and pysparkDriverPython=" + pysparkDriverPython);

        // Applied after the log line, so the log shows the driver value before this fallback to
        // the executor Python.
        pysparkDriverPython = StringUtils.defaultIfBlank(pysparkDriverPython, pysparkPython);

        if (StringUtils.isNotBlank(pysparkPython)) {
            stash.env.put("PYSPARK_PYTHON", pysparkPython);
            job.conf.add(new SimpleKeyValue("spark.pyspark.python", pysparkPython));
            job.conf.add(new SimpleKeyValue("spark.yarn.appMasterEnv.PYSPARK_PYTHON", pysparkPython));
        }
        if (StringUtils.isNotBlank(pysparkDriverPython)) {
            stash.env.put("PYSPARK_DRIVER_PYTHON", pysparkDriverPython);
            job.conf.add(new SimpleKeyValue("spark.pyspark.driver.python", pysparkDriverPython));
            job.conf.add(new SimpleKeyValue("spark.yarn.appMasterEnv.PYSPARK_DRIVER_PYTHON", pysparkDriverPython));
        }
    }

    /**
     * Only cluster runs drop the Hive and Hadoop filesystem credential toggles, in both the
     * spark.yarn.security and spark.security key forms. Matches are gathered first and removed
     * afterwards, because removing from job.conf while iterating over it would fail.
     */
    protected void cleanupConf(T job, boolean isYarnCluster) {
        if (isYarnCluster) {
            Set<String> keysToRemove = Sets.newHashSet(
                    "spark.yarn.security.tokens.hive.enabled",
                    "spark.yarn.security.credentials.hadoopfs.enabled",
                    "spark.security.credentials.hive.enabled",
                    "spark.security.credentials.hadoopfs.enabled"
            );
            Set<SimpleKeyValue> toRemove = Sets.newHashSet();
            for (SimpleKeyValue kv : job.conf) {
                if (keysToRemove.contains(kv.key)) {
                    toRemove.add(kv);
                }
            }
            for (SimpleKeyValue kv : toRemove) {
                job.conf.remove(kv);
            }
        }
    }

    /**
     * Subclass hook called only on the cluster path, just before the Python precedence is
     * resolved.
     */
    protected abstract void adjustEnvVars(EnvironmentStash stash);

    /**
     * Called only on the cluster path; impersonating is true when the user came from the
     * impersonation resolver.
     */
    protected abstract void setupProxyUser(T job, String hadoopUser, boolean impersonating);

    /**
     * Memoizes on absolute folder path: a second call for the same folder returns the first zip
     * name and ignores the new recursive, filter and isPackage arguments.
     */
    private String zipOneFolderForYarnCluster(Map<String, String> pathToZip, File processRunDir, File folder, boolean recursive, Predicate<String> filter, boolean isPackage) throws IOException {
        String folderPath = folder.getAbsolutePath();
        if (pathToZip.containsKey(folderPath)) {
            return pathToZip.get(folderPath);
        }
        String zipName = zipFolderForYarn(processRunDir, folder, recursive, filter, isPackage);
        pathToZip.put(folderPath, zipName);
        return zipName;
    }

    /**
     * No memoization: each call creates a new zip and returns its absolute path inside
     * processRunDir.
     */
    private String zipOneFolderForYarnClient(File processRunDir, File folder, boolean recursive, Predicate<String> filter, boolean isPackage) throws IOException {
        String zipName = zipFolderForYarn(processRunDir, folder, recursive, filter, isPackage);
        return (new File(processRunDir, zipName).getAbsolutePath());
    }

    private String zipFolderForYarn(File processRunDir, File folder, boolean recursive, Predicate<String> filter, boolean isPackage) throws IOException {
        // The random part from SecretKeyGenerator.generate(8) keeps zip names within one run dir
        // apart, and the prefix records whether subfolders were included.
        String zipName = (recursive ? "rec" : "flat") + "-" + SecretKeyGenerator.generate(8) + ".zip";
        File zipFile = new File(processRunDir, zipName);
        // With isPackage, entries are rooted under the folder's own name. A folder
        // ".../python/daltetra" yields entries "daltetra/...", so the package can be imported from
        // the zip root. Otherwise the folder contents sit at the root.
        String basePath = (isPackage ? folder.getName() + "/" : "");
        ZipUnzipDir.zipDirectory(basePath, folder, zipFile, recursive, filter);
        return zipName;
    }

    /**
     * Creates the subclass's extra resource for the run; the returned Closeable may be null, and
     * the context closes it, as does the cluster catch block on failure.
     */
    protected abstract Closeable createAdditionalContextElement(T job, RunMode runMode, File processRunDir, CodeEnvModel.UsedCodeEnvRef codeEnvRef, EnvironmentStash stash, boolean isYarnCluster) throws IOException, InterruptedException;

    /**
     * Client-mode setup: the driver runs locally, so nothing is uploaded. Folders are made
     * accessible through ACL grants, and Python folders are zipped into runDir. Unlike the cluster
     * path, no remote run is registered and the env def JSON stays local.
     */
    public SparkJobContext setupRunUsingClient(RunMode runMode, SparkJobBuilder jobBuilder, File runDir, T job, EnvironmentStash stash, SparkJobExecEnv jobExecEnv, CodeEnvModel.UsedCodeEnvRef codeEnvRef) throws Exception {

        // A random id, since no cluster helper exists here to supply an object id.
        String jobId = SecretKeyGenerator.generate(8);

        RemoteRunEnvDef envResource = new RemoteRunEnvDef();
        envResource.runsRemotely = false;
        envResource.jobId = jobId;
        envResource.jobExecEnv = jobExecEnv;

        stash.env.put("DKU_BACKEND_HOST", RemoteRunNetworkingUtils.getBackendHost());
        stash.env.put("DKU_BACKEND_PORT", RemoteRunNetworkingUtils.getBackendRPCPort());
        stash.env.put("DKU_BACKEND_PROTOCOL", RemoteRunNetworkingUtils.getBackendRPCProtocol());
        stash.env.put("DKU_SERVER_HOST", RemoteRunNetworkingUtils.getServerHost());
        stash.env.put("DKU_SERVER_PORT", String.valueOf(RemoteRunNetworkingUtils.getServerPort()));
        stash.env.put("DKU_SERVER_KIND", String.valueOf(RemoteRunNetworkingUtils.getServerKind()));
        stash.env.put("DKU_SERVER_PROTOCOL", RemoteRunNetworkingUtils.getServerProtocol());
        if (EncryptedRPC.enabled()) {
            stash.env.put("DKU_SERVER_CERT", EncryptedRPC.getPEMCertificateText());
        }

        List<File> extraFlatFolders = jobBuilder.getExtraFlatFolders();
        if (!extraFlatFolders.isEmpty()) {
            // Flat folders get non-recursive ACLs and recursive folders get recursive ones,
            // matching how the cluster path zips them.
            FilesystemACLUtils.grantFSFullACLs(authCtx, projectKey, false, extraFlatFolders.toArray(new File[0]));
        }

        List<File> extraRecursiveFolders = jobBuilder.getExtraRecursiveFolders();
        if (!extraRecursiveFolders.isEmpty()) {
            FilesystemACLUtils.grantFSFullACLs(authCtx, projectKey, true, extraRecursiveFolders.toArray(new File[0]));
        }

        if (runMode == RunMode.PYSPARK) {
            // Python path folders are zipped locally and listed by absolute path. The daltetra
            // packages are not included here.
            job.pyFiles.addAll(getPyFilesForClient(runDir, stash, true));
        }

        // Resolved here, but only reported by runAsHadoopUser; no proxy user is set on the job in
        // client mode.
        final String hadoopUser;
        IImpersonationResolverService impersonationResolverService = SpringUtils.getBean(IImpersonationResolverService.class);
        if (impersonationResolverService.isEnabled()) {
            hadoopUser = getImpersonationTarget().hadoopUser;
        } else {
            hadoopUser = SparkJobHelper.safeGetCurrentShortUserName();
        }

        cleanupConf(job, false);

        final Closeable additionalCloseableContext = createAdditionalContextElement(job, runMode, runDir, codeEnvRef, stash, false);

        // Called after createAdditionalContextElement, so any stash changes made by that hook
        // reach the JSON.
        stash.copyToRemoteRunEnvDef(envResource, false, true, false);
        logger.info("Store environment variables in local file for executions via spark-submit");
        File envVarsJson = new File(runDir, "remote-run-env-def.json");
        FileUtils.write(envVarsJson, JSON.json(envResource));


        // Besides adding the jars, the driver class path is set to them joined with the platform
        // path separator (a.jar:b.jar on Unix), since a client-mode driver reads them locally.
        if (!jobExecEnv.additionalLocalJars.isEmpty()) {
            logger.info("Got " + jobExecEnv.additionalLocalJars.size() + " additional jars for spark");
            job.jars.addAll(jobExecEnv.additionalLocalJars);
            job.conf.add(new SimpleKeyValue(
                    "spark.driver.extraClassPath",
                    Joiner.on(File.pathSeparator).join(jobExecEnv.additionalLocalJars)
            ));
        }

        // Context for a local driver; close releases only the extra context, and because
        // impersonatesRemotely is false, callers run as hadoopUser.
        return new SparkJobContext() {
            @Override
            public AuthCtx getAuthCtx() {
                return authCtx;
            }

            @Override
            public void close() throws Exception {
                if (additionalCloseableContext != null) {
                    additionalCloseableContext.close();
                }
            }

            @Override
            public File getLocalRunDir() {
                return runDir;
            }

            @Override
            public String getJobId() {
                return jobId;
            }

            @Override
            public boolean impersonatesRemotely() {
                return false;
            }

            @Override
            public String runAsHadoopUser() throws IOException {
                return hadoopUser;
            }

            @Override
            public RemoteRunEnvDef getRemoteRunEnvDef() {
                return envResource;
            }

            @Override
            public boolean driverRunsRemotely() {
                // Always false on this path, as set on the env def at the top of the method.
                return envResource.runsRemotely;
            }

            @Override
            public int doubleCheckRunStarted() throws Exception {
                return 0; // noop
            }

            @Override
            public ComputeResourceUsage getComputeResourceUsage() {
                return cru;
            }
        };
    }

    /**
     * Zips each collected folder recursively into runDir and returns the absolute zip paths; the
     * bundled packages are never included, because the package flag is passed false.
     */
    public List<String> getPyFilesForClient(File runDir, EnvironmentStash stash, boolean removeFromStash) throws IOException {
        List<String> ret = Lists.newArrayList();
        Map<String, Boolean> pyFiles = collectLibrariesForPythonPath(false, stash, removeFromStash);
        for (Map.Entry<String, Boolean> pyFile : pyFiles.entrySet()) {
            File f = new File(pyFile.getKey());
            String zip = zipOneFolderForYarnClient(runDir, f, true, null, pyFile.getValue());
            ret.add(zip);
        }
        return ret;
    }

    /**
     * Returns absolute folder path mapped to an isPackage flag. The daltetra packages are added
     * even if absent on disk. Later puts overwrite earlier ones, so a stash pythonPath entry equal
     * to a package folder ends with false. HashMap order is unspecified, so zip order is not
     * stable.
     */
    public Map<String, Boolean> collectLibrariesForPythonPath(boolean withDaltetraPackage, EnvironmentStash stash, boolean removeFromStash) {
        Map<String, Boolean> libs = Maps.newHashMap();

        if (withDaltetraPackage) {
            File pythonFolder;
            // With DSS_DEV=1 the packages are taken from src/main/python of the install folder.
            if ("1".equals(System.getenv("DSS_DEV"))) {
                pythonFolder = new File(new File(new File(ApplicationConfigurator.getInstallFolder(), "src"), "main"), "python");
            } else {
                pythonFolder = new File(ApplicationConfigurator.getInstallFolder(), "python");
            }
            for (String packageName : new String[] {"daltetra", "dataikuapi"}) {
                File packageFolder = new File(pythonFolder, packageName);
                libs.put(packageFolder.getAbsolutePath(), true);
            }
        }

        // The base folder's lib/python is added only when it exists, with contents at the zip
        // root.
        String pythonLibFolderPath = ApplicationConfigurator.getBaseFolder() + "/lib/python";
        File pythonLibFolder = new File(pythonLibFolderPath);
        if (pythonLibFolder.exists()) {
            libs.put(pythonLibFolder.getAbsolutePath(), false);
        }

        Set<String> toRemove = Sets.newHashSet();
        // Only existing directories go into the map; file entries and missing paths stay in
        // stash.pythonPath even when removeFromStash is true. Removal uses the original strings,
        // not absolute paths, so it matches the stash entries exactly.
        for (String path : stash.pythonPath) {
            File folder = new File(path);
            if (folder.exists() && folder.isDirectory()) {
                libs.put(folder.getAbsolutePath(), false);
                toRemove.add(path);
            }
        }
        if (removeFromStash) {
            stash.pythonPath.removeAll(toRemove);
        }
        return libs;
    }

    /**
     * Replaces the usage record; contexts already returned read the field on each call and so see
     * the new value.
     */
    public void setComputeResourceUsage(ComputeResourceUsage cru) {
        this.cru = cru;
    }

    /**
     * Single logger shared by both setup paths and the Python property resolution.
     */
    private static org.apache.log4j.Logger logger = Logger.getLogger("dku.spark.helper");

}
