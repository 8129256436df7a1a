/*
 * Runs Hive recipe scripts, either one statement at a time over a HiveServer2 JDBC connection or
 * as a Hive CLI process, and lets another thread abort the run. The fields abortNotified,
 * hiveProcess, currentStatement and currentLogSniffer are shared between the running thread and
 * the aborting thread, and every write to them here happens under the instance monitor.
 * startAndWaitHive picks the path from the execution engine. On the HiveServer2 path each
 * statement goes through executeCancellableStatement, which registers it so notifyBeforeAborting
 * can cancel it. notifyBeforeAborting then waits a bounded time for runTerminated to become true.
 */
package com.daltetra.dip.recipes.code.hive;

import com.daltetra.dip.activity.ConnectionTasksService.HiveRun;
import com.daltetra.dip.cluster.ClusterSelector;
import com.daltetra.dip.cluster.ClusterSettings;
import com.daltetra.dip.cluster.HadoopSettings;
import com.daltetra.dip.cluster.HiveSettings;
import com.daltetra.dip.connections.HiveConnection;
import com.daltetra.dip.connections.SQLConnectionProvider.SQLConnectionData;
import com.daltetra.dip.connections.SQLConnectionProvider.SQLConnectionWrapper;
import com.daltetra.dip.coremodel.SimpleKeyValue;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.RecipeRunnableSubgraph;
import com.daltetra.dip.dataflow.exec.AbortableRecipeRunner;
import com.daltetra.dip.dataflow.exec.ActivityAbortedException;
import com.daltetra.dip.dataflow.jobrunner.JobContext;
import com.daltetra.dip.dataflow.utils.FlowJobUtils;
import com.daltetra.dip.hive.HiveConfigurator;
import com.daltetra.dip.hive.HiveExecutor;
import com.daltetra.dip.hive.HiveProgressListener;
import com.daltetra.dip.hive.HiveScriptPreprocessor;
import com.daltetra.dip.hive.HiveServer2ConnectionPoolService;
import com.daltetra.dip.hive.Hiveserver2LogSniffer;
import com.daltetra.dip.recipes.code.hive.HiveRecipeMeta.HiveExecutionEngine;
import com.daltetra.dip.resourceusage.ComputeResourceUsage;
import com.daltetra.dip.resourceusage.SQLComputeResourceUsage;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.impersonation.HadoopDelegationTokensGenerator;
import com.daltetra.dip.security.impersonation.ImpersonationResolverService;
import com.daltetra.dip.security.impersonation.MapRTicketGenerator;
import com.daltetra.dip.security.impersonation.UserImpersonationTarget;
import com.daltetra.dip.sql.HiveSQLDialect;
import com.daltetra.dip.sql.queries.Splitter;
import com.daltetra.dip.util.AutoDelete;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DKUtils.ExecKiller;
import com.daltetra.dip.utils.DKUtils.LoggingLineSubscription;
import com.daltetra.dip.utils.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.File;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.log4j.Level;
import org.springframework.beans.factory.annotation.Autowired;

public abstract class AbstractHiveRecipeRunner implements AbortableRecipeRunner {
    @Autowired protected HiveServer2ConnectionPoolService hiveServer2ConnectionPoolService;
    @Autowired private ImpersonationResolverService impersonationService;

    /**
     * Set once by notifyBeforeAborting and never reset here. Once it is true, both
     * executeCancellableStatement and the CLI launch refuse to start new work.
     */
    protected boolean abortNotified;
    /**
     * Handle on the Hive CLI process. It is assigned under the lock at launch so that an abort can
     * kill it.
     */
    protected ExecKiller hiveProcess;
    /**
     * At most one statement is registered at a time; executeCancellableStatement throws if another
     * is still set.
     */
    protected Statement currentStatement;
    protected Hiveserver2LogSniffer currentLogSniffer;

    /**
     * Ends the wait loop in notifyBeforeAborting; that loop reads it only while holding the
     * monitor.
     */
    protected boolean runTerminated = false;

