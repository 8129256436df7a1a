/*
 * Turns Spark on in the general settings file from the command line and, when asked to or when
 * none exist yet, regenerates the Spark execution configurations. execute reads the settings
 * inside a single write transaction and creates the Spark section if it is missing. It then builds
 * either a Kubernetes pair of configs or a YARN-oriented set of three. Next it adds Hive metastore
 * properties and extra spark-submit jars that depend on the detected Hadoop flavor. Finally it
 * writes the settings back and commits.
 */
package com.daltetra.dip.cli.internalcmd;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.cli.CLICommandWithInvalidateCommonFilesCache;
import com.daltetra.dip.cli.CLISetup;
import com.daltetra.dip.cluster.ClusterProperty;
import com.daltetra.dip.cluster.SparkSettings;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.hadoop.HadoopFlavorUtils;
import com.daltetra.dip.hadoop.HadoopLoader;
import com.daltetra.dip.server.services.DKUTransactionService;
import com.daltetra.dip.spark.SparkExecRuntimeConfig;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DKUtils;
import com.google.common.base.Joiner;
import com.google.common.collect.Lists;

import java.io.File;
import java.util.List;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Options;
import org.apache.commons.lang.StringUtils;

public class EnableSparkCommand extends CLICommandWithInvalidateCommonFilesCache {
    @Override
    public String usageString() {
        return "__enable-spark";
    }

    @Override
    public String description() {
        return "";
    }

    @Override
    public Options opts() {
        Options options = new Options();
        return options;
    }

