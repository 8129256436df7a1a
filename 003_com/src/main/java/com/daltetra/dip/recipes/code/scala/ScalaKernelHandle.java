/*
 * Launches and manages a Scala kernel process through spark-submit. The parent handle locates the
 * kernel port between the two marker lines the kernel prints. getProcessBuilder builds the
 * spark-submit command and the environment. Along the way it creates a run folder, sometimes a
 * Spark local folder, and an expiring API ticket, and keeps them in fields.
 * getProcessResourcesToClose hands back whichever of these were created so they can be closed with
 * the process. getRunDir exposes the run folder, and tryThrowingError reads a serialized error
 * from error.json inside it.
 */
package com.daltetra.dip.recipes.code.scala;

import com.daltetra.common.server.APIError;
import com.daltetra.common.server.SerializedError;
import com.daltetra.dip.DSSTempUtils;
import com.daltetra.dip.cluster.ClusterDependentKernelHandle;
import com.daltetra.dip.cluster.ClusterSettings;
import com.daltetra.dip.cluster.HadoopSettings;
import com.daltetra.dip.cluster.SparkSettings;
import com.daltetra.dip.coremodel.SimpleKeyValue;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.tickets.APITicketService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.spark.SparkJobHelper;
import com.daltetra.dip.spark.SparkOverrideConfig;
import com.daltetra.dip.spark.submit.SparkSubmitHelper;
import com.daltetra.dip.util.AutoDelete;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.LoggableCommand;
import com.google.common.collect.Lists;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;

public class ScalaKernelHandle extends ClusterDependentKernelHandle {

    /**
     * 1000 * 30 ms is 30 seconds. ScalaService also uses this as the longest wait for its kernel
     * start lock.
     */
    public static final long START_TIMEOUT = 1000 * 30;

    /** The lines that the kernel prints before and after its port, for the handle to find it */
    public static final String LINE_PRECEDING_PORT = "Scala kernel port >>>>";
    public static final String LINE_FOLLOWING_PORT = "Scala kernel port <<<<";

    public ScalaKernelHandle(String sparkConfId, String sekId) {
        super("scala", sparkConfId, sekId, LINE_PRECEDING_PORT, LINE_FOLLOWING_PORT);
    }

    /**
     * Stays null until getProcessBuilder runs. It is both the run directory and the folder checked
     * for error.json.
     */
    private AutoDelete tmpDir;

    /**
     * Only created when the SEK config is "default".
     */
    private AutoDelete localDir;

    /**
     * Created on each getProcessBuilder call and closed with the other process resources.
     */
    private APITicketService.ExpirableTicket ticket;

    /**
     * Make conf for SEK, based on SparkSettings
     */
    public static List<SimpleKeyValue> makeConf(SparkSettings sparkSettings) throws IOException, DKUSecurityException {
        SparkOverrideConfig sparkConf = new SparkOverrideConfig();
        // With the "default" config Spark runs locally with one thread ("local[1]").
        // spark.local.dir is added later in getProcessBuilder, because it needs a temp folder.
        if("default".equals(sparkSettings.configForSEK)) {
            logger.info("Default spark conf, setting spark.master and spark.local.dir");
            sparkConf.conf.add(new SimpleKeyValue("spark.master", "local[1]"));
        } else {
            // Any other value is treated as the name of a configuration to inherit.
            sparkConf.inheritConf = sparkSettings.configForSEK;
        }
        // The conf is composed with an empty auth context and a placeholder project key, since no
        // particular project is involved.
        return SparkJobHelper.composeConf(
                DSSAuthCtx.newNone(),
                "__DKU_ANY_PROJECT__",
                sparkSettings,
                sparkConf,
                new HashMap<String,String>() // spark job execution settings, none is used
        );
    }

    @Override
    protected ProcessBuilder getProcessBuilder(ClusterSettings clusterSettings) throws Exception {
        SparkSettings sparkSettings = clusterSettings.getSparkSettings();
        HadoopSettings hadoopSetting = clusterSettings.getHadoopSettings();
        List<SimpleKeyValue> conf = makeConf(sparkSettings);
        // This repeats makeConf's check, so the local folder exists only when local mode was
        // chosen.
        if("default".equals(sparkSettings.configForSEK)) {
            localDir = DSSTempUtils.getTempFolder("scala-kernel", "local");
            conf.add(new SimpleKeyValue("spark.local.dir", localDir.getCanonicalPath()));
        }
        SparkSubmitHelper sparkSubmitHelper = SparkSubmitHelper.build("__dku__", DSSAuthCtx.newNone(), sparkSettings, hadoopSetting, null, null);
        LoggableCommand cmd = sparkSubmitHelper.toCommand(
                sparkSubmitHelper.makeClassJob("scala-kernel", true, conf, "com.daltetra.dip.sek.ScalaKernelMain")
        );
        logger.info("Execute spark-submit:\n" + cmd.getLogString());
        // Created after the command is built, and returned by getRunDir.
        tmpDir = DSSTempUtils.getTempFolder("scala-kernel","run");

        ProcessBuilder pb = new ProcessBuilder(cmd.getCommands());
        // User-defined variables go in first. The fixed keys set afterwards overwrite any
        // same-named user variable.
        for(SimpleKeyValue envVar: sparkSettings.environmentVariables) {
            pb.environment().put(envVar.key, envVar.value);
        }
        pb.environment().put("AWS_JAVA_V1_DISABLE_DEPRECATION_ANNOUNCEMENT", "true");
        pb.environment().put("DKU_SEK_ID", getKernelId());
        APITicketService ticketService = SpringUtils.getBean(APITicketService.class);
        // The secret reaches the kernel only through the DKU_API_TICKET environment variable.
        ticket = ticketService.createExpiringTicket(
                DSSAuthCtx.newNone(), "Spark validation", null);
        pb.environment().put("DKU_API_TICKET", ticket.getSecret());

        return pb;
    }

    @Override
    protected List<AutoCloseable> getProcessResourcesToClose() {
        // Null fields are skipped, so a failure partway through getProcessBuilder only closes what
        // was actually created.
        List<AutoCloseable> ret = Lists.newArrayList();
        if (tmpDir != null) {
            ret.add(tmpDir);
        }
        if (localDir != null) {
            ret.add(localDir);
        }
        if (ticket != null) {
            ret.add(ticket);
        }
        return ret;
    }

    @Override
    protected File getRunDir() {
        return tmpDir;
    }

    @Override
    protected void ping() throws Exception {
        getAPIClient().postFormToStringV("/scala/ping");
    }

    @Override
    protected void tryThrowingError() throws Exception {
        {
            // error.json is looked up in the run folder.
            File errorFile = new File(this.tmpDir, "error.json");

            // A missing or empty file is ignored.
            if (errorFile.exists() && errorFile.length() > 0) {
                SerializedError err = null;
                try {
                    err = JSON.parseFile(new File(this.tmpDir, "error.json"), SerializedError.class);
                } catch (Exception e) {
                    // the file must not be there yet or the error is not serilized yet
                }
                if (err != null) {
                    throw new APIError.SerializedErrorException(err);
                }
            }
        }
        // When no serialized error is found, the method only logs and returns normally.
        logger.error("Could not retrieve Spark training error details");
    }
}
