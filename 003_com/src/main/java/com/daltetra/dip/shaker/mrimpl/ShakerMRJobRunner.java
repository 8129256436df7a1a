/*
 * Launches a map-only Hadoop MapReduce job that runs a serialized shaker script over input dataset
 * paths and writes the output dataset. The constructor gathers product jars, plugin lib jars,
 * caller jars, Hive classpath entries and resource files into generic -libjars and -files
 * arguments. run() fills a Configuration from the caller's keys and HDFS dataset settings, lets
 * GenericOptionsParser apply the arguments, and runs the inner MyApp tool as the user from
 * makeUGI. MyApp stores the script, resources and plugin states through ShakerJobConfigurator,
 * sets formats and mapper, then submits and waits. notifyAbort and MyApp share abortNotified and
 * job under the runner's monitor, so an abort either prevents submission or kills the submitted
 * job.
 */
package com.daltetra.dip.shaker.mrimpl;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.SimpleKeyValue;
import com.daltetra.dip.datasets.DatasetHandler;
import com.daltetra.dip.datasets.fs.HDFSDatasetHandler;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.hadoop.HadoopFlavorUtils;
import com.daltetra.dip.input.DatasetHandlerFactory;
import com.daltetra.dip.plugins.HadoopJavaPluginsHelper;
import com.daltetra.dip.plugins.HadoopJavaPluginsHelper.PluginsWithJavaState;
import com.daltetra.dip.plugins.HadoopJythonPluginsHelper;
import com.daltetra.dip.plugins.HadoopJythonPluginsHelper.PluginsWithJythonState;
import com.daltetra.dip.plugins.HadoopPluginSettingsHelper;
import com.daltetra.dip.plugins.HadoopPluginSettingsHelper.PluginsSettingsState;
import com.daltetra.dip.plugins.IPluginsRegistryService;
import com.daltetra.dip.plugins.model.InstalledPluginDesc;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.impersonation.ImpersonationResolverService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.shaker.model.SerializedShakerScript;
import com.daltetra.dip.shaker.mrimpl.formats.RowWithFactories;
import com.daltetra.dip.shaker.mrimpl.formats.UniversalFileInputFormat;
import com.daltetra.dip.shaker.mrimpl.formats.UniversalFileOutputFormat;
import com.daltetra.dip.shaker.mrimpl.models.DatasetConfig;
import com.daltetra.dip.util.HadoopUtils;
import com.daltetra.dip.utils.DKUtils;

import java.io.File;
import java.io.IOException;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.security.UserGroupInformation;
import org.apache.hadoop.util.GenericOptionsParser;
import org.apache.hadoop.util.Tool;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

public class ShakerMRJobRunner {
    private static final Logger logger = Logger.getLogger("dku.mr");

    private final List<Path> inputPaths;
    private final Path outputPath;
    private final SerializedShakerScript shakerScript;
    private final Dataset outputDataset;
    private final Dataset inputDataset;
    private final HashMap<String, String> resourceMapping;
    private final AuthCtx authCtx;
    private final List<SimpleKeyValue> configKeys;
    private final String recipeProjectKey;

    /**
     * Generic Hadoop options, built once by the constructor and parsed again on each call to
     * run().
     */
    private String[] arguments;

    /**
     * Set only by notifyAbort, and read by MyApp under the runner's monitor, so no job is
     * submitted after an abort has been recorded.
     */
    private volatile boolean abortNotified;

    /**
     * Assigned by MyApp under the monitor before submission. notifyAbort copies it to decide
     * whether there is a job to kill; null means none was started.
     */
    private Job job;
    @Autowired
    private ImpersonationResolverService impersonationService;