    @Override
    public int execute(String[] args) throws Exception {
        // The parsed command line supplies the positional flags below. Core services are set up
        // before the transaction service is opened further down.
        CommandLine cmdLine = parseAndMiniSetup(args, "__enable-spark", true);
        CLISetup.doSpringUtilsAndCoreServicesSetupForTestsAndCLI();

        // Positional arguments 1 and 2 are the regenerate flag and the Kubernetes flag, so at
        // least three positional arguments are expected. Only the exact string "1" counts as true:
        // "true", "yes" or "01" all give false.
        boolean forceRegen = "1".equals(cmdLine.getArgs()[1]);
        boolean forK8S = "1".equals(cmdLine.getArgs()[2]);

        // Both resources are closed when the block exits. If anything throws before the commit at
        // the end, the commit call is never reached.
        try (DKUTransactionService ts = new DKUTransactionService(); RWTransaction rwt = ts.beginWriteAsDSS()) {
            GeneralSettingsDAO.GeneralSettings gs = rwt.readObject("general-settings.json", GeneralSettingsDAO.GeneralSettings.class);

            SparkSettings ss = gs.sparkSettings;
            // The settings file may have no Spark section. A fresh one is attached to gs, so the
            // write at the end persists it.
            if (ss == null) {
                ss = new SparkSettings();
                gs.sparkSettings = ss;
            }
            // An already-enabled state only produces a warning. The run goes on, and configs can
            // still be regenerated when forceRegen is set.
            if (ss.sparkEnabled) {
                logger.warn("Spark is already enabled");
            }
            ss.sparkEnabled = true;

            // When configs already exist and no regeneration is forced, this branch leaves
            // everything else untouched: the Jupyter/SEK config names and the Hadoop-specific
            // properties. The settings are still written with sparkEnabled set to true.
            if (ss.executionConfigs.size() > 0 && !forceRegen) {
                logger.warn("Execution configs already exist, not overriding");
            } else {
                // Both lists are emptied before rebuilding. Extra submit jars are added back only
                // in the CDH branches below, so on every other setup the jar list ends up empty.
                ss.executionConfigs.clear();
                ss.additionalSparkSubmitJars.clear();
                // secs holds the same objects that were added to ss.executionConfigs. Properties
                // appended through secs later on therefore end up in the saved settings.
                List<SparkExecRuntimeConfig> secs;
                // The Kubernetes setup gets two configs, "default" and "sample-local-config".
                // Neither sets spark.master except the local sample.
                if (forK8S) {
                    SparkExecRuntimeConfig sec = new SparkExecRuntimeConfig();
                    sec.name = "default";
                    sec.description = "This default configuration sets a few parameters that are suitable for a wide range of use cases.\n"
                            + "\n" + "It is designed to run on Kubernetes";
                    sec.conf.add(new ClusterProperty("spark.executor.memory", "3g"));
                    sec.conf.add(new ClusterProperty("spark.sql.shuffle.partitions", "40"));
                    sec.conf.add(new ClusterProperty("spark.kubernetes.memoryOverheadFactor", "0.2"));
                    sec.conf.add(new ClusterProperty("spark.port.maxRetries", "200"));
                    ss.executionConfigs.add(sec);

                    SparkExecRuntimeConfig localSample = new SparkExecRuntimeConfig();
                    localSample.name = "sample-local-config";
                    localSample.description = "This sample configuration shows a possible set of parameters for running DSS Spark jobs locally (non distributed).\n"
                            + "\n"
                            + "This can be useful for testing on small jobs but is not usually suitable for production usage";
                    localSample.conf.add(new ClusterProperty("spark.master", "local[4]"));
                    localSample.conf.add(new ClusterProperty("spark.driver.memory", "3g"));
                    localSample.conf.add(new ClusterProperty("spark.sql.shuffle.partitions", "40"));
                    localSample.conf.add(new ClusterProperty("spark.port.maxRetries", "200"));
                    ss.executionConfigs.add(localSample);

                    secs = Lists.newArrayList(sec, localSample);
                } else {
                    // Without Kubernetes there are three configs. The default one deliberately
                    // leaves spark.master unset, as its description explains.
                    SparkExecRuntimeConfig sec = new SparkExecRuntimeConfig();
                    sec.name = "default";
                    sec.description = "This default configuration sets a few parameters that are suitable for a wide range of use cases.\n"
                            + "\n"
                            + "Importantly, in order to work in all circumstances, it does not set the spark master configuration.\n"
                            + "It will thus use the master defined by your default Spark configuration. This may lead Spark jobs to execute locally, without using your cluster. You may need for example to add spark.master=yarn-client";
                    sec.conf.add(new ClusterProperty("spark.executor.memory", "2400m"));
                    sec.conf.add(new ClusterProperty("spark.sql.shuffle.partitions", "40"));
                    sec.conf.add(new ClusterProperty("spark.executor.memoryOverhead", "600"));
                    sec.conf.add(new ClusterProperty("spark.port.maxRetries", "200"));
                    ss.executionConfigs.add(sec);

                    // Only this sample pins spark.master to yarn in client deploy mode. Instance,
                    // core and memory counts are starting values meant to be tuned.
                    SparkExecRuntimeConfig yarnSample = new SparkExecRuntimeConfig();
                    yarnSample.name = "sample-yarn-config";
                    yarnSample.description = "This sample configuration shows a possible set of parameters for running DSS Spark jobs on YARN.\n"
                            + "\n"
                            + "These settings are suitable for a small cluster. You will need to tune spark.executor.instances, spark.executor.cores and memory settings based on the size of your YARN cluster";
                    yarnSample.conf.add(new ClusterProperty("spark.master", "yarn"));
                    yarnSample.conf.add(new ClusterProperty("spark.submit.deployMode", "client"));
                    yarnSample.conf.add(new ClusterProperty("spark.executor.memory", "4g"));
                    yarnSample.conf.add(new ClusterProperty("spark.executor.instances", "4"));
                    yarnSample.conf.add(new ClusterProperty("spark.executor.cores", "2"));
                    yarnSample.conf.add(new ClusterProperty("spark.sql.shuffle.partitions", "40"));
                    yarnSample.conf.add(new ClusterProperty("spark.executor.memoryOverhead", "1200"));
                    yarnSample.conf.add(new ClusterProperty("spark.port.maxRetries", "200"));
                    ss.executionConfigs.add(yarnSample);

                    SparkExecRuntimeConfig localSample = new SparkExecRuntimeConfig();
                    localSample.name = "sample-local-config";
                    localSample.description = "This sample configuration shows a possible set of parameters for running DSS Spark jobs locally (non distributed).\n"
                            + "\n"
                            + "This can be useful for testing on small jobs, as local Spark jobs start faster than YARN ones, but is not suitable for production usage";

                    localSample.conf.add(new ClusterProperty("spark.master", "local[4]"));
                    localSample.conf.add(new ClusterProperty("spark.driver.memory", "3g"));
                    localSample.conf.add(new ClusterProperty("spark.sql.shuffle.partitions", "40"));
                    localSample.conf.add(new ClusterProperty("spark.port.maxRetries", "200"));
                    ss.executionConfigs.add(localSample);

                    secs = Lists.newArrayList(sec, yarnSample, localSample);
                }

                // Both point at the config named "default", which each branch above creates, so
                // the name always resolves after a regeneration.
                ss.configForJupyter = "default";
                ss.configForSEK = "default";

                // Metastore tuning happens only when Hadoop is enabled. HDP3 and CDH 6+ are
                // handled in mutually exclusive branches, and any other flavor gets no extra
                // properties or jars.
                if (HadoopLoader.hadoopEnabled()) {
                    if (HadoopFlavorUtils.isHDP3()) {
                        // On HDP3, use the builtin metastore jars
                        for (SparkExecRuntimeConfig ec : secs) {
                            ec.conf.add(new ClusterProperty("spark.sql.hive.metastore.jars", "builtin"));

                            // HDP 3.1.5 and later get hive metastore version 1.2.2, anything else 1.2.1
                            boolean isAtLeast315 = false;
                            // Without the hdp.version property the value "3.0" is used, which
                            // fails the prefix test and yields 1.2.1. The parse repeats for each
                            // config, so a bad version logs one warning per config.
                            String hdpVersion = System.getProperty("hdp.version", "3.0");
                            if (hdpVersion.startsWith("3.1.")) {
                                String rev = hdpVersion.substring("3.1.".length());
                                if (rev.indexOf('.') > 0) {
                                    rev = rev.substring(0, rev.indexOf('.'));
                                }
                                try {
                                    int revInt = Integer.parseInt(rev);
                                    isAtLeast315 = revInt >= 5;
                                } catch (Exception e) {
                                    logger.warn("Unexpected hdp version " + hdpVersion);
                                }
                            }
                            if (isAtLeast315) {
                                ec.conf.add(new ClusterProperty("spark.sql.hive.metastore.version", "1.2.2"));
                            } else {
                                ec.conf.add(new ClusterProperty("spark.sql.hive.metastore.version", "1.2.1"));
                            }
                        }
                    } else if (HadoopFlavorUtils.isCDHAtLeast6()) {
                        // An unset or blank DKU_HIVE_CP skips both jar scans below. The metastore
                        // jar list then holds only the Spark directories.
                        String hiveCP = System.getenv("DKU_HIVE_CP");
                        List<String> extraJarsForMetastore = Lists.newArrayList();

                        // Below CDH 7.3.2 (which includes CDH 6), jars whose file name contains
                        // one of these substrings go both to spark-submit and to the metastore
                        // classpath.
                        if (!(HadoopFlavorUtils.isCDH7AtLeast(7, 3, 2)) && !StringUtils.isBlank(hiveCP)) {
                            // Metastore dependencies from the hive classpath also go to spark-submit
                            for (String jar : DKUtils.parseClassPath(hiveCP)) {
                                File f = new File(jar);
                                if ((f.getName().contains("datanucleus") || f.getName().contains("jdo-") || f.getName().contains("-dbcp-") || f
                                        .getName().contains("antlr-"))) {
                                    ss.additionalSparkSubmitJars.add(jar);
                                    extraJarsForMetastore.add(jar);
                                }
                            }
                        }
                        // From CDH 7.3.0 on, jetty-server jars go to the metastore classpath only.
                        // Between 7.3.0 and 7.3.2 both scans run, so both kinds of jar are
                        // collected.
                        if (HadoopFlavorUtils.isCDH7AtLeast(7, 3, 0) && !StringUtils.isBlank(hiveCP)) {
                            for (String jar : DKUtils.parseClassPath(hiveCP)) {
                                File f = new File(jar);
                                if (f.getName().contains("jetty-server")) {
                                    extraJarsForMetastore.add(jar);
                                }
                            }
                        }
                        if (HadoopFlavorUtils.getCDHVersion() >= 6.3 ) {
                            // Metastore jars: Spark's jars and hive dirs plus the extra metastore jars
                            List<String> cp = Lists.newArrayList();

                            File sparkJars = new File(System.getenv("DKU_SPARK_HOME"), "jars");
                            if (sparkJars.exists()) {
                                cp.add(sparkJars.getAbsolutePath() + "/*");
                            }
                            File sparkHive = new File(System.getenv("DKU_SPARK_HOME"), "hive");
                            if (sparkHive.exists()) {
                                cp.add(sparkHive.getAbsolutePath() + "/*");
                            }

                            cp.addAll(extraJarsForMetastore);
                            for (SparkExecRuntimeConfig ec : secs) {
                                ec.conf.add(new ClusterProperty("spark.sql.hive.metastore.jars", Joiner.on(":").join(cp)));
                            }
                        }
                        // On CDH 7 every config gets an empty transactional event listener list.
                        // The hive3 shims jar is added to the submit jars only if it is not
                        // already there, so it appears once.
                        if (HadoopFlavorUtils.isCDH7()) {
                            for (SparkExecRuntimeConfig ec : secs) {
                                ec.conf.add(new ClusterProperty("spark.hadoop.hive.metastore.transactional.event.listeners", ""));
                            }
                            String hive3Shims = DKUApp.getInstallFile("lib", "shims", "hive3-shims.jar").getAbsolutePath();
                            if (!ss.additionalSparkSubmitJars.stream().anyMatch(j -> j.equals(hive3Shims))) {
                                ss.additionalSparkSubmitJars.add(hive3Shims);
                            }
                        }
                    }
                }
            }

            // The write happens whether or not configs were regenerated, because sparkEnabled has
            // always been set to true by this point.
            rwt.writeObject("general-settings.json", gs);
            rwt.commit("CLI: Enabled Spark (from command-line)");
        }

        return 0;
    }

    @Override
    protected boolean warnIfCacheInvalidationFails() {
        return false;
    };

    private static DKULogger logger = DKULogger.getLogger("dku.spark");
}
