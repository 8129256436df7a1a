/*
 * Sends HTTP POST requests for integration handlers and returns the status code, reason phrase and
 * full body as a RequestResponse. The two JSON overloads and the form overload each build an
 * HttpPost, add an Authorization header only when one is given, and hand it to sendRequest.
 * sendRequest picks the proxy settings, checks the target URI against the IP blacklist, sets the
 * timeouts, and runs the request on a client from getClient. Every call creates and shuts down its
 * own connection manager, so requests share no connection state.
 */
package com.daltetra.dip.integrations;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.ProxySettings;
import com.daltetra.dip.security.DefaultRedirectStrategyWithIPBlacklist;
import com.daltetra.dip.security.IPBlacklistVerifier;
import com.daltetra.dip.util.ProxyUtils;
import com.daltetra.dip.utils.PerfUtils;
import com.daltetra.dss.shadelib.org.apache.commons.io.IOUtils;
import com.daltetra.dss.shadelib.org.apache.http.HttpResponse;
import com.daltetra.dss.shadelib.org.apache.http.NameValuePair;
import com.daltetra.dss.shadelib.org.apache.http.client.RedirectStrategy;
import com.daltetra.dss.shadelib.org.apache.http.client.entity.UrlEncodedFormEntity;
import com.daltetra.dss.shadelib.org.apache.http.client.methods.HttpPost;
import com.daltetra.dss.shadelib.org.apache.http.client.methods.HttpUriRequest;
import com.daltetra.dss.shadelib.org.apache.http.entity.ContentType;
import com.daltetra.dss.shadelib.org.apache.http.entity.StringEntity;
import com.daltetra.dss.shadelib.org.apache.http.impl.client.DefaultHttpClient;
import com.daltetra.dss.shadelib.org.apache.http.impl.conn.BasicClientConnectionManager;
import com.daltetra.dss.shadelib.org.apache.http.params.HttpConnectionParams;
import com.daltetra.dss.shadelib.org.apache.http.params.HttpParams;
import com.daltetra.dss.shadelib.org.apache.http.util.EntityUtils;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.apache.commons.codec.binary.Base64;
import org.jspecify.annotations.Nullable;

public abstract class AbstractHttpIntegrationEventHandler extends AbstractIntegrationEventHandler {

	/**
	 * Pass as the authorization argument to send no Authorization header, since each post method
	 * skips the header when the value is null.
	 */
	protected static final String NO_AUTH = null;
	
	/**
	 * Channel for HTTP integrations
	 */
	public static class HTTPChannelConfiguration implements IntegrationChannelParams {
		/**
		 * Proxy use is on by default for HTTP channels.
		 */
		public boolean useProxy = true;
	}
	
	protected RequestResponse postJsonRequest(String url, boolean useProxy, String json, @Nullable String authorization) throws IOException {
	    return postJsonRequest(URI.create(url), useProxy, json, authorization);
	}

	protected RequestResponse postJsonRequest(URI uri, boolean useProxy, String json, @Nullable String authorization) throws IOException {
		HttpPost request = new HttpPost(uri);
		request.setHeader("Content-Type", "application/json");
		request.setEntity(new StringEntity(json, ContentType.APPLICATION_JSON));
		if(authorization != null) {
			request.setHeader("Authorization", authorization);
		}
		return sendRequest(request, useProxy);
	}
	
	/**
	 * Parameters are form-encoded as UTF-8; unlike the JSON overloads, the URL string goes
	 * straight to HttpPost without URI.create.
	 */
	protected RequestResponse postRequest(String url, boolean useProxy, List<NameValuePair> postParameters, @Nullable String authorization) throws IOException {
		HttpPost request = new HttpPost(url);
		request.setEntity(new UrlEncodedFormEntity(postParameters, StandardCharsets.UTF_8));
		if(authorization != null) {
			request.setHeader("Authorization", authorization);
		}
		return sendRequest(request, useProxy);
	}

