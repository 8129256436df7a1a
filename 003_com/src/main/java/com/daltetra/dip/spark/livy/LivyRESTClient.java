/*
 * Wraps one Apache HttpClient so callers can send POST, GET and DELETE calls to a Livy server
 * whose base URL and auth mode come from a SparkConnection's Livy parameters. Callers build it
 * either from a ready connection or through buildForRecipe, issue calls with a path plus
 * name/value pairs, and must call close when done to release the client and its pool. Each call
 * goes through buildUrl, then executeOnClient, which runs the request as the current Hadoop user
 * when Kerberos is set. A 200 or 201 body is read as UTF-8 JSON into the requested class, and
 * other statuses become a CodedIOException.
 */
package com.daltetra.dip.spark.livy;

import com.daltetra.dip.cluster.HadoopSettings;
import com.daltetra.dip.cluster.SparkSettings;
import com.daltetra.dip.connections.SparkConnection;
import com.daltetra.dip.coremodel.SimpleKeyValue;
import com.daltetra.dip.exceptions.CodedIOException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.spark.SparkCodes;
import com.daltetra.dip.spark.SparkConfigurator;
import com.daltetra.dip.spark.SparkSQLConnectionPoolService;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dss.shadelib.org.apache.commons.io.IOUtils;
import com.daltetra.dss.shadelib.org.apache.http.auth.AuthSchemeProvider;
import com.daltetra.dss.shadelib.org.apache.http.auth.AuthScope;
import com.daltetra.dss.shadelib.org.apache.http.auth.Credentials;
import com.daltetra.dss.shadelib.org.apache.http.client.ClientProtocolException;
import com.daltetra.dss.shadelib.org.apache.http.client.CredentialsProvider;
import com.daltetra.dss.shadelib.org.apache.http.client.methods.CloseableHttpResponse;
import com.daltetra.dss.shadelib.org.apache.http.client.methods.HttpDelete;
import com.daltetra.dss.shadelib.org.apache.http.client.methods.HttpGet;
import com.daltetra.dss.shadelib.org.apache.http.client.methods.HttpPost;
import com.daltetra.dss.shadelib.org.apache.http.client.methods.HttpRequestBase;
import com.daltetra.dss.shadelib.org.apache.http.config.Registry;
import com.daltetra.dss.shadelib.org.apache.http.config.RegistryBuilder;
import com.daltetra.dss.shadelib.org.apache.http.entity.ContentType;
import com.daltetra.dss.shadelib.org.apache.http.entity.StringEntity;
import com.daltetra.dss.shadelib.org.apache.http.impl.NoConnectionReuseStrategy;
import com.daltetra.dss.shadelib.org.apache.http.impl.auth.SPNegoSchemeFactory;
import com.daltetra.dss.shadelib.org.apache.http.impl.client.BasicCredentialsProvider;
import com.daltetra.dss.shadelib.org.apache.http.impl.client.CloseableHttpClient;
import com.daltetra.dss.shadelib.org.apache.http.impl.client.HttpClientBuilder;
import com.daltetra.dss.shadelib.org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.security.Principal;
import java.security.PrivilegedExceptionAction;
import java.sql.SQLException;
import java.util.List;

import org.apache.hadoop.security.UserGroupInformation;
import org.apache.http.client.utils.URIBuilder;
import org.apache.log4j.Logger;

public class LivyRESTClient implements AutoCloseable {
    private final SparkConnection sparkConnection;
    private final SparkConnection.LivyConnectionParams livyConnectionParams;
    /**
     * Short name of the Hadoop user current when the client was built, sent as the X-Requested-By
     * header on every request.
     */
    private final String livyRequester;

    /**
     * Kept so close can shut the pool down after the client is closed.
     */
    private final PoolingHttpClientConnectionManager connectionManager;
    private CloseableHttpClient httpClient;

    /**
     * Builds the Spark connection for database "default" with the given extra conf, then derives
     * Livy parameters for this auth context and Hadoop user.
     */
    public static LivyRESTClient buildForRecipe(AuthCtx authCtx, HadoopSettings hadoopSettings, SparkSettings sparkSettings, List<SimpleKeyValue> conf, String hadoopUser) throws IOException, DKUSecurityException, SQLException {
        SparkConnection sparkConnection = SparkConfigurator.configureConnectionForDatabase(
                hadoopSettings,
                sparkSettings,
                "default",
                conf,
                SpringUtils.getBean(SparkSQLConnectionPoolService.class));

        SparkConnection.LivyConnectionParams livyConnectionParams = sparkConnection.computeLivyConnectionParams(authCtx, hadoopUser);
        return new LivyRESTClient(sparkConnection, livyConnectionParams);
    }

