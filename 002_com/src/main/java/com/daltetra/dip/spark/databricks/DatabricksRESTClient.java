/*
 * Wraps the Databricks REST API (DBFS files, jobs and clusters) in one client that holds a base
 * URL, a bearer token and a pooled HTTP client. Public operations build request bodies either from
 * the nested data classes or with JF, and send them through three private helpers: postJSONToJSON,
 * postJSONToVoid and getJSON. Each helper resolves its URL with buildUrl, adds the Authorization
 * header and turns unexpected HTTP codes into CodedIOException. submitRun returns a
 * DatabricksRunningJob, which polls or cancels its run through the same client, so the client must
 * stay open until the job is closed.
 */
package com.daltetra.dip.spark.databricks;

import com.daltetra.dip.exceptions.CodedIOException;
import com.daltetra.dip.spark.SparkCodes;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.JF;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dss.shadelib.org.apache.commons.io.IOUtils;
import com.daltetra.dss.shadelib.org.apache.http.client.methods.CloseableHttpResponse;
import com.daltetra.dss.shadelib.org.apache.http.client.methods.HttpGet;
import com.daltetra.dss.shadelib.org.apache.http.client.methods.HttpPost;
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
import org.apache.http.client.utils.URIBuilder;

public class DatabricksRESTClient implements AutoCloseable {

    /**
     * Request body sent by createCluster; a new instance starts with 2 workers, 120 minutes of
     * autotermination and a preset spark_version, and any field can be overwritten before sending.
     */
    public static class DatabricksNewCluster
    {
        public int num_workers = 2;
        public JsonObject autoscale;
        public String cluster_name;
        public String spark_version = "5.5.x-scala2.11";
        public JsonObject spark_conf;
        public JsonObject aws_attributes;
        public String node_type_id;
        public String driver_node_type_id;
        public List<String> ssh_public_keys;
        public Map<String,String> custom_tags;
        public JsonObject cluster_log_conf;
        public JsonArray init_scripts;
        public JsonObject docker_image;
        public JsonObject spark_env_vars;
        public int autotermination_minutes = 120;
        public Boolean enable_elastic_disk;
        public String instance_pool_id;
        public String idempotency_token;
    }

    /**
     * Parsed from clusters/get and from each entry of clusters/list; the long time fields hold
     * whatever numbers the API returns.
     */
    public static class DatabricksClusterInfo
    {
        public String cluster_id;
        public String cluster_user_name;
        public String cluster_name;
        public Map<String,String> custom_tags;
        public String state;
        public String state_message;
        public long start_time;
        public long terminated_time;
        public long last_state_loss_time;
        public long last_activity_time;
        public JsonObject termination_reason;
        public JsonObject aws_attributes;
    }

    public static class DatabricksClusterList
    {
        public List<DatabricksClusterInfo> clusters;
    }

    /**
     * Jar task of a DatabricksJob; parameters starts as an empty mutable list, so callers can
     * append to it directly.
     */
    public static class DatabricksSparkJarTask
    {
        public String main_class_name;
        public List<String> parameters = new ArrayList<>();


    }

    public static class DatabricksSparkPythonTask
    {
        public String python_file;
        public List<String> parameters = new ArrayList<>();
    }

    /**
     * One library to attach to a job, given either as a jar path or as a pypi object.
     */
    public static class DatabricksLibrary
    {
        public String jar;
        public JsonObject pypi;
    }

    /**
     * Job definition posted as is to jobs/create by submitRun; which task field is set decides
     * whether a jar or a Python file runs.
     */
    public static class DatabricksJob
    {
        public String name;
        public String existing_cluster_id;
        public DatabricksSparkJarTask spark_jar_task;
        public DatabricksSparkPythonTask spark_python_task;
        public List<DatabricksLibrary> libraries = new ArrayList<>();
    }

    private final String host;
    private final String token;
    private final PoolingHttpClientConnectionManager connectionManager;
    private final CloseableHttpClient httpClient;