    @Override
    public void notifyBeforeAborting() {
        ExecKiller hiveProcessCopy;
        Statement statementToCancel;
        Hiveserver2LogSniffer snifferToCancel;
        synchronized(this) {
            if (abortNotified) {
                return;
            }
            abortNotified = true;
            hiveProcessCopy = hiveProcess;
            statementToCancel = currentStatement;
            snifferToCancel = currentLogSniffer;
        }
        // Alright, we can't synchronize accesses, but it means that nobody is using "currentStatement" and "currentLogSniffer": since
        // "abortNotified" has been set to true concurrent accesses are not possible anymore!
        if (hiveProcessCopy != null) {
            hiveProcessCopy.kill();
        }

        if (snifferToCancel != null) {
            try {
                // The log sniffer is stopped before the statement is cancelled. An interrupt
                // during the stop is logged and the thread's interrupt flag is set again.
                snifferToCancel.stop();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                logger.error("Unable to stop log sniffing", e);
            }
        }

        if (statementToCancel != null) {
            try {
                logger.info("Cancelling SQL statement...");
                // A failure to cancel is only logged, so the wait for termination below still
                // runs.
                statementToCancel.cancel();
                logger.info("SQL statement cancelled!");
            } catch (SQLException e) {
                logger.error("Unable to cancel SQL statement", e);
            }
        }

        synchronized(this) {
            // wait(5_000) releases the monitor while it sleeps, and the elapsed time is checked on
            // each wake-up. Without a notify, the checks fall at about 0, 5, 10 and 15 seconds,
            // which all wait because 15000 > 15000 is false. The method gives up at about 20
            // seconds.
            long start = System.currentTimeMillis();
            while (!runTerminated) {
                long end = System.currentTimeMillis();
                if (end - start > 15_000) {
                    logger.error("The recipe cannot be properly stopped. It'll be killed abruptly with the JEK.");
                    return;
                } else {
                    logger.info("Waiting for the recipe to terminate...");
                    try {
                        this.wait(5_000);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                }
            }
            logger.info("Recipe terminated!");
        }
    }

    /**
     * Registers the statement and a log sniffer for it, runs the SQL while the sniffer relays
     * server log lines at INFO and resource usage is reported, then unregisters both. An abort
     * requested before the run throws ActivityAbortedException, so an abort between statements
     * stops the next one. An abort requested during the run throws RuntimeException even if
     * execute returned normally.
     */
    public void executeCancellableStatement(SQLConnectionWrapper conn, Statement statement, String sql) throws Exception {
        logger.info("Executing statement: ");
        logger.info(sql);

        // The sniffer is built before taking the lock, so the lock is held only to check the abort
        // flag and publish the two fields.
        Hiveserver2LogSniffer logSniffer = new Hiveserver2LogSniffer(statement);
        synchronized(this) {
            if (abortNotified) {
                throw new ActivityAbortedException();
            }

            if (this.currentStatement != null) {
                throw new RuntimeException("This is a bug: concurrent statement are not possible !");
            }

            this.currentStatement = statement;
            this.currentLogSniffer = logSniffer;
        }

        // Usage reporting starts before the statement runs and is completed in the finally block,
        // so it is closed on failure too.
        ComputeResourceUsage cru = SQLComputeResourceUsage.forSQLQuery(conn, sql).reportStartNoFail();
        try {
            logSniffer.startRedirecting(new LoggingLineSubscription(Level.INFO));
            statement.execute(sql);
            logger.info("Statement done");
        } finally {
            // The fields are cleared in finally, even when execute throws, so a later statement
            // can register without hitting the concurrency check.
            logSniffer.stop();
            cru.reportCompleteNoFail();
            synchronized(this) {
                this.currentLogSniffer = null;
                this.currentStatement = null;
            }
        }

        // This check catches an abort that arrived while the statement was running.
        synchronized(this) {
            if (abortNotified) {
                throw new RuntimeException("Activity aborted !");
            }
        }

    }

    /**
     * Records start and end times on a HiveRun entry in the activity; doneOn is set in finally, so
     * failures are timed too. For HIVESERVER2, the init query and the main query are each split
     * with the Hive dialect's splitter and run in order, each on a fresh Statement, and the first
     * failure stops the rest. Otherwise the script runs through the Hive CLI in a temporary
     * folder, with impersonation credentials prepared first when impersonation is enabled.
     */
    protected void startAndWaitHive(JobActivity activity, JobContext jta, HiveScriptPreprocessor preprocessor, HiveProgressListener hpl,
            String tempId, List<SimpleKeyValue> extraConf, HiveExecutionEngine metastoreHandling, AuthCtx authCtx, String projectKey) throws Exception {
        logger.infoV("Running Hive in mode=%s with extraConf=%s", metastoreHandling, JSON.json(extraConf));
        HiveRun rrh = activity.runningThings.addHive();
        rrh.startedOn = System.currentTimeMillis();
        try {
            synchronized(this) {
                if (abortNotified) {
                    throw new ActivityAbortedException();
                }
            }

            if (metastoreHandling == HiveExecutionEngine.HIVESERVER2) {
                // The connection is configured for the "default" database, with extraConf applied.
                HiveConnection connection = HiveConfigurator.configureConnectionForDatabase(authCtx, "default", extraConf, hiveServer2ConnectionPoolService);
                SQLConnectionData connData = connection.getConnectionData_NT(authCtx, projectKey);
                try (SQLConnectionWrapper conn = connData.buildConnection(preprocessor.getAuthCtx(), projectKey, null, true)) {
                    HiveSQLDialect dialect = new HiveSQLDialect();
                    // The dialect's exclusion finders mark portions of the text where a semicolon
                    // does not end a statement.
                    Splitter splitter = new Splitter(dialect.getSemicolonExclusionPortionFinders());
                    // Matches a whole statement that starts, after optional whitespace, with "add"
                    // and "jar" separated by whitespace, in any case. For example, "  ADD JAR
                    // /x.jar" matches, but "add jars x" does not, because "jar" must be followed
                    // by whitespace.
                    Pattern addJarPattern = Pattern.compile("^\\s*add\\s+jar\\s+.*$", Pattern.CASE_INSENSITIVE);
                    if (preprocessor.getInitQuery() != null) {
                        String[] initQueries = splitter.split(preprocessor.getInitQuery());
                        for (String query: initQueries) {
                            try (Statement stmt = conn.createStatement()) {
                                // ADD JAR statements are skipped only in the init queries; the
                                // main queries all run.
                                if (addJarPattern.matcher(query).matches()) {
                                    logger.info("Detected an ADD JAR ... query. Ignoring : " + query);
                                } else {
                                    executeCancellableStatement(conn, stmt, query);
                                }
                            }
                        }
                    }

                    String[] queries = splitter.split(preprocessor.getQuery());
                    for (String query: queries) {
                        try (Statement stmt = conn.createStatement()) {
                            executeCancellableStatement(conn, stmt, query);
                        }
                    }
                }
            } else {
                AutoDelete tmpFolder = FlowJobUtils.getTmpFolder("hive-recipe-base", "hive");
                Map<String, String> extraEnv = Maps.newHashMap();

                // Impersonation requires Hadoop delegation tokens to be enabled. The credential
                // file is written into the temp folder as tempId + ".creds".
                if (impersonationService.isEnabled()) {
                    if (HadoopDelegationTokensGenerator.isDisabled()) {
                        throw new UnsupportedOperationException("Hive CLI not available when Hadoop delegation tokens are disabled");
                    }
                    UserImpersonationTarget impersonated = impersonationService.getTargetUser(projectKey, authCtx);
                    File hadoopDelegationTokensFile = new File(tmpFolder, tempId + ".creds");
                    // The cluster is selected from the project key of the subgraph's recipe, not
                    // from the projectKey argument. The subgraph must be a RecipeRunnableSubgraph,
                    // or the cast throws ClassCastException.
                    ClusterSettings clusterSettings = new ClusterSelector().selectForProject(authCtx, ((RecipeRunnableSubgraph)activity.getSubgraph()).getRecipe().getProjectKey());
                    if (MapRTicketGenerator.isMapR()) {
                        MapRTicketGenerator.generateTicketForUser(impersonated.hadoopUser, hadoopDelegationTokensFile.getAbsolutePath());
                        // MAPRTODO: Is this actually necessary ? Shouldn't Hive call getIdentifier on the HadoopFileSystem instance ?
                        extraEnv.put("MAPR_TICKETFILE_LOCATION", hadoopDelegationTokensFile.getAbsolutePath());
                    } else {
                        HadoopSettings hadoopSettings = clusterSettings.getHadoopSettings();
                        HiveSettings hiveSettings = clusterSettings.getHiveSettings();

                        // Token generation sees the cluster's Hadoop extra conf followed by the
                        // Hive generic overrides.
                        List<SimpleKeyValue> extraConfForTokens = Lists.newArrayList();
                        extraConfForTokens.addAll(hadoopSettings.extraConf.getAsSimpleKeyValueList());
                        extraConfForTokens.addAll(hiveSettings.executionConfigsGenericOverrides.getAsSimpleKeyValueList());
                        HadoopDelegationTokensGenerator.generateSparkTokenFile(impersonated.hadoopUser, "file://" + hadoopDelegationTokensFile.getAbsolutePath(), extraConfForTokens);
                        extraEnv.put("HADOOP_TOKEN_FILE_LOCATION", hadoopDelegationTokensFile.getAbsolutePath());
                    }
                    // This appends to the caller's extraConf list, so the list must be modifiable,
                    // and the caller sees the added entry afterwards.
                    extraConf.add(new SimpleKeyValue("tez.credentials.path", hadoopDelegationTokensFile.getAbsolutePath()));
                }

                // The launch happens inside the same lock as the abort check. An abort therefore
                // either finds hiveProcess already set and kills it, or happens before the launch
                // and prevents it. HIVECLI_GLOBAL is passed as a boolean flag.
                synchronized(this) {
                    if (abortNotified) {
                        throw new ActivityAbortedException();
                    }
                    this.hiveProcess = HiveExecutor.runInTempEnv(preprocessor.getInitQuery(), preprocessor.getQuery(), tmpFolder, tempId, hpl, extraConf,
                            metastoreHandling == HiveExecutionEngine.HIVECLI_GLOBAL, extraEnv);
                }
            }
        } finally {
            rrh.doneOn = System.currentTimeMillis();
        }
    }

    /**
     * Turns progress reports into a status message; job changes are ignored and a null activity
     * makes it a no-op.
     */
    protected HiveProgressListener makeListener(final JobActivity activity) {
        return new HiveProgressListener() {
            @Override
            public void progressChanged(double global) {
                if (activity != null) {
                    // The fraction is truncated to a whole percent. For example, 0.437 gives (int)
                    // 43.7 = 43, shown as "Hive (43%)".
                    activity.setStatusMessage("Hive (" + ((int)(global * 100)) + "%)");
                }
            }
            @Override
            public void jobChanged(int job, int nbJobs) {
            }
        };
    }

    private static DKULogger logger = DKULogger.getLogger("dku.recipes.internal.hive");

}
