/*
 * Adapts YARN-aware Spark job preparation to submission as Livy batches. It creates SparkLivyJob
 * instances and lets the parent class set them up in cluster or client mode, then rewrites local
 * paths as file: URIs. toRequest then copies the prepared job into a LivyRESTBatchRequest. In
 * client mode the remote run environment is written as JSON into a small jar that is added to the
 * job's jars. cleanupConf runs the parent cleanup, then drops any configuration key listed in the
 * Livy blacklist setting.
 */
package com.daltetra.dip.spark.livy;

import com.daltetra.dip.cluster.HadoopSettings;
import com.daltetra.dip.cluster.SparkSettings;
import com.daltetra.dip.code.CodeEnvModel;
import com.daltetra.dip.coremodel.SimpleKeyValue;
import com.daltetra.dip.dataflow.exec.EnvironmentStash;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.remoterun.RemoteRunEnvDef;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.impersonation.UserImpersonationTarget;
import com.daltetra.dip.spark.SparkJobBuilder;
import com.daltetra.dip.spark.SparkJobExecEnv;
import com.daltetra.dip.spark.SparkJobHelper;
import com.daltetra.dip.spark.yarnaware.SparkYarnAwareJobHelper;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dss.shadelib.org.apache.commons.io.IOUtils;
import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.jcraft.jsch.JSchException;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.apache.commons.collections.ListUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class SparkLivyHelper extends SparkYarnAwareJobHelper<SparkLivyJob>{
	public SparkLivyHelper(String projectKey, AuthCtx authCtx, SparkSettings sparkSettings,
            HadoopSettings hadoopSettings, UserImpersonationTarget impersonationTarget) {
        super(projectKey, authCtx, sparkSettings, hadoopSettings, impersonationTarget);
    }

    @Override
    protected SparkLivyJob newSparkJob() {
        return new SparkLivyJob();
    }

    @Override
    public String getSparkVersionFromSettings() {
        // A blank Livy version yields 1.X, which starts with "1." and so takes the 1.X
        // file-distribution branch in toRequest.
        return StringUtils.defaultIfBlank(sparkSettings.livy.sparkVersion, "1.X");
    }

    @Override
    protected List<File> getJarsList(String scalaVersion, String sparkVersion, boolean withJetty, boolean withSparklingWater) {
        // Delegates to the five-argument overload with the last flag fixed to true for every Livy
        // job.
        return getJarsList(scalaVersion, sparkVersion, withJetty, withSparklingWater, true);
    }

    /**
     * Builds the REST payload from a job whose paths the setup methods below have already
     * rewritten. Conf is copied before the file lists are examined, and the 1.X branch then adds
     * its own key to request.conf.
     */
    public LivyRESTBatchRequest toRequest(SparkLivyJob job, boolean isYarnCluster, String sparkVersion) {
        LivyRESTBatchRequest request = new LivyRESTBatchRequest();

        request.copyConfAndSniffValues(job);

        request.jars = job.jars;
        // Global and driver-only files are merged into one list, global ones first: ["a.txt"] and
        // ["s.key"] give ["a.txt", "s.key"].
        request.files = ListUtils.union(job.nonSecretGlobalFiles, job.secretDriverFiles);
        request.pyFiles = job.pyFiles;

        // With spark 1.X in yarn cluster mode, files are passed through spark.yarn.dist.files instead
        if (!request.files.isEmpty()
                && isYarnCluster
                && StringUtils.defaultIfBlank(sparkVersion, "1.").startsWith("1.")) {
            // With sparkVersion 1.6 or blank in yarn cluster mode, files ["a.txt", "s.key"] become
            // the value "a.txt,s.key" and request.files is emptied, so the files are not also sent
            // in the files field. With 2.4, or outside yarn cluster mode, the list stays as it is.
            request.conf.put("spark.yarn.dist.files", Joiner.on(",").join(request.files));
            request.files = Lists.newArrayList();
        }

        request.className = job.className;
        request.file = job.file;
        request.args = job.args;
        request.proxyUser = job.proxyUser;
        request.name = job.name;

        return request;
    }

    @Override
    protected void adjustEnvVars(EnvironmentStash stash) {
        // Only this one variable is dropped from the stash; every other entry the parent placed
        // there is kept.
        stash.env.remove("HADOOP_TOKEN_FILE_LOCATION");
    }

    @Override
    protected void setupProxyUser(SparkLivyJob job, String userName, boolean impersonated) {
        logger.info("Add Spark proxy user : " + userName);

        if (impersonated) {
            job.proxyUser = userName;
        } else {
            job.proxyUser = userName;
        }
    }

    @Override
    public SparkJobContext setupRunUsingCluster(RunMode runMode, SparkJobBuilder jobBuilder, File runDir,
                                                SparkLivyJob job, EnvironmentStash stash,
                                                SparkJobExecEnv jobExecEnv,
                                                CodeEnvModel.UsedCodeEnvRef codeEnvRef) throws InstantiationException, IllegalAccessException, IOException, DKUSecurityException, CodedException, JSchException, InterruptedException {
        SparkJobContext context = super.setupRunUsingCluster(runMode, jobBuilder, runDir, job, stash, jobExecEnv, codeEnvRef);

        // Only SparkR cluster runs get their jars rewritten as file: URIs; other cluster modes
        // keep the paths the parent setup produced.
        if (runMode == RunMode.SPARKR) {
            job.jars = prefixFilesUri(job.jars);
        }
        return context;
    }

    @Override
    public SparkJobContext setupRunUsingClient(RunMode runMode, SparkJobBuilder jobBuilder, File runDir, SparkLivyJob job, EnvironmentStash stash, SparkJobExecEnv jobExecEnv, CodeEnvModel.UsedCodeEnvRef codeEnvRef) throws Exception {
        SparkJobContext context = super.setupRunUsingClient(runMode, jobBuilder, runDir, job, stash, jobExecEnv, codeEnvRef);

        logger.info("Store environment variables in local file for executions via livy");
        RemoteRunEnvDef envResource = context.getRemoteRunEnvDef();
        // cwd is set before serialization, so the JSON written below carries the run directory as
        // an absolute path.
        envResource.cwd = runDir.getAbsolutePath();

        Map<String, byte[]> datas = Maps.newHashMap();
        datas.put("remote-run-env-def.json", JSON.json(envResource).getBytes(StandardCharsets.UTF_8));
        // The jar is added before the prefixing below, so its path also becomes a file: URI.
        job.jars.add(buildDatasJar(runDir, datas).getAbsolutePath());

        // Every path list and the main file are replaced with prefixed copies; blank entries and
        // entries already starting with file: pass through unchanged.
        job.jars = prefixFilesUri(job.jars);
        job.nonSecretGlobalFiles = prefixFilesUri(job.nonSecretGlobalFiles);
        job.secretDriverFiles = prefixFilesUri(job.secretDriverFiles);
        job.file = prefixFileUri(job.file);

        return context;
    }

    /**
     * Returns a new list with each element passed through prefixFileUri in order, leaving the
     * input list unmodified.
     */
    private List<String> prefixFilesUri(List<String> files) {
        List<String> prefixed = Lists.newArrayList();
        for (String file : files) {
            prefixed.add(prefixFileUri(file));
        }
        return prefixed;
    }
    /**
     * For /tmp/run/app.jar this returns file:/tmp/run/app.jar. For file:/tmp/run/app.jar, an empty
     * string or null, it returns the argument itself.
     */
    private String prefixFileUri(String file) {
        if (!StringUtils.isBlank(file) && !file.startsWith("file:")) {
            return "file:" + file;
        }
        return file;
    }

    /**
     * Writes each map entry into runDir/batch-desc.jar as a jar entry named by its key, replacing
     * any file already there, and returns that file. Entry order follows the map's iteration
     * order. The try-with-resources closes the jar stream, which completes the archive before the
     * file is returned.
     */
    public File buildDatasJar(File runDir, Map<String, byte[]> datas) throws IOException {
        final File jarFile = new File(runDir, "batch-desc.jar");
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");

        try (final JarOutputStream target = new JarOutputStream(new FileOutputStream(jarFile), manifest)) {
            for (Map.Entry<String, byte[]> data : datas.entrySet()) {
                add(data.getKey(), data.getValue(), target);
            }
        }
        return jarFile;
    }

    private void add(String name, byte[] data, JarOutputStream target) throws IOException {
        JarEntry entry = new JarEntry(name);
        // Each entry is opened, filled with the bytes and closed before the next one starts. Map
        // keys are unique, so no entry name repeats within one jar.
        target.putNextEntry(entry);

        try (InputStream is = new ByteArrayInputStream(data)) {
            IOUtils.copy(is, target);
        }
        target.closeEntry();
    }

    @Override
    public void cleanupConf(SparkLivyJob job, boolean isYarnCluster) {
        super.cleanupConf(job, isYarnCluster);

        // Remove the spark properties blacklisted in the livy settings
        if (StringUtils.isNotBlank(sparkSettings.livy.blacklistedProperties)) {
            // The setting is a comma-separated list with each name trimmed, so
            // "spark.executor.memory, spark.driver.cores" blacklists both keys.
            Set<String> blacklisted = Sets.newHashSet(Splitter.on(",").trimResults().split(sparkSettings.livy.blacklistedProperties));

            // Matches are collected first and removed in a second loop, so job.conf is not
            // modified while it is being iterated.
            Set<SimpleKeyValue> toRemove = Sets.newHashSet();
            for (SimpleKeyValue kv : job.conf) {
                if (blacklisted.contains(kv.key)) {
                    toRemove.add(kv);
                }
            }

            for (SimpleKeyValue kv : toRemove) {
                job.conf.remove(kv);
            }
        }
    }

    private static Logger logger = Logger.getLogger("dku.spark.livy.helper");

    @Override
    protected Closeable createAdditionalContextElement(SparkLivyJob job, RunMode runMode, File runDir, CodeEnvModel.UsedCodeEnvRef codeEnvRef, EnvironmentStash stash, boolean isCluster) throws IOException {
        // Livy runs add no extra closeable element to the job context.
        return null;
    }
}
