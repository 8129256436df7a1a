/*
 * Builds spark-submit command lines from Spark and Hadoop settings and a runtime execution config.
 * The static factory picks the Kubernetes subclass when the config targets Kubernetes, and
 * otherwise this class. Configuration entries are routed either to --conf pairs or, for the
 * dku.sparkSubmitArgs key, split into raw spark-submit arguments; toCommand then lays out the
 * final command, expanding global variables and masking secret values in the logged form. The
 * class also detects the Spark version by running spark-submit --version, decides cluster mode by
 * folding --master and --deploy-mode from the command into the conf before delegating, adds
 * proxy-user or Kerberos arguments, and sets a default driver GC thread count outside YARN cluster
 * mode. usedExecutionConfig is fixed at construction and may be null.
 */
package com.daltetra.dip.spark.submit;

import com.daltetra.dip.cluster.ClusterProperty;
import com.daltetra.dip.cluster.ClusterPropertyList;
import com.daltetra.dip.cluster.HadoopSettings;
import com.daltetra.dip.cluster.SparkSettings;
import com.daltetra.dip.code.CodeEnvModel;
import com.daltetra.dip.coremodel.SimpleKeyValue;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.exec.EnvironmentStash;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.hadoop.HadoopLoader;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.impersonation.UserImpersonationTarget;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.spark.SparkExecRuntimeConfig;
import com.daltetra.dip.spark.SparkJobHelper;
import com.daltetra.dip.spark.SparkOverrideConfig;
import com.daltetra.dip.spark.yarnaware.SparkYarnAwareJobHelper;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.LoggableCommand;
import com.daltetra.dip.variables.VariablesContext;
import com.daltetra.dip.variables.VariablesService;
import com.google.common.collect.Lists;

import java.io.Closeable;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Wraps Spark-related configuration and provides primitives to build Spark jobs using spark-submit
 *
 * - This class should not contain anything especially related to Projects
 */
public class SparkSubmitHelper extends SparkYarnAwareJobHelper<SparkSubmitJob> {
    protected final SparkExecRuntimeConfig usedExecutionConfig;
    /**
     * The value under this key is not a Spark property but a space-separated string of extra
     * spark-submit arguments; runsOnKubernetes and buildCommandArg compare against the same
     * literal.
     */
    public static final String ARBITRARY_ARGUMENT_KEY = "dku.sparkSubmitArgs";

    /**
     * Callers should go through this factory rather than the protected constructor, so Kubernetes
     * configs get the Kubernetes subclass.
     */
    public static SparkSubmitHelper build(String projectKey,
                                          AuthCtx authCtx, SparkSettings sparkSettings, HadoopSettings hadoopSettings,
                                          UserImpersonationTarget impersonationTarget,
                                          SparkExecRuntimeConfig usedExecutionConfig) {
        if (runsOnKubernetes(usedExecutionConfig)) {
            return new SparkKubernetesSubmitHelper(projectKey, authCtx, sparkSettings, hadoopSettings, impersonationTarget, usedExecutionConfig);
        } else {
            return new SparkSubmitHelper(projectKey, authCtx, sparkSettings, hadoopSettings, impersonationTarget, usedExecutionConfig);
        }
    }

    public static boolean runsOnKubernetes(SparkExecRuntimeConfig sec) {
        if (sec == null) {
            return false;
        }

        if (sec.kubernetesSettings.managedKubernetes) {
            return true;
        }

        for (ClusterProperty kv : sec.conf) {
            if (StringUtils.equals(kv.key, "spark.master") && StringUtils.isNotBlank(kv.value) && kv.value.startsWith("k8s://")) {
                return true;
            } else if ("dku.sparkSubmitArgs".equals(kv.key)) {
                boolean prevIsMaster = false;
                for (String arg : splitDkuArgs(kv.value)) {
                    if (prevIsMaster && StringUtils.isNotBlank(arg) && arg.startsWith("k8s://")) {
                        return true;
                    }
                    // The flag is recomputed for every token, so only the token immediately after
                    // "--master" is checked.
                    prevIsMaster = "--master".equals(arg);
                }
            }
        }
        return false;
    }

