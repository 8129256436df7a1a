/*
 * Wraps the Databricks REST API 2.0 for DBFS file upload and existence checks, job creation and
 * runs, and cluster list, get, create and delete. Every public call goes through one of three
 * private helpers, which build a URL from the host, a path and query-parameter pairs, add the
 * bearer token, send the request through one shared pooled HTTP client, and turn unexpected status
 * codes into CodedIOException. The nested data classes are serialized and parsed by the JSON
 * helper, and their public snake_case fields are the request and response keys. A submitted run is
 * returned as an inner handle that polls its status and cancels the run on close. The client must
 * be closed when done, and cannot be used afterwards.
 */
package com.daltetra.dip.spark.databricks;

import com.daltetra.dip.exceptions.CodedIOException;
import com.daltetra.dip.spark.SparkCodes;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.JF;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dss.shadelib.org.apache.http.client.methods.CloseableHttpResponse;
import com.daltetra.dss.shadelib.org.apache.http.client.methods.HttpGet;
import com.daltetra.dss.shadelib.org.apache.http.client.methods.HttpPost;
import com.daltetra.dss.shadelib.org.apache.http.entity.ContentType;
import com.daltetra.dss.shadelib.org.apache.http.entity.StringEntity;
import com.daltetra.dss.shadelib.org.apache.http.impl.NoConnectionReuseStrategy;
import com.daltetra.dss.shadelib.org.apache.http.impl.client.CloseableHttpClient;
import com.daltetra.dss.shadelib.org.apache.http.impl.client.HttpClientBuilder;
import com.daltetra.dss.shadelib.org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.IOUtils;
import org.apache.http.client.utils.URIBuilder;

public class DatabricksRESTClient implements AutoCloseable {
    private final String host;
    private final String token;

    /**
     * Kept as a field alongside the client so that close() can shut the pool down explicitly.
     */
    private final PoolingHttpClientConnectionManager connectionManager;
    private final CloseableHttpClient httpClient;

    public DatabricksRESTClient(String host, String token) throws IOException {
        this.host = host;
        this.token = token;

        // Every request targets the single configured host, so the per-route cap of 50 equals the
        // total cap of 50 concurrent connections.
        connectionManager = new PoolingHttpClientConnectionManager();
        connectionManager.setMaxTotal(50);
        connectionManager.setDefaultMaxPerRoute(50);

        // Automatic retries are disabled, so each failure reaches the caller at once; only
        // uploadFileToDBFS retries on its own. NoConnectionReuseStrategy stops connections being
        // kept for later requests, so the pool mainly caps concurrency, while
        // evictExpiredConnections starts a background thread that close() stops.
        HttpClientBuilder builder = HttpClientBuilder.create()
                .disableAutomaticRetries()
                .evictExpiredConnections()
                .setConnectionManager(connectionManager)
                .setConnectionReuseStrategy(new NoConnectionReuseStrategy())
                .setUserAgent("Daltetra/DSS");

        httpClient = builder.build();
    }

    /**
     * Data class for databricks new_cluster
     */
    public static class DatabricksNewCluster {
        // Static
        public int num_workers = 2;

        // Autoscale
        public JsonObject autoscale;

        // Others
        public String cluster_name;
        /**
         * Default runtime sent unless the caller overwrites it before createCluster.
         */
        public String spark_version = "5.5.x-scala2.11";
        public JsonObject spark_conf;
        public JsonObject aws_attributes;
        public String node_type_id;
        public String driver_node_type_id;
        public List<String> ssh_public_keys;
        public Map<String, String> custom_tags;

        public JsonObject cluster_log_conf;
        public JsonArray init_scripts;
        public JsonObject docker_image;

        public JsonObject spark_env_vars;
        /**
         * Default of 120 minutes is sent unless overwritten.
         */
        public int autotermination_minutes = 120;

        public Boolean enable_elastic_disk;

        public String instance_pool_id;
        public String idempotency_token;
    }


    /**
     * Data class for databricks Cluster
     */
    public static class DatabricksClusterInfo {
        public String cluster_id;
        public String cluster_user_name;
        public String cluster_name;
        public Map<String, String> custom_tags;
        public String state;
        public String state_message;

        public long start_time;
        public long terminated_time;
        public long last_state_loss_time;
        public long last_activity_time;

        public JsonObject termination_reason;
        public JsonObject aws_attributes;
    }

    public static class DatabricksClusterList {
        public List<DatabricksClusterInfo> clusters;
    }

    public static class DatabricksSparkJarTask {
        public String main_class_name;
        public List<String> parameters = new ArrayList<>();
    }

    public static class DatabricksSparkPythonTask {
        public String python_file;
        public List<String> parameters = new ArrayList<>();
    }

    public static class DatabricksLibrary {
        public String jar;
        public JsonObject pypi;
    }