    public LivyRESTClient(final SparkConnection sparkConnection, final SparkConnection.LivyConnectionParams livyConnectionParams) throws IOException, DKUSecurityException, SQLException {
        // Read once here, so later changes to the current user do not change this header, while
        // executeOnClient looks the user up again on each call.
        this.livyRequester = UserGroupInformation.getCurrentUser().getShortUserName();
        this.sparkConnection = sparkConnection;
        this.livyConnectionParams = livyConnectionParams;

        // One shared pool allows up to 50 connections in total, all of which may target the single
        // Livy host.
        this.connectionManager = new PoolingHttpClientConnectionManager();
        connectionManager.setMaxTotal(50);
        connectionManager.setDefaultMaxPerRoute(50);

        // Build the HTTP client
        Credentials credentials = new Credentials() {
            @Override
            public String getPassword() {
                return null;
            }

            @Override
            public Principal getUserPrincipal() {
                return null;
            }
        };
        CredentialsProvider credsProvider = new BasicCredentialsProvider();
        credsProvider.setCredentials(AuthScope.ANY, credentials);

        // Retries are off so a failed POST is not resent. No connection is reused, so each request
        // opens a fresh connection while the pool still caps how many are open at once.
        HttpClientBuilder builder = HttpClientBuilder
                .create()
                .disableAutomaticRetries()
                .evictExpiredConnections()
                .setConnectionManager(connectionManager)
                .setConnectionReuseStrategy(new NoConnectionReuseStrategy())
                .setDefaultCredentialsProvider(credsProvider)
                .setUserAgent("dss")
                ;
        // The Negotiate (SPNEGO) scheme is registered only for Kerberos; in other modes the
        // builder keeps its default auth schemes.
        if (livyConnectionParams.auth == SparkSettings.LivyAuth.KERBEROS) {
            Registry<AuthSchemeProvider> authSchemeProviderRegistry = RegistryBuilder.<AuthSchemeProvider>create()
                    .register("Negotiate", new SPNegoSchemeFactory())
                    .build();
            builder.setDefaultAuthSchemeRegistry(authSchemeProviderRegistry);
        }
        this.httpClient = builder.build();
    }

    public SparkConnection getSparkConnection() {
        return this.sparkConnection;
    }

    /**
     * Parameters are read as name/value pairs; a trailing unpaired value is dropped, so
     * ("state","x","limit") yields only ?state=x.
     */
    private String buildUrl(String path, String ...parameters) throws MalformedURLException, CodedIOException {
        try {
            // A base URL that is not a valid URI fails here and is reported as an incomplete Livy
            // configuration.
            URIBuilder uriBuilder = new URIBuilder(new URI(livyConnectionParams.url));
            // setPath replaces any path already in the configured base URL rather than appending
            // to it.
            uriBuilder = uriBuilder.setPath(path);
            for (int i = 0; i + 1 < parameters.length; i += 2) {
                uriBuilder = uriBuilder.addParameter(parameters[i], parameters[i+1]);
            }
            // toURL can throw MalformedURLException, which is not caught here and reaches the
            // caller unchanged.
            String url = uriBuilder.build().toURL().toString();
            return url;
        } catch (URISyntaxException e) {
            throw new CodedIOException(SparkCodes.ERR_SPARK_LIVY_CONFIG_INCOMPLETE, "Could not build Livy url", e);
        }
    }

    /**
     * Single place where requests leave the client, so the Kerberos identity handling applies to
     * post, get and delete alike.
     */
    private CloseableHttpResponse executeOnClient(HttpRequestBase request) throws ClientProtocolException, IOException {
        if (livyConnectionParams.auth == SparkSettings.LivyAuth.KERBEROS) {
            UserGroupInformation ugi = UserGroupInformation.getCurrentUser();
            try {
                // doAs runs the request inside the user's login context, which is where the SPNEGO
                // exchange takes its Kerberos credentials from.
                return ugi.doAs(new PrivilegedExceptionAction<CloseableHttpResponse>() {
                    @Override
                    public CloseableHttpResponse run() throws Exception {
                        return httpClient.execute(request);
                    }
                });
            } catch (InterruptedException e) {
                // An interruption is turned into an IOException so callers only handle I/O
                // failures.
                throw new IOException("Interrupted while communicating with livy", e);
            }
        } else {
            return httpClient.execute(request);
        }
    }