    public DatabricksRESTClient(String host, String token) throws IOException
    {
        this.host = host;
        this.token = token;
        // One pool serves every call this client makes, capped at 50 connections in total and 50
        // per route.
        connectionManager = new PoolingHttpClientConnectionManager();
        connectionManager.setMaxTotal(50);
        connectionManager.setDefaultMaxPerRoute(50);
        // Automatic retries are off, so a failed request surfaces at once; only uploadFileToDBFS
        // retries, and it does so itself. NoConnectionReuseStrategy closes each connection after
        // its response, so pooled connections are not reused across calls.
        HttpClientBuilder builder = HttpClientBuilder.create()
                .disableAutomaticRetries()
                .evictExpiredConnections()
                .setConnectionManager(connectionManager)
                .setConnectionReuseStrategy(new NoConnectionReuseStrategy())
                .setUserAgent("Daltetra/DSS");
        this.httpClient = builder.build();
    }

    public boolean dbfsPathExists(String dbfsPath) {
        try {
            logger.debug("Checking if path"+dbfsPath+" exists");
            // get-status answers with an error code for a missing path, and getJSON throws on that
            // code. Any exception at all, including a network or URL failure, is reported here as
            // false.
            getJSON("api/2.0/dbfs/get-status", JsonObject.class, "path", dbfsPath);
            logger.debug("No fail, exists");
            return true; // we expect it to throw an exception if it doesn't
        } catch(Exception e) {
            logger.warn("Failed, not exists "+ExceptionUtils.getMessageWithCausesHTML(e));
            return false;
        }
    }

    public void uploadFileToDBFS(File localFile, String dbfsPath) throws IOException {
        logger.info("Uploading file " + localFile + " to DBFS at " + dbfsPath);
        // Up to three attempts. Each one opens a fresh handle with overwrite true and re-reads the
        // file from its start, so a retry never appends to a half-written file. Only
        // CodedIOException, which the HTTP helpers raise on bad status codes, triggers a retry;
        // other IOExceptions, such as a local read failure, propagate at once.
        for (int theTry = 0; theTry < 3; theTry++) {
            try {
                JsonObject createRet = postJSONToJSON("api/2.0/dbfs/create",
                        JF.obj()
                                .with("path", dbfsPath)
                                .with("overwrite", true)
                                .get(),
                        JsonObject.class);
                // The handle from dbfs/create must be passed to every add-block call and then to
                // dbfs/close.
                long handle = createRet.get("handle").getAsLong();
                logger.debug("Handle " + handle + " created");
                try (FileInputStream fis = new FileInputStream(localFile)) {
                    // The file is sent in chunks of up to 1 MiB. For example, a 2.5 MiB file gives
                    // add-block calls of 1 MiB, 1 MiB and 0.5 MiB, assuming each read fills the
                    // buffer.
                    byte[] buffer = new byte[1024 * 1024];
                    for (;;) {
                        int read = fis.read(buffer);
                        if (read == -1)
                            break;
                        // A short read can occur at the end of the file or anywhere before it.
                        // Only the bytes actually read are encoded; encoding the whole buffer
                        // would send stale bytes left over from the previous chunk.
                        String toWrite =
                                (read == buffer.length) ?
                                        Base64.encodeBase64String(buffer) :
                                        Base64.encodeBase64String(Arrays.copyOfRange(buffer, 0, read));
                        JsonObject request = JF.obj()
                                .with("handle", handle)
                                .with("data", toWrite)
                                .get();
                        postJSONToVoid("api/2.0/dbfs/add-block", request);
                        logger.debug("Done writing " + read + "  bytes");
                    }
                }
                logger.debug("Send done, closing handle");
                postJSONToVoid("api/2.0/dbfs/close",
                        JF.obj().with("handle", handle)
                                .get());
                logger.debug("Handle closed");
                return;
            } catch (CodedIOException e) {
                logger.warn("Upload failed, trying again: " + ExceptionUtils.getMessageWithCauses(e));
            }
        }
        // Reached only after three attempts in a row ended in CodedIOException.
        throw new IOException("Upload failed too many times, bailing out");
    }

    /**
     * Inner, non-static class, so it calls its enclosing client's HTTP helpers and shares that
     * client's token and connection pool.
     */
    public class DatabricksRunningJob implements Closeable
    {
        private final String runId;
        /**
         * Set only by cancel. It guards against sending the cancel request twice when cancel and
         * close are both called.
         */
        private boolean finished = false;

        public DatabricksRunningJob(String runId) throws IOException
        {
            this.runId = runId;
        }