    public static class DatabricksJob {
        public String name;
        public String existing_cluster_id;

        public DatabricksSparkJarTask spark_jar_task;
        public DatabricksSparkPythonTask spark_python_task;

        /**
         * Starts as an empty list so callers can add libraries without a null check.
         */
        public List<DatabricksLibrary> libraries = new ArrayList<>();

    }



    /* ************************************** DBFS ******************************************** */

    public boolean dbfsPathExists(String dbfsPath) {
        // Any exception is reported as false, not only a missing path: an auth failure, network
        // error or bad host also returns false, with the cause logged as a warning.
        try {
            logger.debug("Checking if path" + dbfsPath + " exists");
            getJSON("api/2.0/dbfs/get-status", JsonObject.class, "path", dbfsPath);
            logger.debug("No fail, exists");
            return true;
        } catch (Exception e) {
            logger.warn("Failed, not exists " + ExceptionUtils.getMessageWithCausesHTML(e));
            return false;
        }
    }

    public void uploadFileToDBFS(File localFile, String dbfsPath) throws IOException {
        logger.info("Uploading file " + localFile + " to DBFS at " + dbfsPath);
        // Up to 3 attempts, each restarting from dbfs/create with overwrite true, so a partly
        // written file from a failed attempt is replaced. Only CodedIOException, raised for HTTP
        // error statuses and bad URLs, leads to a retry; any other IOException, such as a local
        // read failure or a connection error from execute, propagates at once.
        for (int theTry = 0; theTry < 3; theTry++) {
            try {
                JsonObject createRet = postJSONToJSON("api/2.0/dbfs/create", JF.obj()
                        .with("path", dbfsPath)
                        .with("overwrite", true)
                        .get(), JsonObject.class);

                long handle = createRet.get("handle").getAsLong();
                logger.debug("Handle " + handle + " created");


                try (FileInputStream fis = new FileInputStream(localFile)) {
                    // Blocks of 1048576 bytes (1 MiB), one add-block request each. For a 2.5 MiB
                    // file the reads return 1048576, 1048576, 524288 and then -1, giving three
                    // requests. An empty file returns -1 at once, so no block is sent but the
                    // handle is still closed, leaving an empty file.
                    byte[] block = new byte[1048576];
                    for (; ; ) {
                        int read = fis.read(block);
                        if (read != -1) {
                            String encoded;
                            // A full buffer is encoded directly to avoid a copy. A short read must
                            // be trimmed to read bytes, or the stale tail of the previous block
                            // would be uploaded too.
                            if (read == block.length) {
                                encoded = Base64.encodeBase64String(block);
                            } else {
                                encoded = Base64.encodeBase64String(Arrays.copyOfRange(block, 0, read));
                            }

                            JsonObject blockRequest = JF.obj()
                                    .with("handle", handle)
                                    .with("data", encoded)
                                    .get();
                            postJSONToVoid("api/2.0/dbfs/add-block", blockRequest);
                            logger.debug("Done writing " + read + "  bytes");
                        } else break;
                    }
                }

                logger.debug("Send done, closing handle");

                // Close must come after all blocks, since it ends the write handle that the create
                // call opened.
                postJSONToVoid("api/2.0/dbfs/close", JF.obj()
                            .with("handle", handle)
                            .get());
                logger.debug("Handle closed");
                return;
            } catch (CodedIOException e) {
                logger.warn("Upload failed, trying again: " + ExceptionUtils.getMessageWithCauses(e));
            }
        }

        throw new IOException("Upload failed too many times, bailing out");
    }

    /* ************************************** JOBS ******************************************** */

    public class DatabricksRunningJob implements Closeable {
        private final String runId;
        /**
         * Set only by cancel(), which makes cancel and close run the cancel request at most once.
         */
        private boolean finished = false;

        public DatabricksRunningJob(String runId) throws IOException {
            this.runId = runId;
        }