    protected SparkSubmitHelper(String projectKey,
                                AuthCtx authCtx, SparkSettings sparkSettings, HadoopSettings hadoopSettings,
                                UserImpersonationTarget impersonationTarget,
                                SparkExecRuntimeConfig usedExecutionConfig) {
        super(projectKey, authCtx, sparkSettings, hadoopSettings, impersonationTarget);
        this.usedExecutionConfig = usedExecutionConfig;
    }

    protected static final String[] IVY_RUN_CONFS = {"backend-run", "common-run"};

    /**
     * Matches the ".jar" suffix case-insensitively, so "A.JAR" is accepted; the directory argument
     * is ignored.
     */
    protected static final FilenameFilter JAR_FILES = new FilenameFilter() {
        @Override
        public boolean accept(File dir, String name) {
            return name.toLowerCase().endsWith(".jar");
        }
    };

    protected String k8sClusterIdInformationalOnly;

    public void setK8SClusterId(String k8sClusterIdInformationalOnly) {
        this.k8sClusterIdInformationalOnly = k8sClusterIdInformationalOnly;
    }

	/**
	 * Fails only when spark-submit is absent and spark2-submit exists; when neither exists, the
	 * spark-submit path is still returned and the failure surfaces when it is run.
	 */
	protected static String getSparkSubmitFromSparkHome(SparkSettings ss) {
	    File expectedSparkSubmit = new File(ss.sparkHome, "/bin/spark-submit");
	    File expectedSpark2Submit = new File(ss.sparkHome, "/bin/spark2-submit");

	    if (!expectedSparkSubmit.exists() && expectedSpark2Submit.exists()) {
            throw new IllegalArgumentException("Spark2 is no longer supported, please upgrade Spark to 3.x");
        }
        return ss.sparkHome + "/bin/spark-submit";
	}

    /**
     * Detect the Spark version by running spark-submit --version from the Spark Home,
     * defaulting to SPARK_VERSION if it cannot be determined
     */
    public static String getSparkVersion(SparkSettings ss) {
        // Stdout and stderr are scanned together and the last matching line wins; a non-zero exit
        // or any exec error is logged, and the SPARK_VERSION default is used.
        String sparkVersion = null;
        if (ss != null && StringUtils.isNotBlank(ss.sparkHome)) {
            logger.info("Retrieving Spark version from Spark Home '" + ss.sparkHome + "'");
            try {
                DKUtils.ExecutionResults versionOutput = DKUtils.execAndGetOutputAndErrors(new String[]{getSparkSubmitFromSparkHome(ss), "--version"}, null);
                if (versionOutput.rv != 0) {
                    throw new Exception("Spark-submit didn't respond to --version (return code=" + versionOutput.rv + ")");
                }

                // The version token must end the line, e.g. "Spark   version 3.4.1" yields
                // "3.4.1", while trailing spaces after the token prevent a match.
                Pattern versionPattern = Pattern.compile("^.* version ([^ ]*)$");
                for (String line : (versionOutput.out + versionOutput.err).split("\n")) {
                    Matcher versionMatcher = versionPattern.matcher(line);
                    if (versionMatcher.matches()) {
                        sparkVersion = versionMatcher.group(1);
                    }
                }

                logger.info("Retrieved version '" + sparkVersion + "'");
            } catch (final Exception e) {
                logger.warn("Failed to get version from spark-submit, assuming same as one from install-spark-integration", e);
            }
        }

        logger.info("Retrieved version '" + sparkVersion + "', will use default '" + SPARK_VERSION + "' if blank");
        return StringUtils.defaultIfBlank(sparkVersion, SPARK_VERSION);
    }