    public ShakerMRJobRunner(AuthCtx authCtx, Dataset mainInputDataset, Dataset outputDataset, SerializedShakerScript shakerScript,
                             List<Path> mainInputPaths, Path outputPath, List<File> resourceFiles,
                             List<File> jarFiles, HashMap<String, String> resourceMapping,
                             List<SimpleKeyValue> configKeys, String recipeProjectKey) {
        // Injects impersonationService, which makeUGI relies on.
        SpringUtils.getInstance().autowire(this);
        this.inputPaths = mainInputPaths;
        this.outputPath = outputPath;
        this.shakerScript = shakerScript;
        this.inputDataset = mainInputDataset;
        this.outputDataset = outputDataset;
        this.resourceMapping = resourceMapping;
        this.configKeys = configKeys;
        this.authCtx = authCtx;
        this.recipeProjectKey = recipeProjectKey;

        List<File> libDirs = new ArrayList<>();
        libDirs.add(new File(ApplicationConfigurator.getInstallFolder() + "/lib/ivy/common-run"));
        libDirs.add(new File(ApplicationConfigurator.getInstallFolder() + "/lib/ivy/backend-run"));
        libDirs.add(new File(ApplicationConfigurator.getInstallFolder() + "/lib/shadelib"));
        libDirs.add(new File(ApplicationConfigurator.getInstallFolder() + "/lib/third"));

        IPluginsRegistryService ps = SpringUtils.getBean(IPluginsRegistryService.class);
        // A plugin adds its lib folder only when that folder exists as a directory; its jars then
        // join those of the product folders.
        for (InstalledPluginDesc plugin : ps.getLoadedPlugins()) {
            String pluginId = plugin.desc.id;
            File libDir = new File(System.getenv("DIP_HOME") + "/plugins/installed/" + pluginId + "/lib");
            if (libDir.isDirectory()) {
                logger.info("Adding a libdir " + libDir);
                libDirs.add(libDir);
            }
        }

        List<String> jarPaths = new ArrayList<>();
        jarPaths.add(new File(ApplicationConfigurator.getInstallFolder() + "/dist/daltetra-core.jar").getAbsolutePath());
        jarPaths.add(new File(ApplicationConfigurator.getInstallFolder() + "/dist/daltetra-hproxy-client.jar").getAbsolutePath());
        jarPaths.add(new File(ApplicationConfigurator.getInstallFolder() + "/dist/daltetra-app-platform.jar").getAbsolutePath());
        jarPaths.add(new File(ApplicationConfigurator.getInstallFolder() + "/dist/daltetra-prepare-core.jar").getAbsolutePath());
        jarPaths.add(new File(ApplicationConfigurator.getInstallFolder() + "/dist/daltetra-dss-core.jar").getAbsolutePath());

        // Each direct entry of each folder is added as a -libjars path as it is, with no extension
        // filter and no descent into subfolders.
        for (File libDir : libDirs) {
            logger.info("Look for jars in "+libDir);
            for (File libJar :libDir.listFiles()) {
                jarPaths.add(libJar.getAbsolutePath());
            }
        }
        for (File jar : jarFiles) {
            jarPaths.add(jar.getAbsolutePath());
        }
        // The Hive classpath variable is split into entries, and only existing regular files are
        // kept, so directories and missing paths are dropped.
        String hiveCP = System.getenv("DKU_HIVE_CP");
        if (!(StringUtils.isBlank(hiveCP))){
            String files[] = DKUtils.parseClassPath(hiveCP);
            for (String path : files) {
                File file = new File(path);
                if (file.exists() && !file.isDirectory()) {
                    jarPaths.add(path);
                }
            }
        }
        // The Hive 3 shim jar is added only when that flavour is detected and the jar exists as a
        // file.
        if (HadoopFlavorUtils.isHive3()) {
            File shims = new File(ApplicationConfigurator.getInstallFolder() + "/lib/shims/hive3-shims.jar");
            if (shims.exists() && shims.isFile()) {
                jarPaths.add(shims.getAbsolutePath());
            }
        }

        List<String> filePaths = new ArrayList<>();
        // A resource folder is flattened one level: its direct children are distributed one by
        // one, while a plain file is distributed as it is.
        for (File resource : resourceFiles) {
            if (resource.isDirectory()) {
                logger.info("Distribute folder " + resource);
                for (File subfile : resource.listFiles()) {
                    logger.info("  Distribute subfile " + subfile.getAbsolutePath());
                    filePaths.add(subfile.getAbsolutePath());
                }
            } else {
                logger.info("Distribute file " + resource.getAbsolutePath());
                filePaths.add(resource.getAbsolutePath());
            }
        }

        // Example: jars a.jar and b.jar with resource r.txt give {"-libjars", "a.jar,b.jar",
        // "-files", "r.txt"}. With no resources, the -files pair is left out entirely.
        arguments = new String[]{"-libjars", StringUtils.join(jarPaths, ",")};
        if (filePaths.size() > 0) {
            arguments = (String[]) ArrayUtils.add(arguments, "-files");
            arguments = (String[]) ArrayUtils.add(arguments, StringUtils.join(filePaths, ","));
        }
        System.out.println("*************** START CONFIG ************");
        System.out.println(configKeys.size());
    }