        /**
         * Sleeps 5 seconds before every status query, including the first, with no overall
         * timeout: it loops until a terminal state or an exception. INTERNAL_ERROR and SKIPPED
         * fail; TERMINATED succeeds only when result_state is SUCCESS; any other life_cycle_state
         * keeps polling. An interrupt ends the wait with InterruptedException.
         */
        public void waitForCompletion() throws Exception {
            for(;;) {
                Thread.sleep(5000);
                JsonObject status = getJSON("api/2.0/jobs/runs/get", JsonObject.class, "run_id", runId);
                JsonObject state = status.getAsJsonObject("state");
                logger.debug("Job state " + JSON.json(state));
                String lifeCycleState = state.get("life_cycle_state").getAsString();

                if ("INTERNAL_ERROR".equals(lifeCycleState)) {
                    throw new CodedIOException(SparkCodes.ERR_SPARK_LIVY_JOB_FAILED, "Databricks job encountered an internal error, check Databricks logs");
                } else if ("SKIPPED".equals(lifeCycleState)) {
                    throw new CodedIOException(SparkCodes.ERR_SPARK_LIVY_JOB_FAILED, "Unexpected SKIPPED state");
                } else if ("TERMINATED".equals(lifeCycleState)) {
                    logger.info("Job is terminated");
                    // result_state is read only once the run is TERMINATED.
                    String runResultState = state.get("result_state").getAsString();
                    if ("SUCCESS".equals(runResultState)) {
                        logger.info("Job success!");
                        return; // SUCCESS
                    } else {
                        // On a non-success result the run's state_message is put into the error,
                        // so it must be present in the state object.
                        throw new CodedIOException(SparkCodes.ERR_SPARK_LIVY_JOB_FAILED, "Databricks job result_state:" + runResultState + " message="+state.get("state_message").getAsString());
                    }
                } else {
                    logger.debug("Job still running");
                }
            }
        }

        /**
         * A failed cancel request is logged, not thrown, and finished is still set, so no further
         * cancel is tried.
         */
        public void cancel() {
            if (!finished) {
                try {
                    postJSONToVoid("api/2.0/jobs/runs/cancel", JF.obj()
                            .with("run_id", this.runId)
                            .get());
                } catch (IOException e) {
                    logger.warn("Failed to kill Databricks job", e);
                }
                finished = true;
            }
        }

        @Override
        public void close() {
            // Lets a run be used in try-with-resources, so leaving the block through an exception
            // cancels the run unless cancel already ran.
            if (!finished) cancel();
        }
    }

    /**
     * Two calls: jobs/create registers a new job definition, and run-now starts it. Each call
     * therefore creates a fresh job, and the returned handle tracks the run_id, not the job_id.
     */
    public DatabricksRunningJob submitRun(DatabricksJob job) throws IOException {
        JsonObject createRet = postJSONToJSON("api/2.0/jobs/create", job, JsonObject.class);
        String jobId = createRet.get("job_id").getAsString();

        logger.info("Job id " + jobId);

        JsonObject runRet = postJSONToJSON("api/2.0/jobs/run-now", JF.obj()
                .with("job_id", jobId)
                .get(), JsonObject.class);

        return new DatabricksRunningJob(runRet.get("run_id").getAsString());
    }

    /* ************************************** CLUSTERS ******************************************** */

    public DatabricksClusterList listClusters() throws IOException {
        return getJSON("api/2.0/clusters/list", DatabricksClusterList.class);
    }

    public DatabricksClusterInfo getCluster(String clusterId) throws IOException {
        return getJSON("api/2.0/clusters/get", DatabricksClusterInfo.class, "cluster_id", clusterId);
    }

    public void deleteCluster(String clusterId) throws IOException {
        // The reply is discarded, but postJSONToJSON still requires status 200 or 201, so a 204
        // reply is treated as an error here.
        postJSONToJSON("api/2.0/clusters/permanent-delete", JF.obj().with("cluster_id", clusterId).get(), Void.class);
    }

    /**
     * Create a cluster
     * @return cluster_id for created cluster
     */
    public String createCluster(DatabricksNewCluster cluster) throws IOException {
        // The cluster object's fields form the request body, and the new cluster_id is read from
        // the JSON reply.
        JsonObject createRet = postJSONToJSON("api/2.0/clusters/create", cluster, JsonObject.class);
        return createRet.get("cluster_id").getAsString();
    }


    /* ************************************** Utility ******************************************** */

    private <T> T postJSONToJSON(String path, Object request, Class<? extends T> clazz, String... parameters) throws IOException {
        logger.debug("Post '" + path + "' (parameters = "+ JSON.json(parameters)+")");

        String url = buildUrl(path, parameters);
        HttpPost post = new HttpPost(url);
        post.addHeader("Authorization", "Bearer " + token);

        // The request object, a JsonObject or one of the data classes, is serialized as the JSON
        // body.
        post.setEntity(new StringEntity(JSON.json(request), ContentType.APPLICATION_JSON));

        long now = System.currentTimeMillis();
        try (CloseableHttpResponse postResp = httpClient.execute(post)) {
            int code = postResp.getStatusLine().getStatusCode();
            logger.debug("  code=" + code + " time=" + (System.currentTimeMillis() - now));
            if (code == 204) { // Got 204 with no body, with a valid status code, => "no return value"
                throw new CodedIOException(SparkCodes.ERR_SPARK_LIVY_CALL_FAILED, "Unexpected status code 204 for : " + path);
            } else if (code != 200 && code != 201) {
                String data = IOUtils.toString(postResp.getEntity().getContent(), StandardCharsets.UTF_8);
                String reason = postResp.getStatusLine().getReasonPhrase();
                throw new CodedIOException(SparkCodes.ERR_SPARK_LIVY_CALL_FAILED, "Livy call failed" +
                        " (HTTP status " + code + ", reason " + reason + ", response:  " + data);
            }

            String data = IOUtils.toString(postResp.getEntity().getContent(), StandardCharsets.UTF_8);
            return JSON.parse(data, clazz);
        }
    }

