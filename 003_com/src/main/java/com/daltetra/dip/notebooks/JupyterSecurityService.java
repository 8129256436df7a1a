/*
 * Prepares and tears down the per-session environment of a Jupyter kernel. createContext fills a
 * JupyterKernelContext in a fixed order: it creates a run directory named from the project and a
 * notebook slug (plus the unix user when impersonating), issues an API ticket, writes the exec-env
 * JSON through buildExecEnv, sets up cgroups, then derives Spark submit strings through
 * buildSparkVars. In the managed Kubernetes case, buildSparkVars stores a SparkJobContext in
 * activeSparkContexts under the Jupyter session id, and destroyContext with the same id later
 * reports its usage and closes it. deleteNotebookRunDirectories finds run directories through the
 * same slug that createContext used to name them.
 */
package com.daltetra.dip.notebooks;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.DKUApp;
import com.daltetra.dip.cluster.ClusterSelector;
import com.daltetra.dip.cluster.ClusterSettings;
import com.daltetra.dip.cluster.HadoopSettings;
import com.daltetra.dip.cluster.SparkSettings;
import com.daltetra.dip.code.CodeEnvModel;
import com.daltetra.dip.coremodel.SimpleKeyValue;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.dataflow.exec.EnvironmentStash;
import com.daltetra.dip.dataflow.exec.SparkExecutionEnginesHelper;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.processes.CGroupHelper;
import com.daltetra.dip.recipes.code.spark.SparkBasedActivityHelper;
import com.daltetra.dip.recipes.code.spark.SparkConfigEnricher;
import com.daltetra.dip.remoterun.RemoteRunEnvDef;
import com.daltetra.dip.resourceusage.ComputeResourceUsage;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.impersonation.FilesystemACLHandler;
import com.daltetra.dip.security.impersonation.FilesystemACLUtils;
import com.daltetra.dip.security.impersonation.ImpersonationResolverService;
import com.daltetra.dip.security.impersonation.UserImpersonationTarget;
import com.daltetra.dip.security.impersonation.UserImpersonationUtils;
import com.daltetra.dip.security.tickets.APITicketService;
import com.daltetra.dip.spark.SparkExecRuntimeConfig;
import com.daltetra.dip.spark.SparkJob;
import com.daltetra.dip.spark.SparkJobExecEnv;
import com.daltetra.dip.spark.SparkJobHelper;
import com.daltetra.dip.spark.SparkOverrideConfig;
import com.daltetra.dip.spark.submit.SparkSubmitHelper;
import com.daltetra.dip.spark.submit.SparkSubmitJob;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class JupyterSecurityService {

    @Autowired
    private APITicketService ticketService;

    @Autowired
    private ImpersonationResolverService impersonationService;

    @Autowired
    private JupyterVirtualPathService virtualPathService;

    /**
     * Strips a trailing ".ipynb" and turns every character outside letters, digits, "_" and "-"
     * into "_". It then appends the first 8 hex characters of the MD5 of the unchanged id. The
     * hash keeps ids apart when they sanitize alike: "a b.ipynb" and "a_b.ipynb" both give base
     * "a_b" but hash differently.
     */
    private String notebookIdSlug(String notebookId) {
        String baseSlug = notebookId
                .replaceAll("\\.ipynb$", "")
                .replaceAll("[^A-Za-z0-9_-]","_");
        return baseSlug + DigestUtils.md5Hex(notebookId).substring(0, 8);
    }

    public void deleteNotebookRunDirectories(String projectKey, String notebookId) {
        // Uses the same path segments that createContext joins to build run directories; if the
        // project has no such directory there is nothing to delete.
        File projectRunDirectory = DKUApp.getFile("jupyter-run", "dku-workdirs", projectKey);
        if (!projectRunDirectory.isDirectory()) return;
        String notebookSlug = notebookIdSlug(notebookId);
        // An exact name match finds the non-impersonated directory, and the slug + "-" prefix
        // finds the impersonated ones, which are named slug + "-" + unixUser. listFiles returns
        // null on an I/O error, which is checked next.
        File[] notebookRunDirectories = projectRunDirectory.listFiles(
                f -> f.isDirectory() && (f.getName().equals(notebookSlug) || f.getName().startsWith(notebookSlug + "-")));
        if (notebookRunDirectories == null) {
            logger.warn("Unable to list Jupyter run directories in " + projectRunDirectory);
            return;
        }
        // Each directory is handled on its own, so a failure is logged and the remaining
        // directories are still attempted.
        for (File notebookRunDirectory: notebookRunDirectories) {
            try {
                // The restrictive ACL mask is cleared before deleting, since createContext puts
                // exclusive ACLs on impersonated run directories.
                FilesystemACLUtils.removeACLRestrictiveMask(notebookRunDirectory);
                DKUFileUtils.forceDelete(notebookRunDirectory);
            } catch (Exception e) {
                logger.warn("Unable to delete Jupyter run directory " + notebookRunDirectory, e);
            }
        }
    }

    /**
     * Result of createContext, which also passes this same object to createTicket. cgroupPaths
     * starts empty and stays empty when cgroups are disabled; the unix and hadoop users are filled
     * only under impersonation.
     */
    public static class JupyterKernelContext {
        public boolean impersonation;
        public String processRunDir;
        public String ticketSecret;
        public String dssUser;
        public String unixUser;
        public String hadoopUser;
        public String delegationTokensFileLocation;
        public String forceHadoopUserName;
        public String sessionVirtualPath;
        public String cgroupsHierarchiesRoot;
        public Set<String> cgroupPaths = new HashSet<>();
        public List<String> pythonPath;
        public List<String> rsrcPath;
        public JupyterKernelSparkContext spark;
        public String notebookObjectId;
        public String codeEnvName;
    }

    /**
     * Spark launch settings for the kernel. Every field stays null when Spark is disabled, when no
     * Jupyter config is named, or when buildSparkVars fails.
     */
    public static class JupyterKernelSparkContext {
        public String pysparkSubmitArgs;
        public String sparkrSubmitArgs;
        public String toreeSubmitArgs;
        public String sparklyrConfig;
        public String pysparkPythonPath;
        public String sparkHome;
        public Map<String, String> extraEnv;
    }

    /**
     * Maps a Jupyter session id to its Spark job context. It is only read and written through the
     * two synchronized methods below, and entries are added only in the managed Kubernetes branch
     * of buildSparkVars.
     */
    private Map<String, SparkJobHelper.SparkJobContext> activeSparkContexts = new HashMap<>();

    private synchronized void registerSparkContext(String jupyterSessionId, SparkJobHelper.SparkJobContext ctx) {
        activeSparkContexts.put(jupyterSessionId, ctx);
    }

    /**
     * Get and remove happen under one lock, so when two destroyContext calls race for the same
     * session, only one receives the context and closes it.
     */
    private synchronized SparkJobHelper.SparkJobContext getAndRemoveSparkContext(String jupyterSessionId) {
        SparkJobHelper.SparkJobContext ret = activeSparkContexts.get(jupyterSessionId);
        activeSparkContexts.remove(jupyterSessionId);
        return ret;
    }

    /**
     * Sessions that never registered a context, such as non-Kubernetes ones, only produce a
     * warning. Completion is reported before close() is called.
     */
    public void destroyContext(String jupyterSessionId) throws Exception {
        // sjc is the important thing to get
        SparkJobHelper.SparkJobContext sjc = getAndRemoveSparkContext(jupyterSessionId);
        if (sjc != null) {
            logger.info("Destroying a context with a SparkJobContext");
            if (sjc.getComputeResourceUsage() != null) {
                sjc.getComputeResourceUsage().reportCompleteNoFail();
            }
            sjc.close();
        } else {
            logger.warn("No SparkJobContext registered for Jupyter session " + jupyterSessionId);
        }
    }

    /**
     * Spark and exec-env setup failures are logged, not thrown, so a context is still returned
     * without Spark settings. Failures in directory creation, ticketing, cgroups or ACLs do
     * propagate.
     */
    public JupyterKernelContext createContext(String projectKey, String notebookId, AuthCtx authCtx, Set<String> relevantProjectKeys,
                                              String exportRunId, String jupyterSessionId,
                                              CodeEnvModel.UsedCodeEnvRef codeEnv
                                              ) throws Exception {
        JupyterKernelContext ret = new JupyterKernelContext();
        ret.impersonation = impersonationService.isEnabled();
        ret.dssUser = UserImpersonationUtils.getDSSUser();
        ret.notebookObjectId = StringUtils.removeEnd(notebookId, ".ipynb");

        UserImpersonationTarget utarget = null;

        // Validate.notNull throws IllegalArgumentException when the resolved target lacks a unix
        // or hadoop user. The unix user is added to the directory name so each user gets a
        // separate directory.
        if (ret.impersonation) {
            utarget = impersonationService.getTargetUser(projectKey, authCtx);
            ret.unixUser = utarget.unixUser;
            ret.hadoopUser = utarget.hadoopUser;

            Validate.notNull(ret.unixUser);
            Validate.notNull(ret.hadoopUser);

            File processRunDir = ApplicationConfigurator.getFile("jupyter-run", "dku-workdirs", projectKey, notebookIdSlug(notebookId) + "-" + ret.unixUser);
            // A non-blank exportRunId adds a subdirectory, so concurrent export runs of one
            // notebook don't share a working directory.
            if (StringUtils.isNotBlank(exportRunId)) {
                processRunDir = new File(processRunDir, exportRunId);
            }
            DKUFileUtils.mkdirs(processRunDir);
            ret.processRunDir = processRunDir.getAbsolutePath();

            // The hadoop user is forced only when this parameter is true; it defaults to false.
            if (ApplicationConfigurator.getParams().getBoolParam("dku.hadoop.impersonation.forceUserName", false)) {
                ret.forceHadoopUserName = utarget.hadoopUser;
            }
        } else {
            File processRunDir = ApplicationConfigurator.getFile("jupyter-run", "dku-workdirs", projectKey, notebookIdSlug(notebookId));
            if (StringUtils.isNotBlank(exportRunId)) {
                processRunDir = new File(processRunDir, exportRunId);
            }
            DKUFileUtils.mkdirs(processRunDir);
            ret.processRunDir = processRunDir.getAbsolutePath();
        }

        // The ticket is named "jupyter:" + projectKey + "." + notebookId and receives the context
        // object. For example, project P with notebook n.ipynb gives "jupyter:P.n.ipynb".
        APITicketService.Ticket ticket = ticketService.createTicket(authCtx, "jupyter:" + projectKey + "." + notebookId, ret);
        if (ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN().codeAssistantSettings.codeAssistantEnabled) {
            ticket.metadata.put("dku.aiAssistant", "jupyter");
        }
        ret.ticketSecret = ticket.getSecret();

        ret.sessionVirtualPath = virtualPathService.getSessionVirtualPath(projectKey, notebookId, authCtx);

        // Describes a local run whose working directory is the run directory just created.
        RemoteRunEnvDef envResource = new RemoteRunEnvDef();
        envResource.runsRemotely = false;
        envResource.cwd = ret.processRunDir;

        EnvironmentStash stash = new EnvironmentStash();
        // Communication variables are filled only after apiTicket and projectKey are set on the
        // stash.
        stash.fillDefault();
        stash.apiTicket = ret.ticketSecret;
        stash.projectKey = projectKey;
        stash.fillCommunicationVars();
        stash.setCommunicationVarsForLocalOnlyExecution();
        // DKU_CODE_ENV_NAME and codeEnvName are set only for a non-blank env name; otherwise both
        // stay unset.
        if (codeEnv != null && StringUtils.isNotBlank(codeEnv.envName)) {
            stash.env.put("DKU_CODE_ENV_NAME", codeEnv.envName);
            ret.codeEnvName = codeEnv.envName;
        }
        // The stash is copied into envResource before jobId and jobExecEnv are added. The JSON
        // dump in buildExecEnv happens after both are added, so it includes them.
        stash.copyToRemoteRunEnvDef(envResource, true, false, false);

        // Fake job features to please code libs of jobs
        envResource.jobId = notebookId;
        stash.fillProjectLibsForNonJob(authCtx, new File(ret.processRunDir));

        ClusterSettings clusterSettings;
        // If no cluster can be selected, null is passed on, and both Spark helpers fall back to a
        // default SparkSettings.
        try {
            clusterSettings = new ClusterSelector().selectForProject(authCtx, projectKey);
        } catch (Exception e) {
            logger.warn("Unable to retrieve hadoop and spark settings", e);
            clusterSettings = null;
        }

        try {
            buildExecEnv(projectKey, authCtx, relevantProjectKeys, ret, envResource, clusterSettings);
        } catch (Exception e) {
            logger.warn("Unable to setup Spark-related notebook env", e);
        }

        CGroupHelper cgroupsHelper = new CGroupHelper(authCtx, projectKey, GeneralSettingsDAO.CGrouppableProcessType.JUPYTER_KERNEL);
        // When enabled, the target cgroups are created and their rules applied, and their paths
        // are returned to the caller in the context.
        if (cgroupsHelper.isEnabled()) {
            ret.cgroupsHierarchiesRoot = cgroupsHelper.getHierarchiesMountPoint();
            ret.cgroupPaths = cgroupsHelper.getTargetCGroups();
            cgroupsHelper.createCGroups(ret.cgroupPaths);
            cgroupsHelper.applyRulesToUsedCGroups(ret.cgroupPaths);
        }

        // Read after fillProjectLibsForNonJob, so these paths include whatever that call added to
        // the stash.
        ret.pythonPath = stash.pythonPath;
        ret.rsrcPath = stash.rsrcPath;

        // Created before buildSparkVars runs, so ret.spark is never null even if that call fails.
        ret.spark = new JupyterKernelSparkContext();

        try {
            buildSparkVars(projectKey, authCtx, jupyterSessionId, codeEnv, ret, stash, clusterSettings);
        } catch (Exception e) {
            logger.warn("Unable to setup Spark-related notebook env", e);
        }

        // Runs last, after buildExecEnv and buildSparkVars have written into the run directory,
        // giving the unix user exclusive access alongside the studio.
        if (ret.impersonation) {
            new FilesystemACLHandler().setExclusiveAndStudioFullAccessOnDirectory(new File(ret.processRunDir), ret.unixUser);
        }

        return ret;
    }

    /**
     * Writes remote-run-env-def.json into the run directory. It holds envResource with the job
     * exec env from the helper, and records the delegation token file location in the context.
     * With Spark disabled, the helper is configured with an empty property list.
     * try-with-resources closes the helper even when configure or the write fails.
     */
    private void buildExecEnv(String projectKey, AuthCtx authCtx, Set<String> relevantProjectKeys,
            JupyterKernelContext ret, RemoteRunEnvDef envResource, ClusterSettings clusterSettings) throws IOException, DKUSecurityException, InterruptedException {
        SparkSettings ss = clusterSettings != null ? clusterSettings.getSparkSettings() : new SparkSettings();

        try (SparkBasedActivityHelper helper = new SparkBasedActivityHelper(projectKey, authCtx, new File(ret.processRunDir), null)) {
            List<SimpleKeyValue> properties = Lists.newArrayList();
            if (ss.sparkEnabled) {
                // composeConf works on a deep copy instead of the config object held by the
                // settings.
                SparkExecRuntimeConfig jupyterEC = JSON.deepCopy(ss.getByName(ss.configForJupyter));
                properties = SparkJobHelper.composeConf(authCtx, projectKey, ss, jupyterEC, new ArrayList<>());
            }
            helper.configure(relevantProjectKeys, properties);

            ret.delegationTokensFileLocation = helper.getDelegationTokenFileLocation();
            envResource.jobExecEnv = helper.getJobExecEnv();

            File envFile = new File(ret.processRunDir, "remote-run-env-def.json");
            logger.info("Dump exec env in " + envFile.getAbsolutePath());
            DKUFileUtils.writeFileUTF8(envFile, JSON.pretty(envResource));
        }
    }

    /**
     * Fills ret.spark only when Spark is enabled and a Jupyter config name is set. The managed
     * Kubernetes branch builds a raw job, sets up a client run, and registers the resulting
     * context for destroyContext. It then derives arguments from the job's conf. The other branch
     * derives them from the composed conf directly.
     */
    private void buildSparkVars(String projectKey, AuthCtx authCtx, String jupyterSessionId, CodeEnvModel.UsedCodeEnvRef codeEnv,
            JupyterKernelContext ret, EnvironmentStash stash, ClusterSettings clusterSettings) throws IOException, DKUSecurityException, Exception {
        SparkSettings ss = clusterSettings != null ? clusterSettings.getSparkSettings() : new SparkSettings();;
        HadoopSettings hs = clusterSettings != null ? clusterSettings.getHadoopSettings() : new HadoopSettings();;

        if (!ss.sparkEnabled || StringUtils.isBlank(ss.configForJupyter)) {
            return;
        }
        List<String> submitArgs = null;
        List<String> pySubmitArgs = null;
        SparkExecRuntimeConfig.SparklyrConfig sparklyrConfig = null;
        Map<String, String> extraEnv = Maps.newHashMap();

        // The metastore keys are set on this deep copy, which feeds composeConf. The submit helper
        // is built from the uncopied config instead.
        SparkExecRuntimeConfig jupyterEC = JSON.deepCopy(ss.getByName(ss.configForJupyter));
        // metastore.*
        new SparkConfigEnricher().setMetastoreConfKeysInKeys(jupyterEC);

        SparkSubmitHelper sparkSubmitHelper = SparkSubmitHelper.build(projectKey, authCtx, ss, hs, null, ss.getByName(ss.configForJupyter));
        // pyFiles are passed only into the Python submit args below. The R and Toree args get an
        // empty list.
        List<String> pyFiles = sparkSubmitHelper.getPyFilesForClient(new File(ret.processRunDir), stash, false);
        List<SimpleKeyValue> conf = SparkJobHelper.composeConf(authCtx, projectKey, ss, jupyterEC, new ArrayList<>());

        if (jupyterEC.kubernetesSettings.managedKubernetes) {
            ComputeResourceUsage cru = new ComputeResourceUsage();
            sparkSubmitHelper.setComputeResourceUsage(cru);

            SparkSubmitJob job = sparkSubmitHelper.makeRawJob("jupyter", false, conf);

            // buildSparkJob and getRecipeOverrideConf throw Error; only mainClass and isMLLib
            // return values.
            SparkExecutionEnginesHelper.SparkRecipeJobBuilder fakeJobBuilder = new SparkExecutionEnginesHelper.SparkRecipeJobBuilder() {
                public <T extends SparkJob> T buildSparkJob(SparkJobHelper<T> helper, File runDir, SparkSettings sparkSettings, List<SimpleKeyValue> effectiveConf) throws Exception {
                    throw new Error("unreachable");
                }

                public String mainClass() { return "python";}

                public boolean isMLLib() { return false; }

                public SparkOverrideConfig getRecipeOverrideConf() { throw new Error("unreachable"); }
            };
            // Holds the Kubernetes Spark machinery inside the run directory; under impersonation
            // it gets the same exclusive ACL as the run directory.
            File tmpTmpDir = new File(ret.processRunDir, "dku-spark-k8s-machinery");
            EnvironmentStash sparkStash = new EnvironmentStash();
            // A separate stash, so only the code env name and whatever setupRunUsingClient adds
            // end up in extraEnv.
            if (codeEnv != null && StringUtils.isNotBlank(codeEnv.envName)) {
                sparkStash.env.put("DKU_CODE_ENV_NAME", codeEnv.envName);
            }
            SparkJobHelper.SparkJobContext context = sparkSubmitHelper.setupRunUsingClient(
                    SparkJobHelper.RunMode.SPARK,
                    fakeJobBuilder,
                    tmpTmpDir,
                    job,
                    sparkStash,
                    new SparkJobExecEnv(),
                    codeEnv
            );
            // the job won't be started by the client, so we explicitly say as much
            cru.reportStartNoFail();

            if (ret.impersonation) {
                new FilesystemACLHandler().setExclusiveAndStudioFullAccessOnDirectory(tmpTmpDir, ret.unixUser);
            }

            // Registered only after setup succeeds. From here the session's destroyContext is
            // responsible for reporting completion and closing it.
            registerSparkContext(jupyterSessionId, context);

            // if we're spawning pods at the moment we need to pass extra env vars
            // that might be needed for communicating with DSS
            extraEnv.putAll(sparkStash.env);

            // In this branch the args come from job.conf as set up for the Kubernetes run, not
            // from the conf list composed above.
            submitArgs = SparkExecRuntimeConfig.toSparkSubmitArgs(job.conf, new ArrayList<>(), ss, hs, authCtx, projectKey);
            pySubmitArgs = SparkExecRuntimeConfig.toSparkSubmitArgs(job.conf, pyFiles, ss, hs, authCtx, projectKey);
            sparklyrConfig = SparkExecRuntimeConfig.toSparklyrConfig(job.conf, ss, hs, authCtx, projectKey);
        } else {
            submitArgs = SparkExecRuntimeConfig.toSparkSubmitArgs(conf, new ArrayList<>(), ss, hs, authCtx, projectKey);
            pySubmitArgs = SparkExecRuntimeConfig.toSparkSubmitArgs(conf, pyFiles, ss, hs, authCtx, projectKey);
            sparklyrConfig = SparkExecRuntimeConfig.toSparklyrConfig(conf, ss, hs, authCtx, projectKey);
        }

        // If building the strings fails, the remaining ret.spark fields stay null and the kernel
        // starts without Spark settings.
        try {
            // The "pyspark-shell" and "sparkr-shell" suffixes are appended only for PySpark and
            // SparkR; the Toree string gets none.
            ret.spark.pysparkSubmitArgs = joinSubmitArgs(pySubmitArgs) + " pyspark-shell";
            ret.spark.sparkrSubmitArgs = joinSubmitArgs(submitArgs)+ " sparkr-shell";
            // toree takes quoted args (for some reason)
            ret.spark.toreeSubmitArgs = joinSubmitArgs(submitArgs);
            ret.spark.sparklyrConfig = JSON.json(sparklyrConfig);

            // These values come from the studio process environment and are null when the
            // variables are unset.
            ret.spark.pysparkPythonPath = System.getenv("DKU_PYSPARK_PYTHONPATH");
            ret.spark.sparkHome = System.getenv("DKU_SPARK_HOME");
            ret.spark.extraEnv = extraEnv;
        } catch (Exception e) {
            logger.error("Unable to build spark notebooks' submission args, running with default", e);
        }
    }

    /**
     * Joins args with single spaces, quoting each as needed. An arg already wrapped in matching
     * quotes, or with no quote or space, is kept as is. One holding both quote kinds is
     * double-quoted with its inner double quotes escaped. One holding only double quotes is
     * single-quoted. Anything else is double-quoted. Example: ["--conf", "a=b c", "it's"] gives
     * --conf "a=b c" "it's". The length check makes a lone " count as unquoted, so it becomes '"'.
     */
    static String joinSubmitArgs(List<String> submitArgs) {
        return submitArgs.stream().map(a -> {
                        boolean isQuoted = a.startsWith("\"") && a.endsWith("\"") && a.length() >= 2;
                        boolean isSingleQuoted = a.startsWith("'") && a.endsWith("'") && a.length() >= 2;
                        boolean hasQuote = a.indexOf('"') >= 0;
                        boolean hasSingleQuote = a.indexOf('\'') >= 0;
                        boolean hasSpace = a.indexOf(" ") >=0;
                        if (isQuoted || isSingleQuoted) {
                            return a;
                        }
                        if (!hasQuote && !hasSingleQuote && !hasSpace) {
                            return a;
                        }
                        if (hasQuote && hasSingleQuote) {
                            return "\"" + a.replace("\"", "\\\"") + "\"";
                        }
                        if (hasQuote) {
                            return "'" + a + "'";
                        }
                        if (hasSingleQuote) {
                            return "\"" + a + "\"";
                        }
                        return "\"" + a + "\"";
                    })
                    .collect(Collectors.joining(" "));
    }

    private static Logger logger = Logger.getLogger("dip.jupyter.security");


}