    /**
     * Adds a warning to the activity when the Spark in use is older than Spark 3.
     */
    public void warnDeprecatedSpark(JobActivity activity) {
        // The version comes from running spark-submit again through getSparkVersion, not from a
        // cached value.
        String sparkVersion = getSparkVersionFromSettings();
        if (!isSpark3OrMore(sparkVersion)) {
            activity.warnContext.addWarning(null, "Spark " + sparkVersion + " is deprecated, use Spark 3 or later", DKULogger.getLogger("dku.spark.submit.helper"));
        }
    }

    /**
     * This is a plain prefix test: "3.5.0" and "4.0.0" pass, and "2.4.8" and "10.0" fail.
     */
    public static boolean isSpark3OrMore(String sparkVersion) {
        return sparkVersion.startsWith("3.")
            || sparkVersion.startsWith("4.");
    }

    /**
     * Get the spark-submit command from Spark Home or PATH
     */
    private String getCommand() {
        // Resolution order: configured Spark home, then the DKU_SPARK_HOME environment variable,
        // then a bare "spark-submit" looked up on PATH.
        if (sparkSettings != null && StringUtils.isNotBlank(sparkSettings.sparkHome)) {
            return getSparkSubmitFromSparkHome(sparkSettings);
        }
        String dkuSparkHome = System.getenv("DKU_SPARK_HOME");
        if (StringUtils.isNotBlank(dkuSparkHome)) {
            return dkuSparkHome + "/bin/spark-submit";
        }
        return "spark-submit";
    }

    public String getJars(boolean withJetty, boolean withSparklingWater) {
        List<File> cleanedJars = getJarsList(withJetty, withSparklingWater);
        // Joins the files' string forms with commas, as spark-submit's --jars expects.
        return StringUtils.join(cleanedJars, ",");
    }

    public SparkExecRuntimeConfig.SparklyrConfig getSparklyrConfig(SparkOverrideConfig soc) throws IOException, DKUSecurityException {
        SparkExecRuntimeConfig.SparklyrConfig ret = new SparkExecRuntimeConfig.SparklyrConfig();

        // Checked before reading any configuration, so a disabled Spark fails fast.
        if (!sparkSettings.sparkEnabled) {
            throw ErrorContext.iae("Cannot resolve Spark configuration: Spark is not enabled on this DSS instance");
        }

        SparkExecRuntimeConfig parentConfig = sparkSettings.getByName(soc.inheritConf);
        // Inherited entries are put first and overrides second, so an override with the same key
        // wins; blank keys are skipped and null values become "".
        for (ClusterProperty base : parentConfig.conf) {
            if (StringUtils.isBlank(base.key)) {
                continue;
            }
            ret.conf.put(base.key, base.value == null ? "" : base.value);
        }
        for (SimpleKeyValue overriden : soc.conf) {
            if (StringUtils.isBlank(overriden.key)) {
                continue;
            }
            ret.conf.put(overriden.key, overriden.value == null ? "" : overriden.value);
        }

        // Jetty and Sparkling Water jars are excluded here, and paths are made absolute.
        for (File f : getJarsList(false, false)) {
            ret.jars.add(f.getAbsolutePath());
        }
        return ret;
    }

    @Override
    protected List<File> getJarsList(String scalaVersion, String sparkVersion, boolean withJetty, boolean withSparklingWater) {
        return getJarsList(scalaVersion, sparkVersion, withJetty, withSparklingWater, true);
    }

    @Override
    public void buildCommandArgs(SparkSubmitJob ret, Map<String, String> conf) {
        for (Map.Entry<String, String> entry : conf.entrySet()) {
            buildCommandArg(ret, new SimpleKeyValue(entry.getKey(), entry.getValue()));
        }
    }

    public void buildCommandArgs(SparkSubmitJob ret, ClusterPropertyList conf) {
        for (ClusterProperty kv : conf) {
            buildCommandArg(ret, new SimpleKeyValue(kv.key, kv.value));
        }
    }

