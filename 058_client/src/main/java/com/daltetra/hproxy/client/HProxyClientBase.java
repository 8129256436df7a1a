/*
 * Posts commands to an HProxy server over one pooled HTTP client and turns the JSON replies into
 * typed objects or exceptions. Each call JSON-encodes its parameters as URL-encoded form fields
 * and appends the secret key. It posts them to serverURL plus "/" plus cmd and reads the whole
 * body as UTF-8. A 200 reply is parsed into the requested type, and 403 or other codes become
 * HProxyException. Transport failures and unparseable error bodies become IOException. ping builds
 * on call, and Parameters offers chained map building.
 */
package com.daltetra.hproxy.client;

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
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

abstract class HProxyClientBase {
    /**
     * The logger is named after the runtime subclass, so messages carry the concrete client's
     * class.
     */
    protected Logger logger = Logger.getLogger(getClass());

    private String serverURL;
    private final String secretKey;
    private HttpClient client;
    /**
     * One pool serves the single client, and the constructor caps it at 100 connections in total
     * and 50 per route.
     */
    private PoolingClientConnectionManager connectionManager = new PoolingClientConnectionManager();

    protected HProxyClientBase(String serverURL, String secretKey) {
        this.serverURL = serverURL;
        this.secretKey = secretKey;
        connectionManager.setMaxTotal(100);
        connectionManager.setDefaultMaxPerRoute(50);
        this.client = new DefaultHttpClient(connectionManager);
    }

    protected void call(String cmd, Map<String, Object> parameters) throws IOException, HProxyException {
        // With Object.class a 200 body is still parsed and then discarded, so errors still surface
        // as exceptions.
        call(cmd, parameters, Object.class);
    }

    protected <T> T call(String cmd, Map<String, Object> parameters, Class<T> returnType) throws IOException, HProxyException {
        if (logger.isDebugEnabled()) {
        }

        try {
            T responseObject = null;
            List<NameValuePair> pairs = new ArrayList<NameValuePair>();
            Gson gson = new Gson();
            // Each parameter value is sent JSON-encoded as a form field
            for (Map.Entry<String, Object> param:parameters.entrySet()) {
                Object val = param.getValue();
                // Gson encodes every value, so the String abc is sent as "abc" with the quotes,
                // and null is sent as null.
                String serialized = gson.toJson(val);
                pairs.add(new BasicNameValuePair(param.getKey(), serialized));
            }
            // The key is appended after the caller's parameters, so a caller entry with the same
            // name would appear as a second field.
            pairs.add(new BasicNameValuePair("__shared_secret__", secretKey));

            HttpPost post = new HttpPost(serverURL + "/" + cmd);
            post.setEntity(new UrlEncodedFormEntity(pairs, "utf8"));

            HttpResponse forwardResp;
            final String body;
            try {
                forwardResp = client.execute(post);
                // The whole body is read into memory before the status is checked, so error bodies
                // are available below.
                body = IOUtils.toString(forwardResp.getEntity().getContent(), StandardCharsets.UTF_8);
            } catch (IllegalStateException e) {
                logger.warn("Connection problem", e);
                throw new IOException("Unable to connect to the HProxy server", e);
            } catch (IOException e) {
                logger.warn("Connection problem", e);
                throw new IOException("Unable to connect to the HProxy server", e);
            }

            int code = forwardResp.getStatusLine().getStatusCode();
            if (code != 200) {
                // A 403 is rejected before any parsing, so its body is ignored.
                if (code == 403) {
                    throw new HProxyException("Shared secret refused by the HProxy server");
                }

                // The HProxyException thrown inside is not a JsonSyntaxException, so it escapes
                // this catch unchanged.
                try {
                    JsonifiableError responseError = gson.fromJson(body, JsonifiableError.class);
                    HProxyException exception = new HProxyException(responseError);
                    logger.info("Call failed on HProxy server", exception);
                    throw exception;
                } catch (JsonSyntaxException e) {
                    logger.info("Invalid HProxy server response", e);
                    throw new IOException("Invalid HProxy server response");
                }
            } else {
                responseObject = gson.fromJson(body, returnType);
                // Gson yields null for an empty body or a literal null, and that is only logged
                // and returned to the caller.
                if (responseObject == null) {
                    logger.warn("Call returned null");
                } else if (logger.isDebugEnabled()) {
                }
                return responseObject;
            }
        } finally {
            if (logger.isDebugEnabled()) {
            }
        }
    }

    public boolean ping() {
        try {
            PingResponse pr = call("ping", new Parameters(), PingResponse.class);
            // The result is true only for a non-null response with ok set, while IOException and
            // HProxyException give false.
            return pr != null && pr.ok;
        } catch (IOException | HProxyException e) {
            return false;
        }
    }

    protected static class Parameters extends HashMap<String, Object> {
        private static final long serialVersionUID = 9201261293827222456L;

        /**
         * This puts the pair and returns the same map so calls can chain, and a repeated key keeps
         * its last value.
         */
        Parameters with(String k, Object v) {
            put(k, v);
            return this;
        }
    }
}