        /**
         * Polls jobs/runs/get every 5 seconds, sleeping before the first check, until the run
         * reaches a final lifecycle state. There is no limit on the number of polls. Returns
         * normally only when the state is TERMINATED and result_state is SUCCESS; INTERNAL_ERROR,
         * SKIPPED and any other TERMINATED result throw. All other lifecycle states keep the loop
         * going.
         */
        public void waitForCompletion() throws Exception
        {
            for (;;) {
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
                    // result_state is read only once the lifecycle state is TERMINATED.
                    String runResultState = state.get("result_state").getAsString();
                    if ("SUCCESS".equals(runResultState)) {
                        logger.info("Job success!");
                        return;
                    } else {
                        throw new CodedIOException(SparkCodes.ERR_SPARK_LIVY_JOB_FAILED, "Databricks job result_state:" + runResultState + " message=" + state.get("state_message").getAsString());
                    }
                } else {
                    logger.debug("Job still running");
                }
            }
        }

        /**
         * Sends a single runs/cancel request. A failure of that request is logged, and finished
         * still becomes true, so the request is not retried.
         */
        public void cancel()
        {
            if (!finished) {
                try {
                    postJSONToVoid("api/2.0/jobs/runs/cancel", JF.obj().with("run_id", runId).get());
                } catch (IOException e) {
                    logger.warn("Failed to kill Databricks job", e);
                }
                finished = true;
            }
        }