    @Override
    public void buildCommandArgs(SparkSubmitJob ret, List<SimpleKeyValue> conf) {
        for (SimpleKeyValue kv : conf) {
            buildCommandArg(ret, kv);
        }
    }

    /**
     * The arguments key never reaches --conf; its tokens are appended in order to submitArgs, and
     * all other keys become conf entries.
     */
    private void buildCommandArg(SparkSubmitJob ret, SimpleKeyValue r) {
        if ("dku.sparkSubmitArgs".equals(r.key)) {
            for (String arg : splitDkuArgs(r.value)) {
                ret.submitArgs.add(arg);
            }
        } else {
            ret.conf.add(r);
        }
    }

    // Splits on spaces not preceded by a backslash, then unescapes "\\" and "\ "
    private static List<String> splitDkuArgs(String value) {
        List<String> ret = Lists.newArrayList();
        // Example: "a\ b c" splits into "a\ b" and "c", then unescapes to "a b" and "c"; "\\" is
        // unescaped before "\ ", and consecutive spaces yield empty tokens.
        for (String arg : value.split("(?<!\\\\) ")) {
            ret.add(arg.replace("\\\\", "\\").replace("\\ ", " "));
        }
        return ret;
    }

    @Override
    protected SparkSubmitJob newSparkJob() {
        SparkSubmitJob sparkJob = new SparkSubmitJob();
        // The spark-submit executable is always the first element of the command.
        sparkJob.sparkSubmitCmd.add(getCommand());
        return sparkJob;
    }

    @Override
    public String getSparkVersionFromSettings() {
        return SparkSubmitHelper.getSparkVersion(sparkSettings);
    }

    /**
     * The order matters: the application file and its args come last, because spark-submit treats
     * everything after the file as application arguments.
     */
    public LoggableCommand toCommand(SparkSubmitJob job) throws IOException {

        LoggableCommand cmdline = new LoggableCommand();

        cmdline.addToCommandLine(job.sparkSubmitCmd);
        if (!job.conf.isEmpty()) {
            // Apply global variables to each conf kv, masking secret values in the logged form
            VariablesContext vc = SpringUtils.getBean(VariablesService.class).getForGlobal();
            for (SimpleKeyValue kv : job.conf) {
                cmdline.addToCommandLine("--conf");
                // The expanded value goes into the executed command, and the logged form shows
                // "****" instead when kv.secret is set.
                String resolved = vc.expandAllowUnresolved(kv.value);
                cmdline.addToCommandLine(kv.key + "=" + resolved, kv.key + "=" + (kv.secret ? "****" : resolved));
            }
        }
        cmdline.addToCommandLine(job.submitArgs);
        // --jars is emitted even when job.jars is empty, in which case its value is an empty
        // string.
        cmdline.addToCommandLine("--jars");
        cmdline.addToCommandLine(String.join(",", job.jars));
        if (!job.pyFiles.isEmpty()) {
            cmdline.addToCommandLine("--py-files");
            cmdline.addToCommandLine(String.join(",", job.pyFiles));
        }
        if (!job.nonSecretGlobalFiles.isEmpty() || !job.secretDriverFiles.isEmpty()) {
            cmdline.addToCommandLine("--files");
            // Non-secret global files come first and secret driver files after, all in a single
            // --files list.
            List<String> concat = new ArrayList<>(job.nonSecretGlobalFiles);
            concat.addAll(job.secretDriverFiles);
            cmdline.addToCommandLine(String.join(",", concat));
        }
        if (StringUtils.isNotBlank(job.className)) {
            cmdline.addToCommandLine("--class");
            cmdline.addToCommandLine(job.className);
        }
        cmdline.addToCommandLine(job.file);
        cmdline.addToCommandLine(job.args);

        return cmdline;
    }

