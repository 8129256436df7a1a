/*
 * Sends commands to an HProxy server as HTTP POST requests and decodes the JSON replies. The
 * constructor builds one pooled HTTP client that every call reuses. call serializes each parameter
 * value to JSON and posts the values as URL-encoded form fields, together with the shared secret,
 * to serverURL/cmd. It then parses a 200 body into the requested type. A 403 becomes an
 * HProxyException about the secret, any other status is read as a JsonifiableError and rethrown as
 * HProxyException, and transport failures become IOException. ping builds on call and turns every
 * failure into false, while Parameters gives subclasses a chainable map for building arguments.
 */
package com.daltetra.hproxy.client;

import com.daltetra.dss.shadelib.org.apache.commons.io.IOUtils;
import com.daltetra.dss.shadelib.org.apache.http.HttpResponse;
import com.daltetra.dss.shadelib.org.apache.http.NameValuePair;
import com.daltetra.dss.shadelib.org.apache.http.client.HttpClient;
import com.daltetra.dss.shadelib.org.apache.http.client.entity.UrlEncodedFormEntity;
import com.daltetra.dss.shadelib.org.apache.http.client.methods.HttpPost;
import com.daltetra.dss.shadelib.org.apache.http.impl.client.DefaultHttpClient;
import com.daltetra.dss.shadelib.org.apache.http.impl.conn.PoolingClientConnectionManager;
import com.daltetra.dss.shadelib.org.apache.http.message.BasicNameValuePair;
import com.daltetra.hproxy.model.JsonifiableError;
import com.daltetra.hproxy.model.PingResponse;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

abstract class HProxyClientBase {
    
    /**
     * Created from getClass(), so log lines carry the concrete subclass name rather than this base
     * class.
     */
    protected Logger logger;
    /**
     * The pool behind the single shared client; its limits are set in the constructor before the
     * client is built on it.
     */
    private PoolingClientConnectionManager connectionManager = new PoolingClientConnectionManager();
    private HttpClient client;

    private String serverURL;
    /**
     * Sent as a form field with every request made by call.
     */
    private final String secretKey;
    
    protected HProxyClientBase(String serverURL, String secretKey) {
        this.logger = Logger.getLogger(getClass());
        this.serverURL = serverURL;
        this.secretKey = secretKey;
        // Caps the pool at 100 connections overall and 50 per route, so calls to one server never
        // hold more than 50 connections at once.
        connectionManager.setMaxTotal(100);
        connectionManager.setDefaultMaxPerRoute(50);
        client = new DefaultHttpClient(connectionManager);
    }
    
    /* 
     * Call a remote HTTP method with arguments that will be serialized to JSON
     */
    protected void call(String cmd, Map<String, Object> parameters) throws IOException, HProxyException {
        // Passing Object.class still parses a 200 body and still raises every error the
        // three-argument form raises, but the parsed value is dropped.
        call(cmd, parameters, Object.class);
    }
    
    /**
     * Returns null when a 200 body is the JSON literal null or is empty, since Gson yields null
     * for both; that case is only logged as a warning, so callers must check for it.
     */
    @SuppressWarnings("unchecked")
    protected <T> T call(String cmd, Map<String, Object> parameters, Class<T> returnType) throws IOException, HProxyException {
        if (logger.isDebugEnabled()) {
        }
        try {
            T responseObject = null;
            List<NameValuePair> pairs = new ArrayList<NameValuePair>();
            
            // The parameter marshalling is done using JSON.
            Gson gson = new Gson();
            
            // Every value is JSON-encoded, including Strings, so a String abc is sent as "abc"
            // with its quotes, and a null value is sent as the text null.
            for(Map.Entry<String,Object> param : parameters.entrySet()) {
                Object val = param.getValue();
                
                String serialized = gson.toJson(val);
                
                pairs.add(new BasicNameValuePair(param.getKey(), serialized));
            }
            // Added last, after the caller's parameters, so every request carries it whatever the
            // map holds.
            pairs.add(new BasicNameValuePair("__shared_secret__", secretKey));

            // cmd is joined with a single slash, so a serverURL that already ends in / produces a
            // double slash in the path.
            HttpPost post = new HttpPost(serverURL + "/" + cmd);
            post.setEntity(new UrlEncodedFormEntity(pairs, "utf8"));
            HttpResponse forwardResp;
            String body;
            try {
                forwardResp = client.execute(post);
                // The body is read in full before the status is checked, so error bodies are
                // available for parsing below.
                body = IOUtils.toString(forwardResp.getEntity().getContent(), StandardCharsets.UTF_8);
            } catch (IllegalStateException e) {
                logger.warn("Connection problem", e);
                throw new IOException("Unable to connect to the HProxy server", e);
            } catch (IOException e) {
                logger.warn("Connection problem", e);
                throw new IOException("Unable to connect to the HProxy server", e);
            }
            int code = forwardResp.getStatusLine().getStatusCode();
            
            if (code != HttpURLConnection.HTTP_OK) {
                // Checked before any parsing, so the body of a 403 reply is ignored.
                if (code == HttpURLConnection.HTTP_FORBIDDEN) {
                    // Special case shared secret incorrect
                    throw new HProxyException("Shared secret refused by the HProxy server");
                }
                try {
                    // A body that is not valid JSON goes to the JsonSyntaxException branch;
                    // otherwise only the server's message is kept in the new exception.
                    final JsonifiableError responseError = gson.fromJson(body, JsonifiableError.class);
                    final HProxyException exception = new HProxyException(responseError);
                    logger.info("Call failed on HProxy server", exception);
                    throw exception;
                } catch (JsonSyntaxException e) {
                    logger.info("Invalid HProxy server response", e);
                    // The parse error is logged but not chained as the cause of this IOException.
                    throw new IOException("Invalid HProxy server response");
                }
            } else {
                responseObject = gson.fromJson(body, returnType);
                if (responseObject == null) {
                    logger.warn("Call returned null");
                } else if (logger.isDebugEnabled()) {
                }
            }
            return responseObject;
        } finally {
            if (logger.isDebugEnabled()) {
            }
        }
    }

    public boolean ping()  {
        try {
            PingResponse pr = call("ping", new Parameters(), PingResponse.class);
            // A null reply or ok left false both count as a failed ping.
            return pr != null && pr.ok;
        } catch (IOException | HProxyException e) {
            // Failures are reported only as false; any logging comes from call.
            return false;
        }
    }
    
    /**
     * A convenient HashMap of string to object, to pass parameters
     */
    protected static class Parameters extends HashMap<String, Object> {
        private static final long serialVersionUID = 9201261293827222456L;

        /**
         * Returns the same map so arguments chain, for example new Parameters().with("id",
         * x).with("limit", 10); a repeated key keeps the last value.
         */
        Parameters with(String key, Object value) {
            put(key, value);
            return this;
        }
    }
}