    /**
     * The JSON object is sent as the body; a 200 or 201 response body is parsed into clazz, and
     * any other status throws a CodedIOException.
     */
    public <T> T post(String path, JsonObject batchRequest, Class <? extends T> clazz,  String ...parameters) throws IOException {
        logger.info("Post '" + path + "' (parameters = " + JSON.json(parameters) + ") on " + livyConnectionParams.displayedUrl);

        String url = buildUrl(path, parameters);
        HttpPost post = new HttpPost(url);
        post.addHeader("X-Requested-By", this.livyRequester);
        // Serialized with the shared JSON helper and sent with an application/json content type.
        post.setEntity(new StringEntity(JSON.json(batchRequest), ContentType.APPLICATION_JSON));

        try (CloseableHttpResponse postResp = executeOnClient(post)) {
            int code = postResp.getStatusLine().getStatusCode();
            // A 204 has no body to parse into clazz, so it is treated as a failure.
            if (code == 204) {
                throw new CodedIOException(SparkCodes.ERR_SPARK_LIVY_CALL_FAILED,
                        "Unexpected status code 204 for : " + path);
            } else if (code != 200 && code != 201) {
                // The error body and reason phrase go into the exception message so the server's
                // explanation reaches the user.
                String data = IOUtils.toString(postResp.getEntity().getContent(), StandardCharsets.UTF_8);
                String reason = postResp.getStatusLine().getReasonPhrase();
                throw new CodedIOException(SparkCodes.ERR_SPARK_LIVY_CALL_FAILED,
                        "Livy call failed (HTTP status " + code + ", reason " + reason + ", response:  " + data);
            }

            String data = IOUtils.toString(postResp.getEntity().getContent(), StandardCharsets.UTF_8);
            return JSON.parse(data, clazz);
        }
    }

    /**
     * Same status handling as post, but without a request body.
     */
    public <T> T get(String path, Class <? extends T> clazz, String ...parameters) throws IOException {
        logger.info("Get '" + path + "' (parameters = " + JSON.json(parameters) + ") on " + livyConnectionParams.displayedUrl);

        String url = buildUrl(path, parameters);
        HttpGet get = new HttpGet(url);
        get.addHeader("X-Requested-By", this.livyRequester);

        // try-with-resources closes the response on every path, including the error throws, which
        // frees its connection.
        try (CloseableHttpResponse getResp = executeOnClient(get)) {
            int code = getResp.getStatusLine().getStatusCode();
            if (code == 204) {
                throw new CodedIOException(SparkCodes.ERR_SPARK_LIVY_CALL_FAILED,
                        "Unexpected status code 204 for : " + path);
            } else if (code != 200 && code != 201) {
                String data = IOUtils.toString(getResp.getEntity().getContent(), StandardCharsets.UTF_8);
                String reason = getResp.getStatusLine().getReasonPhrase();
                throw new CodedIOException(SparkCodes.ERR_SPARK_LIVY_CALL_FAILED,
                        "Livy call failed (HTTP status " + code + ", reason " + reason + ", response:  " + data);
            }

            String data = IOUtils.toString(getResp.getEntity().getContent(), StandardCharsets.UTF_8);
            return JSON.parse(data, clazz);
        }
    }

    /**
     * Any of 200, 201 or 204 counts as success and no body is read; other statuses throw with the
     * server's body and reason.
     */
    public void delete(String path, String ...parameters) throws IOException {
        logger.info("Delete '" + path + "' (parameters = " + JSON.json(parameters) + ") on " + livyConnectionParams.displayedUrl);

        String url = buildUrl(path, parameters);
        HttpDelete delete = new HttpDelete(url);
        delete.addHeader("X-Requested-By", this.livyRequester);

        try (CloseableHttpResponse deleteResp = executeOnClient(delete)) {
            int code = deleteResp.getStatusLine().getStatusCode();
            if (code == 204 || code == 200 || code == 201) {
                logger.info("DELETE succeeded");
            } else {
                String data = IOUtils.toString(deleteResp.getEntity().getContent(), StandardCharsets.UTF_8);
                String reason = deleteResp.getStatusLine().getReasonPhrase();
                throw new CodedIOException(SparkCodes.ERR_SPARK_LIVY_CALL_FAILED,
                        "Livy call failed (HTTP status " + code + ", reason " + reason + ", response:  " + data);
            }
        }
    }

    /**
     * Failures are logged, not thrown, so close never hides an earlier exception in a
     * try-with-resources block.
     */
    @Override
    public void close() {
        try {
            httpClient.close();
            // Runs only if closing the client did not throw; otherwise the pool is left as is and
            // the warning is logged.
            connectionManager.shutdown();
        }
        catch (Exception e) {
            logger.warn("Failed to close REST client", e);
        }
    }

    /**
     * Static, so it is already set when instance methods log, even though it is declared last.
     */
    private static Logger logger = Logger.getLogger("dip.livy.rest.client");
}