    @Override
    public boolean runsInClusterMode(SparkSubmitJob job) {
        // Works on a copy, so job.conf is not modified by the entries added below.
        List<SimpleKeyValue> conf = Lists.newArrayList(job.conf);
        boolean lastWasMaster = false;
        boolean lastWasDeployMode = false;
        // Only sparkSubmitCmd is scanned, not submitArgs. For example, [spark-submit, --master,
        // yarn, --deploy-mode, cluster] adds spark.master=yarn and
        // spark.submit.deployMode=cluster.
        for (String arg : job.sparkSubmitCmd) {
            if ("--master".equals(arg)) {
                lastWasMaster = true;
                continue;
            }
            if ("--deploy-mode".equals(arg)) {
                lastWasDeployMode = true;
                continue;
            }
            if (lastWasMaster) {
                conf.add(new SimpleKeyValue("spark.master", arg));
                lastWasMaster = false;
            }
            if (lastWasDeployMode) {
                conf.add(new SimpleKeyValue("spark.submit.deployMode", arg));
                lastWasDeployMode = false;
            }
        }
        if (usedExecutionConfig != null && usedExecutionConfig.kubernetesSettings.managedKubernetes) {
            conf.add(new SimpleKeyValue("spark.master", "k8s://"));
        }

        return super.runsInClusterMode(conf);
    }

    @Override
    protected void adjustEnvVars(EnvironmentStash stash) {
        // Removes the inherited token file location before the ticket cache variable is added, so
        // the child process does not get that path from this stash.
        stash.env.remove("HADOOP_TOKEN_FILE_LOCATION");
        HadoopLoader.addTicketCacheEnvVar(stash.env);
    }

    @Override
    protected void setupProxyUser(SparkSubmitJob job, String userName, boolean impersonated) {
        // Impersonation takes priority: it adds --proxy-user, otherwise Kerberos login adds the
        // principal and keytab, and otherwise no arguments are added.
        if (impersonated) {
            logger.info("Add Spark proxy user : " + userName);
            job.submitArgs.addAll(Lists.newArrayList("--proxy-user", userName));
        } else if (hadoopSettings.kerberosLoginEnabled) {
            logger.info("Add Kerberos keytab and principal for DSS");
            job.submitArgs.addAll(Lists.newArrayList("--principal", hadoopSettings.dssPrincipal));
            job.submitArgs.addAll(Lists.newArrayList("--keytab", hadoopSettings.dssKeytabPath));
        }
    }

    @Override
    protected Closeable createAdditionalContextElement(SparkSubmitJob job, SparkJobHelper.RunMode runMode, File runDir, CodeEnvModel.UsedCodeEnvRef codeEnvRef,
                                                       EnvironmentStash stash, boolean isCluster) throws IOException, InterruptedException {
        // Plain spark-submit needs no extra closeable context element, so it returns null;
        // subclasses can override this.
        return null;
    }

    @Override
    protected void cleanupConf(SparkSubmitJob job, boolean isYarnCluster) {
        // Superclass cleanup runs first, so the GC default below only considers keys that remain.
        super.cleanupConf(job, isYarnCluster);

        if (!isYarnCluster) { // define default GC for the driver
            // The default is skipped when either driver Java options key is already present, so
            // user settings are never overwritten.
            if (job.hasConfKey("spark.driver.defaultJavaOptions", "spark.driver.extraJavaOptions")) {
                logger.info("Java options of the driver manually specified, not adding defaults for tuning the GC");
            } else  {
                int numCores = Runtime.getRuntime().availableProcessors();
                // Uses a quarter of the cores, clamped to 2..8: 4 cores give 2, 16 give 4, and 64
                // give 8.
                int numThreads = Math.max(2, Math.min(8, numCores / 4));
                job.conf.add(new SimpleKeyValue("spark.driver.extraJavaOptions", "-XX:ParallelGCThreads=" + numThreads));
            }
        }
    }

    /**
     * Uses the same logger name as the warning in warnDeprecatedSpark.
     */
    private static Logger logger = Logger.getLogger("dku.spark.submit.helper");

}
