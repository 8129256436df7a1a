/*
 * Runs Hive scripts through the Hive command-line binary as a child process. buildHiveArgs picks
 * the binary and forwards hive.* and mapred.* application params, and buildHiveEnv prepares the
 * environment. runInTempEnv writes the init and main scripts to files, adds metastore and caller
 * settings, then launches the process with stderr fed to a HiveLogParser. A non-zero exit becomes
 * an exception chosen from what the parser saw, and a cleanup hook removes the temporary metastore
 * folder.
 */
package com.daltetra.dip.hive;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.CodedRuntimeException;
import com.daltetra.dip.coremodel.SimpleKeyValue;
import com.daltetra.dip.hadoop.HadoopLoader;
import com.daltetra.dip.util.AutoDelete;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.InheritableNDC;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.Params;
import com.daltetra.hproxy.utils.HiveEMRUtils;
import com.google.common.collect.Maps;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.NDC;

public class HiveExecutor {

    public static final String HIVE_CONF_PARAM = "hadoop.hive.hiveConfigFolder";
    public static final String HIVE_BIN_PARAM = "hadoop.hive.hiveBinary";

    /**
     * Helper to build Hive command-line arguments
     */
    protected static void buildHiveArgs(List<String> cmd, Params appParams) {
        if (appParams.hasParam(HIVE_BIN_PARAM)) {
            // Raw binary to launch
            cmd.add(appParams.getNonEmptyMandParam(HIVE_BIN_PARAM));
        } else {
            // Assume 'hive' is in path
            cmd.add("hive");
        }

        if (appParams.hasParam(HIVE_CONF_PARAM)) {
            cmd.add("--config");
            cmd.add(appParams.getNonEmptyMandParam(HIVE_CONF_PARAM));
        }

        {
            // Example: an application param hive.exec.parallel with value true becomes the pair
            // --hiveconf hive.exec.parallel=true.
            for (String s : appParams.getAll().keySet()) {
                // Just pass all Hive and map-reduce params from dss to hive
                if (!(s.startsWith("mapred.") || s.startsWith("hive."))) {
                    continue;
                }
                cmd.add("--hiveconf");
                cmd.add(s + "=" + appParams.getParam(s));
            }
        }
    }

    protected static Map<String, String> buildHiveEnv(Map<String, String> extraEnv) {
        // extraEnv is added after the process environment, so on a shared name the extraEnv value
        // wins.
        Map<String, String> ret = Maps.newHashMap(DKUtils.getEnvironment());
        ret.putAll(extraEnv);

        // The ticket cache variable is added after extraEnv, so it is the last value written for
        // its name.
        if (HadoopLoader.isKerberosLoginEnabled()) {
            HadoopLoader.addTicketCacheEnvVar(ret);
        }

        return ret;
    }

    private static Logger logger = Logger.getLogger("dku.flow.hive");

