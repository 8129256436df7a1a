/*
 * Probes a Livy endpoint in the background. test resolves the cluster's Hadoop settings and hands
 * a TestThread to the future service. The thread's compute opens a pyspark session, reads the
 * Spark version, master and deploy mode, and checks whether the cluster can open a TCP connection
 * back to the backend host. Failures inside the REST client block are caught and stored in the
 * returned LivyProbing, while errors raised before it (connection setup, impersonation) escape
 * compute. A line subscriber watches session output for HDFS permission errors to give a more
 * specific message.
 */
package com.daltetra.dip.spark.livy;

import com.daltetra.common.server.SerializedError;
import com.daltetra.dip.cluster.ClusterSelector;
import com.daltetra.dip.cluster.HadoopSettings;
import com.daltetra.dip.cluster.SparkSettings;
import com.daltetra.dip.connections.SparkConnection;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.futures.FuturePayload;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.futures.SimpleFutureThread;
import com.daltetra.dip.remoterun.RemoteRunNetworkingUtils;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.impersonation.IImpersonationResolverService;
import com.daltetra.dip.spark.SparkConfigurator;
import com.daltetra.dip.spark.SparkJobHelper;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.JSON;
import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class LivyTestService {

    @Autowired
    private FutureService futureService;

    @Autowired
    private IImpersonationResolverService impersonationResolverService;

    /**
     * Result of one probe; the catch in compute sets at most one of the two error fields, picking
     * it by whether connectionOk had been reached.
     */
    public static class LivyProbing {
        public boolean connectionOk;
        public boolean sessionOk;
        public String sparkVersion;
        public String sparkMaster;
        public String deployMode;
        public boolean hasBackendConnectivity;
        public SerializedError connectionError;
        public SerializedError sessionError;
    }

    /**
     * Runs the probe asynchronously, so the caller gets a FutureResponse tracking the TestThread
     * rather than the result itself.
     */
    public FutureResponse<LivyProbing> test(AuthCtx authCtx, String clusterId, SparkSettings.LivySettings livySettings) throws Exception {
        HadoopSettings hadoopSettings = new ClusterSelector().selectForCluster(authCtx, clusterId, "__builtin__").getHadoopSettings();

        TestThread ft = new TestThread(authCtx, hadoopSettings, livySettings);
        return futureService.runFuture(ft, 0L, new TypeToken<FutureResponse<LivyProbing>>(){});
    }

    private class TestThread extends SimpleFutureThread<LivyProbing> {

        private final FuturePayload futurePayload;
        private final SparkSettings.LivySettings livySettings;
        private final HadoopSettings hadoopSettings;

        public TestThread(AuthCtx authCtx, HadoopSettings hadoopSettings, SparkSettings.LivySettings livySettings) {
            super(authCtx);
            this.hadoopSettings = hadoopSettings;
            this.livySettings = livySettings;
            this.futurePayload = FuturePayload.newSimple("test_livy", "Test Livy settings");
        }

        @Override
        protected LivyProbing compute() throws Exception {
            // A fresh SparkSettings carrying only the Livy settings under test, so every other
            // Spark setting stays at its default for the probe.
            SparkSettings sparkSettings = new SparkSettings();
            sparkSettings.livy = livySettings;

            SparkConnection sparkConnection = SparkConfigurator.configureConnectionForDatabase(hadoopSettings, sparkSettings, "default", new ArrayList<>(), null);
            String hadoopUser;
            // The proxy user is resolved for the thread owner when impersonation is on, otherwise
            // it is the backend's own login short name. A denial surfaces as SQLException and
            // leaves compute, since it happens outside the catching try.
            if (impersonationResolverService.isEnabled()) {
                try {
                    hadoopUser = impersonationResolverService.getTargetUser("__DKU_ANY_PROJECT__", owner).hadoopUser;
                } catch (DKUSecurityException e) {
                    throw new SQLException("Impersonation denied", e);
                }
            } else {
                hadoopUser = SparkJobHelper.safeGetLoginShortUserName();
            }
            SparkConnection.LivyConnectionParams livyConnectionParams = sparkConnection.computeLivyConnectionParams(owner, hadoopUser);

            String displayedUrl = livyConnectionParams.displayedUrl;

            logger.info("Connecting to SparkLivy: " + displayedUrl);

            LivyRESTSessionRequest request = new LivyRESTSessionRequest();
            request.name = "Test settings";
            request.proxyUser = livyConnectionParams.hadoopUser;
            request.kind = "pyspark";

            LivyProbing ret = new LivyProbing();

            // Resources close in reverse order, session before client. Any exception from either
            // block, including the rethrown IOException below, lands in the outer catch.
            try (LivyRESTClient livyRESTClient = new LivyRESTClient(sparkConnection, livyConnectionParams)) {
                SniffHadoopUserError sniffHadoopUserError = new SniffHadoopUserError();
                try (LivyRESTSession session = new LivyRESTSession(livyRESTClient, JSON.toJsonObject(request))){
                    // Constructing the session succeeding is taken as proof the Livy REST endpoint
                    // is reachable, so connectionOk is set before waiting for the session to
                    // become usable.
                    ret.connectionOk = true;
                    // The sniffer receives session log lines while waiting and keeps any HDFS
                    // AccessControlException line for the IOException handler below.
                    session.waitForSessionReady(sniffHadoopUserError);
                    ret.sessionOk = true;

                    // Snippets run one after another in the same session, each returning the
                    // statement's text/plain output.
                    ret.sparkVersion = runSnippet(livyRESTClient, session, "print(sc.version)");
                    ret.sparkMaster = runSnippet(livyRESTClient, session, "print({c[0]:c[1] for c in sc._conf.getAll()}.get('spark.master', ''))");
                    ret.deployMode = runSnippet(livyRESTClient, session, "print({c[0]:c[1] for c in sc._conf.getAll()}.get('spark.submit.deployMode', ''))");

                    List<String> connectivityProbing = Lists.newArrayList();
                    connectivityProbing.add("import socket");
                    connectivityProbing.add("s = socket.socket(socket.AF_INET, socket.SOCK_STREAM)");
                    connectivityProbing.add("s.setsockopt(socket.IPPROTO_TCP, socket.TCP_NODELAY, 1)");
                    connectivityProbing.add("try:");
                    // Backend host and the DKU_BACKEND_PORT environment variable are inlined into
                    // the Python source, so the probe tests reachability from where the session
                    // runs, not from this process.
                    connectivityProbing.add("    s.connect(('" + RemoteRunNetworkingUtils.getBackendHost() + "'," + System.getenv("DKU_BACKEND_PORT") + "))");
                    connectivityProbing.add("    print('true')");
                    connectivityProbing.add("except:");
                    connectivityProbing.add("    print('false')");
                    connectivityProbing.add("try:");
                    connectivityProbing.add("    s.close()");
                    connectivityProbing.add("except:");
                    connectivityProbing.add("    pass");
                    String connectivity = runSnippet(livyRESTClient, session, Joiner.on("\n").join(connectivityProbing));
                    try {
                        // parseBoolean does not throw; it yields true only for the text "true"
                        // (any case) and false for anything else.
                        ret.hasBackendConnectivity = Boolean.parseBoolean(connectivity);
                    } catch (Exception e) {
                        logger.warn("Unexpected connectivity response", e);
                    }

                } catch (IOException e) {
                    // Replaces a generic I/O failure with the captured permission-denied line,
                    // since that points at the HDFS user or directory rather than at Livy itself.
                    if (StringUtils.isNotBlank(sniffHadoopUserError.accessControlException)) {
                        throw new IOException("Livy failure, related to HDFS or username: " + sniffHadoopUserError.accessControlException);
                    }
                    throw e;
                }
            } catch (Exception e) {
                logger.error("Failed to connect to livy", e);
                // Failures after the session was created count as session errors; earlier ones
                // count as connection errors.
                if (ret.connectionOk) {
                    ret.sessionError = new SerializedError(e, true);
                } else {
                    ret.connectionError = new SerializedError(e, true);
                }
            }

            return ret;
        }

        /**
         * Posts the code as a statement, then polls it every 500 ms until it finishes or 10 s have
         * passed. For example, a statement still running after about twenty polls fails with
         * "Unable to complete statement". A finished statement must also carry output with a
         * text/plain entry, otherwise it fails too.
         */
        private String runSnippet(LivyRESTClient livyRESTClient, LivyRESTSession session, String code) throws IOException, InterruptedException, Exception {
            JsonObject statement = new JsonObject();
            logger.info("Run statement with code " + code);
            statement.addProperty("code", code);

            Statement executed = livyRESTClient.post(session.getBaseUrl() + "/statements", statement, Statement.class);
            long startTime = System.currentTimeMillis();
            while (!executed.isFinished() && System.currentTimeMillis() - startTime < 10000) {
                Thread.sleep(500);
                executed = livyRESTClient.get(session.getBaseUrl() + "/statements/" + executed.id, Statement.class);
            }

            if (!executed.isFinished()) {
                throw new Exception("Unable to complete statement : " + statement.get("code").getAsString());
            }
            if (executed.output == null) {
                throw new Exception("Statement completed but didn't return anything");
            }

            logger.info(" > " + JSON.json(executed.output));
            if (!executed.output.data.containsKey("text/plain")) {
                throw new Exception("Statement completed but didn't return plain text");
            }

            return executed.output.data.get("text/plain");
        }

        private class SniffHadoopUserError implements DKUtils.LineSubscription {
            /**
             * The whole line must match, containing the Hadoop AccessControlException class name,
             * then "Permission denied", user=, access= and inode= in that order. A later matching
             * line overwrites an earlier one.
             */
            private final Pattern accessControlExceptionPattern = Pattern.compile("^.*org.apache.hadoop.security.AccessControlException.*Permission denied.*user=.*access=.*inode=.*$");
            private String accessControlException;

            @Override
            public void close() throws IOException {
            }

            @Override
            public void handle(String line, boolean replace) throws IOException {
                if (accessControlExceptionPattern.matcher(line).matches()) {
                    accessControlException = line;
                }
            }
        }

        @Override
        public FuturePayload getPayload() {
            return futurePayload;
        }
    }

    /**
     * Mirrors a Livy statement output; data is keyed by MIME type, and runSnippet reads only
     * text/plain.
     */
    public static class StatementOutput {
        public String status;
        public int execution_count;
        public Map<String, String> data = Maps.newHashMap();
    }

    public static class Statement {
        public int id;
        public String code;
        public String state;
        public StatementOutput output;

        /**
         * available, error and cancelled are all treated as terminal. An errored statement
         * therefore stops polling and goes through the same output checks as a successful one.
         */
        boolean isFinished() {
            return Sets.newHashSet("available", "error", "cancelled").contains(state);
        }
    }

    private static Logger logger = Logger.getLogger("dku.livy.test");

}