    /**
     * With impersonation enabled, the Hadoop user resolved for the output dataset's project and
     * the auth context is proxied through the login user. Otherwise the job runs as the current
     * process user.
     */
    public UserGroupInformation makeUGI() throws DKUSecurityException, IOException {
        UserGroupInformation ret = null;
        if (impersonationService.isEnabled()) {
            String hadoopUserToImpersonate = impersonationService.getTargetUser(outputDataset.getProjectKey(), authCtx).hadoopUser;
            ret = UserGroupInformation.createProxyUser(hadoopUserToImpersonate, UserGroupInformation.getLoginUser());
        } else {
            ret = UserGroupInformation.getCurrentUser();
        }

        logger.info("Built Hadoop UGI for " + outputDataset.getProjectKey() + ": " + ret);
        return ret;
    }

    public void run() throws Exception {
        logger.info("Starting Hadoop job with args : " + StringUtils.join(arguments));
        final Configuration configuration = new Configuration();

        // Caller keys go in first, then the HDFS settings of the input dataset, then those of the
        // output dataset. Configuration.set overwrites, so for a shared key the last writer wins.
        for (SimpleKeyValue sk: this.configKeys) {
            System.out.println("SK Key " + sk.key);
            configuration.set(sk.key, sk.value);
        }

        addConfigKeysForDataset(configuration, inputDataset);
        addConfigKeysForDataset(configuration, outputDataset);

        GenericOptionsParser parser = null;
        // Option parsing is serialized across all runners
        synchronized (ShakerMRJobRunner.class) {
            // The parser applies -libjars and -files to the configuration. Because the arguments
            // hold only generic options, the remaining args handed to MyApp are empty.
            parser = new GenericOptionsParser(configuration, arguments);
        }
        final GenericOptionsParser fparser = parser;

        // The tool runs inside the UGI, so submission and file access happen as that user. MyApp's
        // int result is discarded: an abort before submission ends run() without an exception,
        // while a failed job surfaces as MyApp's IOException.
        HadoopUtils.fixedUpDoAs(makeUGI(), new PrivilegedExceptionAction<Void>() {
            @Override
            public Void run() throws Exception {
                final MyApp tool = new MyApp();
                tool.setConf(configuration);
                tool.run(fparser.getRemainingArgs());
                return null;
            }
        });
    }

    /**
     * Only HDFS dataset handlers contribute extra configuration; other handlers are built and
     * closed without effect. Try-with-resources closes the handler even if addExtraConf throws.
     */
    private void addConfigKeysForDataset(Configuration conf, Dataset dataset) throws IOException {
        try (DatasetHandler handler = DatasetHandlerFactory.build(authCtx, dataset)) {
            if (handler instanceof HDFSDatasetHandler) {
                ((HDFSDatasetHandler) handler).addExtraConf(conf, true);
            }
        }
    }