    public static DKUtils.ExecKiller runInTempEnv(String initScriptData, String scriptData, File tmpFolder, String tmpFileName,
            final HiveProgressListener listener, List<SimpleKeyValue> hiveConf, boolean useGlobalMetastore, Map<String, String> extraEnv)
                    throws Exception {

        Params appParams = ApplicationConfigurator.getParams();

        ArrayList<String> cmd = new ArrayList<String>();

        // Both scripts go under tmpFolder as <tmpFileName>.init.sql and .exec.sql, so two runs
        // sharing the folder and file name overwrite each other's scripts.
        File tmpInit = DKUFileUtils.getWithin(tmpFolder, tmpFileName + ".init.sql");
        FileUtils.write(tmpInit, initScriptData);

        File tmpData = DKUFileUtils.getWithin(tmpFolder, tmpFileName + ".exec.sql");
        FileUtils.write(tmpData, scriptData);

        // This metastore folder is created on every call, even with the global metastore, and is
        // removed by the cleanup hook registered below.
        final AutoDelete derbyTempFolder = new AutoDelete(Files.createTempDirectory(tmpFolder.toPath(), "metastore").toFile());
        File metastoreFolder = DKUFileUtils.getWithin(derbyTempFolder, "db_" + tmpFileName);

        logger.info("Dumping init script in " + tmpInit);
        logger.info("Dumping Hive script in " + tmpData);

        buildHiveArgs(cmd, appParams);

        // With the global metastore, statistics are gathered as usual. Otherwise Hive gets a
        // private embedded Derby metastore in metastoreFolder, which create=true creates on first
        // connect, with schema checks, locking and transactions turned off.
        if(useGlobalMetastore) {
            cmd.add("--hiveconf");
            cmd.add("hive.stats.autogather=true");
        } else {
            cmd.add("--hiveconf");
            cmd.add("hive.stats.autogather=false");

            // standalone metastore settings
            cmd.add("--hiveconf");
            // An empty metastore URI list keeps the CLI on a local metastore instead of a remote
            // metastore service.
            cmd.add("hive.metastore.uris=");

            // The property name differs across Hive versions, so set every known variant
            for (String c : HiveEMRUtils.metastoreClientFactoryClassVariants()) {
                cmd.add("--hiveconf");
                cmd.add(c + "=org.apache.hadoop.hive.ql.metadata.SessionHiveMetaStoreClientFactory");
            }

            // derby embedded mode
            cmd.add("--hiveconf");
            cmd.add("javax.jdo.option.ConnectionDriverName=org.apache.derby.jdbc.EmbeddedDriver");

            cmd.add("--hiveconf");
            cmd.add("javax.jdo.option.ConnectionURL=jdbc:derby:" + metastoreFolder.getCanonicalPath() + ";create=true");

            cmd.add("--hiveconf");
            cmd.add("javax.jdo.option.ConnectionUserName=");

            cmd.add("--hiveconf");
            cmd.add("javax.jdo.option.ConnectionPassword=");

            // more standalone metastore settings for it not to check schemas and stuff
            cmd.add("--hiveconf");
            cmd.add("datanucleus.autoCreateSchema=true");

            cmd.add("--hiveconf");
            cmd.add("datanucleus.fixedDataStore=false");

            cmd.add("--hiveconf");
            cmd.add("datanucleus.schema.autoCreateAll=true");

            cmd.add("--hiveconf");
            cmd.add("hive.metastore.schema.verification=false");

            cmd.add("--hiveconf");
            cmd.add("hive.support.concurrency=false");

            cmd.add("--hiveconf");
            cmd.add("hive.txn.manager=org.apache.hadoop.hive.ql.lockmgr.DummyTxnManager");

            // End of standalone metastore settings

            // Disable the metastore pre-event listeners
            cmd.add("--hiveconf");
            cmd.add("hive.metastore.pre.event.listeners=");
        }

        // Hadoop settings that have to be accounted for both in global and local metastore mode
        cmd.add("--hiveconf");
        cmd.add("fs.hdfs.impl.disable.cache=false");

        // Null values are passed as empty strings
        for (SimpleKeyValue extra : hiveConf) {
            cmd.add("--hiveconf");
            String valueStr = extra.value != null? extra.value : "";
            cmd.add(extra.key + "=" + valueStr);
        }
        // The init script given with -i runs before the main script given with -f.
        cmd.add("-i");
        cmd.add(tmpInit.getAbsolutePath());
        cmd.add("-f");
        cmd.add(tmpData.getAbsolutePath());

        logger.info("Executing Hive command: " + StringUtils.join(cmd, " "));
        logger.info("with extra env: " + JSON.json(extraEnv));
        logger.info("with extra conf: " + JSON.json(hiveConf));
        InheritableNDC.pushAll(NDC.cloneStack());

        final HiveLogParser hiveLogParser = new HiveLogParser(listener);
        // Stdout and stderr are both logged at INFO. Only stderr also feeds hiveLogParser, which
        // is built with the listener and keeps the errors the completion handler reads.
        DKUtils.ExecBuilder execBuilder =  new DKUtils.ExecBuilder()
                .withArgs(cmd)
                .withEnv(buildHiveEnv(extraEnv))
                .withCwd(tmpFolder)
                .withOutputConsumer(new DKUtils.LoggingLineSubscription(Level.INFO))
                .withErrorConsumer(new DKUtils.LoggingLineSubscription(Level.INFO))
                .withErrorConsumer(hiveLogParser)
                .withCompletionHandler(new DKUtils.ExecCompletionHandler() {
                    public void init(DKUtils.ExecBuilder builder) {
                    }

                    public void handle(int rv) throws IOException {
                        // On a non-zero exit a DECIMAL conversion error comes first, then the last
                        // explainable coded error, then a generic IOException carrying the return
                        // code; exit code 0 raises nothing.
                        if (rv != 0) {
                                String decimalError = hiveLogParser.getLastDecimalError();
                                if (StringUtils.isNotBlank(decimalError)) {
                                    throw new IOException("Failed to execute Hive script because of DECIMAL(,) type conversions, consider using Hive CLI (global) or Hiveserver2 modes");
                                }
                                HiveCodes lastExplainableError = hiveLogParser.getLastExplainableError();
                                if(lastExplainableError != null) {
                                    throw new CodedRuntimeException(lastExplainableError, "Failed to execute Hive script");
                                }
                                throw new IOException("Failed to execute Hive script, please check job logs (return code " + rv + ")");
                            }
                    }
                }).withCleanuper(new DKUtils.ExecCleanuper() {
                    public void cleanup() {
                        // Closing the AutoDelete removes the temporary metastore folder created
                        // for this run.
                        derbyTempFolder.close();
                    }
                });
        // The killer is made before exec and returned, so the caller can stop the Hive process.
        DKUtils.ExecKiller killer = execBuilder.makeNiceThenEvilKiller();
        execBuilder.exec();
        return killer;
    }

    // Cannot be instantiated
    private HiveExecutor() {}

}