	protected RequestResponse sendRequest(HttpPost request, boolean useProxy) throws IOException {
        // Without a proxy an empty ProxySettings is used, so the blacklist check and the redirect
        // strategy still receive a non-null value.
        ProxySettings ps = new ProxySettings();
        if (useProxy) {
            ps = ApplicationConfigurator.getProxySettings();
        }

        // The check runs before any client is built, so a rejected URI fails without opening a
        // connection; redirects go through a strategy built from the same settings.
        IPBlacklistVerifier.validateUriNotBlacklisted(request.getURI().toString(), ps);

        RedirectStrategy callHttpRedirectStrategy = new DefaultRedirectStrategyWithIPBlacklist(ps);

		HttpParams httpParams = request.getParams();
		// Both values are in milliseconds: 20 seconds to connect and 20 seconds of socket read
		// inactivity.
		HttpConnectionParams.setConnectionTimeout(httpParams, 20000);
		HttpConnectionParams.setSoTimeout(httpParams, 20000);
		RequestResponse requestResponse;
		// Closing the client shuts down its connection manager, which happens after the inner
		// finally has released the entity.
		try (AutoCloseableClient client = getClient(useProxy, callHttpRedirectStrategy)) {
		    HttpResponse httpResponse = null;
		    try {
		        httpResponse = client.execute(request);
		        int code = httpResponse.getStatusLine().getStatusCode();
		        String reason = httpResponse.getStatusLine().getReasonPhrase();
		        // The body is read fully into a string here, before the entity is released in the
		        // finally block.
		        requestResponse = new RequestResponse(code, reason, getResponseAsText(httpResponse));
		    } finally {
		        // httpResponse stays null when execute throws, so there is nothing to release in
		        // that case.
		        if(httpResponse != null) {
		            EntityUtils.consumeQuietly(httpResponse.getEntity());
		        }
		    }
		}
		return requestResponse;
	}

    protected AutoCloseableClient getClient(boolean useProxy, RedirectStrategy strategy) {
        BasicClientConnectionManager connectionManager = new BasicClientConnectionManager();
        DefaultHttpClient client = new DefaultHttpClient(connectionManager);
        // The settings are read again from ApplicationConfigurator here rather than reusing the
        // ones sendRequest passed to the blacklist check.
        if (useProxy)
            ProxyUtils.applyProxySettings(ApplicationConfigurator.getProxySettings(), client);
        // A null strategy leaves the client's default redirect handling in place.
        if (strategy != null)
            client.setRedirectStrategy(strategy);

        return new AutoCloseableClient(connectionManager, client);
    }

    /**
     * Pairs a client with its own connection manager so try-with-resources releases both.
     */
    public static class AutoCloseableClient implements AutoCloseable {
        private final BasicClientConnectionManager connectionManager;
        private final DefaultHttpClient client;

        AutoCloseableClient(BasicClientConnectionManager connectionManager, DefaultHttpClient client) {
            this.connectionManager = connectionManager;
            client.addRequestInterceptor(PerfUtils.MARK_HTTP_REQUEST_INTERCEPTOR);
            this.client = client;
        }

        public HttpResponse execute(HttpUriRequest req) throws IOException {
            return client.execute(req);
        }

        /**
         * Shutting down the manager closes the connection it holds, so the client can't be used
         * afterwards.
         */
        @Override public void close() {
            connectionManager.shutdown();
        }
    }
	
	public static class RequestResponse extends Exception {
	    public final int statusCode;
	    public final String statusReason;
	    public final String content;
	    
	    public RequestResponse(int statusCode, String statusReason, String content) {
	        this.statusCode = statusCode;
	        this.statusReason = statusReason;
	        this.content = content;
        }
	    
	    public boolean isSuccess() {
	        // Only 200 and 202 count as success; for example 201 or 204 return false.
	        return statusCode == 200 || statusCode == 202;
	    }
	}

	/**
	 * Joins id and password with a colon, encodes them as UTF-8 and then Base64; for id a and
	 * password b the result is Basic YTpi.
	 */
	protected static String basicAccessAuthHeader(String id, String password) {
		return "Basic " + Base64.encodeBase64String((id + ":" + password).getBytes(StandardCharsets.UTF_8));
	}
    
    /**
     * A response without an entity yields an empty string; the body is always decoded as UTF-8,
     * whatever charset the server declares.
     */
    protected static String getResponseAsText(HttpResponse response) throws IOException {
        return response.getEntity() != null
                ? IOUtils.toString(response.getEntity().getContent(), StandardCharsets.UTF_8)
                : "";
    }

}