    /**
     * Tool run inside the UGI. It holds the runner's monitor from the abort check through
     * submission, so notifyAbort sees either no job, in which case the flag stops this method, or
     * a job that has already been submitted and can be killed.
     */
    public class MyApp extends Configured implements Tool {

        @Override
        public int run(String[] args) throws Exception {
            synchronized (ShakerMRJobRunner.this) {
                if (abortNotified) {
                    logger.error("Activity aborted, do not start MR job");
                    return 1;
                }
                // The job copies getConf(), so every key set below goes into the job's own
                // configuration rather than the runner's.
                job = Job.getInstance(getConf());
                Configuration conf = job.getConfiguration();

                ShakerJobConfigurator.setJobScript(conf, shakerScript);
                ShakerJobConfigurator.setJobResourceMapping(conf, new ShakerJobConfigurator.ResourceMapping(resourceMapping));
                // Plugin states are built on the launching side and stored as JSON for the
                // ShakerJobConfigurator getters to parse. Only the settings state depends on
                // recipeProjectKey.
                PluginsWithJavaState pwjs = HadoopJavaPluginsHelper.buildState();
                PluginsWithJythonState pwjys = HadoopJythonPluginsHelper.buildState();
                PluginsSettingsState pss = HadoopPluginSettingsHelper.buildState(recipeProjectKey);
                ShakerJobConfigurator.setPluginsState(conf, pwjs);
                ShakerJobConfigurator.setPluginStepsState(conf, pwjys);
                ShakerJobConfigurator.setPluginSettingsState(conf, pss);

                UniversalFileOutputFormat.setOutputDatasetConfig(conf, new DatasetConfig(outputDataset.serialize()));
                UniversalFileOutputFormat.setOutputPath(job, outputPath);
                UniversalFileInputFormat.setInputDatasetConfig(conf, new DatasetConfig(inputDataset.serialize()));
                for (Path ip: inputPaths) {
                    UniversalFileInputFormat.addInputPath(job, ip);
                }

                DiagnosticsHandler.setWarningsContextDirectory(conf, outputPath);

                job.setJarByClass(ShakerScriptMapper.class);
                job.setOutputKeyClass(Void.class);
                job.setOutputValueClass(RowWithFactories.class);

                job.setInputFormatClass(UniversalFileInputFormat.class);
                job.setOutputFormatClass(UniversalFileOutputFormat.class);

                job.setMapperClass(ShakerScriptMapper.class);
                // Zero reducers make the job map-only, so ShakerScriptMapper's output of Void keys
                // and RowWithFactories values goes straight to UniversalFileOutputFormat.
                job.setNumReduceTasks(0);

                logger.info("Dumping configuration:\n" + conf.toString());

                // submit() returns once the job is accepted. Waiting happens outside the
                // synchronized block so that notifyAbort can take the monitor and kill the running
                // job.
                job.submit();
                logger.info("Job URL : " + job.getTrackingURL());
            }

            // waitForCompletion(true) blocks and prints progress. A false result, including one
            // from a killed job, becomes an IOException.
            if (!job.waitForCompletion(true)) {
                throw new IOException("Hadoop job failed");
            }

            return 0;
        }
    }

    /**
     * Only the first call records the abort and acts; later calls return at once. A call made
     * while MyApp is submitting blocks until submission ends. The job reference is copied under
     * the monitor and killed outside it, and a kill failure is logged, not rethrown.
     */
    public void notifyAbort() {
        final Job jobCopy;
        synchronized (this) {
            if (abortNotified) {
                return;
            }
            abortNotified = true;
            jobCopy = this.job;
        }
        if (jobCopy != null) {
            try {
                logger.info("Killing MR job");
                jobCopy.killJob();
            } catch (IOException e) {
                logger.error("Unable to kill job");
            }
        } else {
            logger.info("MR job not started, nothing to abort");
        }
    }
}