    /**
     * Accepts any 2xx status and ignores the body, for endpoints whose reply is not needed.
     */
    private void postJSONToVoid(String path, JsonObject request, String... parameters) throws IOException {
        logger.debug("Post '" + path + "' (parameters = "+ JSON.json(parameters)+")");

        String url = buildUrl(path, parameters);
        HttpPost post = new HttpPost(url);
        post.addHeader("Authorization", "Bearer " + token);

        post.setEntity(new StringEntity(JSON.json(request), ContentType.APPLICATION_JSON));


        long now = System.currentTimeMillis();
        try (CloseableHttpResponse postResp = httpClient.execute(post)) {
            int code = postResp.getStatusLine().getStatusCode();
            logger.debug("  code=" + code + " time=" + (System.currentTimeMillis() - now));
            if (code < 200 || code >= 300) {
                String data = IOUtils.toString(postResp.getEntity().getContent(), StandardCharsets.UTF_8);
                String reason = postResp.getStatusLine().getReasonPhrase();
                throw new CodedIOException(SparkCodes.ERR_SPARK_LIVY_CALL_FAILED, "Livy call failed" +
                        " (HTTP status " + code + ", reason " + reason + ", response:  " + data);
            }
        }
    }

    /**
     * Same status rules as postJSONToJSON: only 200 or 201 reach the parse, and 204 and other
     * codes throw.
     */
    private <T> T getJSON(String path, Class<? extends T> clazz, String... parameters) throws IOException {
        logger.debug("GET '" + path + "' (parameters = "+ JSON.json(parameters)+")");

        String url = buildUrl(path, parameters);
        HttpGet get = new HttpGet(url);
        get.addHeader("Authorization", "Bearer " + token);

        long now = System.currentTimeMillis();
        try (CloseableHttpResponse postResp = httpClient.execute(get)) {
            int code = postResp.getStatusLine().getStatusCode();
            logger.debug("  code=" + code + " time=" + (System.currentTimeMillis() - now));
            if (code == 204) { // Got 204 with no body, with a valid status code, => "no return value"
                throw new CodedIOException(SparkCodes.ERR_SPARK_LIVY_CALL_FAILED, "Unexpected status code 204 for : " + path);
            } else if (code != 200 && code != 201) {
                String data = IOUtils.toString(postResp.getEntity().getContent(), StandardCharsets.UTF_8);
                String reason = postResp.getStatusLine().getReasonPhrase();
                throw new CodedIOException(SparkCodes.ERR_SPARK_LIVY_CALL_FAILED, "Livy call failed" +
                        " (HTTP status " + code + ", reason " + reason + ", response:  " + data);
            }

            String data = IOUtils.toString(postResp.getEntity().getContent(), StandardCharsets.UTF_8);
            return JSON.parse(data, clazz);
        }
    }

    /**
     * setPath replaces any path already in host, so host should hold only scheme, authority and
     * port. Parameters are read as key, value pairs; for ("path", "/tmp/a.jar") one query
     * parameter path is added, and an odd trailing element is skipped by the i + 1 < length test.
     */
    private String buildUrl(String path, String... parameters) throws MalformedURLException, CodedIOException {
        try {
            URIBuilder uriBuilder = new URIBuilder(new URI(host));
            uriBuilder = uriBuilder.setPath("/" + path);
            for (int i = 0; i + 1 < parameters.length; i += 2) {
                uriBuilder = uriBuilder.addParameter(
                        parameters[i], parameters[i + 1]);
            }
            String url = uriBuilder.build().toURL().toString();
            return url;
        } catch (URISyntaxException e) {
            // URISyntaxException becomes a configuration error code, while MalformedURLException
            // from toURL propagates as is.
            throw new CodedIOException(SparkCodes.ERR_SPARK_LIVY_CONFIG_INCOMPLETE, "Could not build Livy url", e);
        }
    }

    @Override
    public void close() {
        try {
            // Shutting down the connection manager closes all pooled connections, so the client
            // cannot be used after close. Closing the client also stops its eviction thread.
            httpClient.close();
            connectionManager.shutdown();
        } catch (Exception e) {
            // Failures are logged, not thrown, so close() never fails its caller.
            logger.warn("Failed to close REST client", e);
        }
    }

    /**
     * Static and shared by every instance and by DatabricksRunningJob.
     */
    private static DKULogger logger = DKULogger.getLogger("dku.spark.databricks.restclient");
}