        /**
         * Lets try-with-resources stop a run whose cancel has not yet been called.
         */
        public void close()
        {
            if (!finished) {
                cancel();
            }
        }
    }

    /**
     * Takes two calls. jobs/create registers the job definition and returns job_id, then
     * jobs/run-now starts it and returns the run_id that is tracked.
     */
    public DatabricksRunningJob submitRun(DatabricksJob job) throws IOException
    {
        JsonObject ret = postJSONToJSON("api/2.0/jobs/create", job, JsonObject.class);
        String jobId = ret.get("job_id").getAsString();
        logger.info("Job id " + jobId);

        JsonObject ret2 = postJSONToJSON("api/2.0/jobs/run-now", JF.obj().with("job_id", jobId).get(), JsonObject.class);
        return new DatabricksRunningJob(ret2.get("run_id").getAsString());
    }

    public DatabricksClusterList listClusters() throws IOException
    {
        return getJSON("api/2.0/clusters/list", DatabricksClusterList.class);
    }

    public DatabricksClusterInfo getCluster(String clusterId) throws IOException
    {
        return getJSON("api/2.0/clusters/get", DatabricksClusterInfo.class, "cluster_id", clusterId);
    }

    public void deleteCluster(String clusterId) throws IOException
    {
        // Void.class is passed only so the parse type is satisfied; the parsed result is
        // discarded.
        postJSONToJSON("api/2.0/clusters/permanent-delete", JF.obj().with("cluster_id", clusterId).get(), Void.class);
    }

    public String createCluster(DatabricksNewCluster cluster) throws IOException
    {
        JsonObject createRet = postJSONToJSON("api/2.0/clusters/create", cluster, JsonObject.class);
        return createRet.get("cluster_id").getAsString();
    }

    /**
     * Accepts only 200 and 201. 204 is rejected explicitly because there would be no body to parse
     * into clazz. Any other code throws with the response body and reason phrase included in the
     * message. The varargs parameters become query parameters through buildUrl.
     */
    private <T> T postJSONToJSON(String path, Object request, Class<? extends T> clazz, String ... parameters) throws IOException
    {
        logger.debug("Post '" + path + "' (parameters = " + JSON.json(parameters) + ")");

        String url = buildUrl(path, parameters);
        HttpPost post = new HttpPost(url);
        post.addHeader("Authorization", "Bearer " + token);
        post.setEntity(JSON.toHttpEntity(request));
        long now = System.currentTimeMillis();
        try (CloseableHttpResponse postResp = httpClient.execute(post)) {
            int code = postResp.getStatusLine().getStatusCode();
            logger.debug("  code=" + code  + " time=" + (System.currentTimeMillis() - now));

            if (code == 204) {
                throw new CodedIOException(SparkCodes.ERR_SPARK_LIVY_CALL_FAILED, "Unexpected status code 204 for : " + path);
            }
            if ((code != 200) && (code != 201)) {
                String data = IOUtils.toString(postResp.getEntity().getContent(), StandardCharsets.UTF_8);
                String reason = postResp.getStatusLine().getReasonPhrase();
                throw new CodedIOException(SparkCodes.ERR_SPARK_LIVY_CALL_FAILED, "Livy call failed (HTTP status "+code+", reason "+reason+", response:  "+data);
            }
            String data = IOUtils.toString(postResp.getEntity().getContent(), StandardCharsets.UTF_8);
            return JSON.parse(data, clazz);
        }
    }

    /**
     * For endpoints whose reply is not needed. Unlike postJSONToJSON, it accepts any 2xx code,
     * including 204, and it never reads a successful body.
     */
    private void postJSONToVoid(String path, JsonObject request, String... parameters) throws IOException
    {
        logger.debug("Post '" + path + "' (parameters = " + JSON.json(parameters) + ")");

        String url = buildUrl(path, parameters);
        HttpPost post = new HttpPost(url);
        post.addHeader("Authorization", "Bearer " + token);
        post.setEntity(JSON.toHttpEntity(request));
        long now = System.currentTimeMillis();
        try (CloseableHttpResponse postResp = httpClient.execute(post)) {
            int code = postResp.getStatusLine().getStatusCode();
            logger.debug("  code=" + code  + " time=" + (System.currentTimeMillis() - now));

            if ((code < 200) || (code >= 300)) {
                String data = IOUtils.toString(postResp.getEntity().getContent(), StandardCharsets.UTF_8);
                String reason = postResp.getStatusLine().getReasonPhrase();
                throw new CodedIOException(SparkCodes.ERR_SPARK_LIVY_CALL_FAILED, "Livy call failed (HTTP status "+code+", reason "+reason+", response:  "+data);
            }
        }
    }

    /**
     * Same status handling as postJSONToJSON: 200 or 201 is parsed into clazz, 204 and all other
     * codes throw CodedIOException.
     */
    private <T> T getJSON(String path, Class<? extends T> clazz, String ...parameters) throws IOException
    {
        logger.debug("GET '" + path + "' (parameters = " + JSON.json(parameters) + ")");

        String url = buildUrl(path, parameters);
        HttpGet get = new HttpGet(url);
        get.addHeader("Authorization", "Bearer " + token);
        long now = System.currentTimeMillis();
        try (CloseableHttpResponse postResp = httpClient.execute(get)) {
            int code = postResp.getStatusLine().getStatusCode();
            logger.debug("  code=" + code  + " time=" + (System.currentTimeMillis() - now));

            if (code == 204) {
                throw new CodedIOException(SparkCodes.ERR_SPARK_LIVY_CALL_FAILED, "Unexpected status code 204 for : " + path);
            }
            if ((code != 200) &&  (code != 201)) {
                String data = IOUtils.toString(postResp.getEntity().getContent(), StandardCharsets.UTF_8);
                String reason = postResp.getStatusLine().getReasonPhrase();
                throw new CodedIOException(SparkCodes.ERR_SPARK_LIVY_CALL_FAILED, "Livy call failed (HTTP status "+code+", reason "+reason+", response:  "+data);
            }

            String data = IOUtils.toString(postResp.getEntity().getContent(), StandardCharsets.UTF_8);
            return JSON.parse(data, clazz);
        }
    }

    private String buildUrl(String path, String ... parameters) throws MalformedURLException, CodedIOException
    {
        try {
            URIBuilder uriBuilder = new URIBuilder(new URI(host));
            uriBuilder = uriBuilder.setPath("/" + path);
            // parameters are given as consecutive name/value pairs
            for (int i = 0; i+1 < parameters.length; i += 2) {
                uriBuilder = uriBuilder.addParameter(parameters[i], parameters[i+1]);
            }
            // A host that is not a valid URI becomes a CodedIOException with a configuration code.
            // A URI that cannot become a URL surfaces as MalformedURLException.
            String url = uriBuilder.build().toURL().toString();
            return url;
        } catch (URISyntaxException e) {
            throw new CodedIOException(SparkCodes.ERR_SPARK_LIVY_CONFIG_INCOMPLETE, "Could not build Livy url", e);
        }
    }

    /**
     * Closes the client before shutting down its pool. Any exception is logged rather than thrown,
     * so close never fails the caller.
     */
    public void close()
    {
        try {
            httpClient.close();
            connectionManager.shutdown();
        } catch (Exception e) {
            logger.warn("Failed to close REST client", e);
        }
    }

    private static DKULogger logger = DKULogger.getLogger("dku.spark.databricks.restclient");
}
