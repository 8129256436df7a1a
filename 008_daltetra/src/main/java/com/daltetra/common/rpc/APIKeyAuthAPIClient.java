/*
 * Builds HTTP requests against a base URI that carry the API key as a Basic authorization header,
 * and turns error responses into IOExceptions with readable messages. Each of newGet, newPost,
 * newPut and newDelete joins baseURI and path with a slash, sets the auth header, then adds the
 * extra headers from InternalAPIClient. The response handlers check for 404 and 405 first, reading
 * the body into the exception, and otherwise defer to the parent, mapping JSON syntax errors from
 * both the plain and the shaded Gson into IOException. getPossibleBadInfraHint is appended to each
 * such message, so a subclass can add a hint.
 */
package com.daltetra.common.rpc;

import com.daltetra.dip.ProxySettings;
import com.daltetra.dip.utils.StringUtils;
import com.daltetra.dss.shadelib.org.apache.http.HttpRequest;
import com.daltetra.dss.shadelib.org.apache.http.HttpResponse;
import com.daltetra.dss.shadelib.org.apache.http.auth.AuthenticationException;
import com.daltetra.dss.shadelib.org.apache.http.auth.UsernamePasswordCredentials;
import com.daltetra.dss.shadelib.org.apache.http.client.methods.HttpDelete;
import com.daltetra.dss.shadelib.org.apache.http.client.methods.HttpGet;
import com.daltetra.dss.shadelib.org.apache.http.client.methods.HttpPost;
import com.daltetra.dss.shadelib.org.apache.http.client.methods.HttpPut;
import com.daltetra.dss.shadelib.org.apache.http.impl.auth.BasicScheme;
import com.google.common.base.Preconditions;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

/**
 * Authentication using HTTP Basic Auth
 *
 */
public class APIKeyAuthAPIClient extends InternalAPIClient {

    /**
     * Non-blank key set once by each constructor; it is used as the Basic auth user name with an
     * empty password.
     */
    protected String apiKey;

    /**
     * A null or blank key becomes null through nullIfBlank, so checkNotNull throws
     * NullPointerException with "API key is missing" and no client is built; the other two
     * constructors apply the same rule.
     */
    public APIKeyAuthAPIClient(String baseURI, String apiKey, boolean trustAllSSLCertificates) {
        super(baseURI, trustAllSSLCertificates);
        this.apiKey = Preconditions.checkNotNull(StringUtils.nullIfBlank(apiKey), "API key is missing");
    }

    public APIKeyAuthAPIClient(String baseURI, String apiKey, boolean trustAllSSLCertificates, ProxySettings proxySettings, int connectTimeout, int socketTimeout) {
        super(baseURI, trustAllSSLCertificates, proxySettings, connectTimeout, socketTimeout);
        this.apiKey = Preconditions.checkNotNull(StringUtils.nullIfBlank(apiKey), "API key is missing");
    }

    public APIKeyAuthAPIClient(String baseURI, String apiKey, boolean trustAllSSLCertificates, ProxySettings proxySettings, int connectTimeout, int socketTimeout, int connectionRequestTimeout) {
        super(baseURI, trustAllSSLCertificates, proxySettings, connectTimeout, socketTimeout, connectionRequestTimeout);
        this.apiKey = Preconditions.checkNotNull(StringUtils.nullIfBlank(apiKey), "API key is missing");
    }

    /**
     * BasicScheme encodes the key plus an empty password into one Authorization header, and
     * setHeader replaces any earlier one. AuthenticationException is not expected for a plain
     * credential pair, so it is rethrown as an unchecked Error rather than declared.
     */
    protected void setAuth(HttpRequest method) {
        try {
            method.setHeader(new BasicScheme().authenticate(new UsernamePasswordCredentials(apiKey, ""), method, null));
        } catch (AuthenticationException e) {
            throw new Error("impossible", e);
        }
    }

    @Override
    protected HttpGet newGet(String path) {
        HttpGet get = new HttpGet(baseURI + "/" + path);
        setAuth(get);
        setAdditionalHeadersInRequest(get);
        return get;
    }

    @Override
    protected HttpPost newPost(String path) {
        HttpPost post = new HttpPost(baseURI + "/" + path);
        setAuth(post);
        setAdditionalHeadersInRequest(post);
        return post;
    }

    @Override
    protected HttpPut newPut(String path) {
        HttpPut post = new HttpPut(baseURI + "/" + path);
        setAuth(post);
        setAdditionalHeadersInRequest(post);
        return post;
    }

    @Override
    protected HttpDelete newDelete(String path) {
        HttpDelete post = new HttpDelete(baseURI+ "/" + path);
        setAuth(post);
        setAdditionalHeadersInRequest(post);
        return post;
    }

    protected String getPossibleBadInfraHint() {
        return "";
    }

    /**
     * Reads the whole body as UTF-8 so the server's text ends up in the message; the exception is
     * returned, not thrown, so callers write throw handle404or405(...).
     */
    private IOException handle404or405(HttpResponse resp, int code) throws IOException {
        logger.warn("Got response code " + code);
        String s = IOUtils.toString(resp.getEntity().getContent(), StandardCharsets.UTF_8);
        return new IOException("Unexpected error " + code + " on command" + getPossibleBadInfraHint() + "\n---\nError :" + s);
    }

    private IOException handleJsonParseException(Exception e) {
        logger.error("Got response code 200 but incorrect JSON", e);
        return new IOException("Command returned unexpected JSON data" + getPossibleBadInfraHint(), e);
    }

    @Override
    public <T> T handleJSONResp(HttpResponse resp, Class<T> ofClazz) throws IOException {
        int code = resp.getStatusLine().getStatusCode();
        // Checked before delegating, so for these two codes the parent handler is never called.
        if (code == 404 || code == 405) {
            throw handle404or405(resp, code);
        }
        try {
            return super.handleJSONResp(resp, ofClazz);
        } catch (JsonSyntaxException | com.daltetra.dss.shadelib.com.google.gson.JsonSyntaxException e) {
            throw handleJsonParseException(e);
        }
    }

    @Override
    public <T> T handleJSONResp(HttpResponse resp, TypeToken<T> ofClazz) throws IOException {
        int code = resp.getStatusLine().getStatusCode();
        if (code == 404 || code == 405) {
            throw handle404or405(resp, code);
        }
        try {
            return super.handleJSONResp(resp, ofClazz);
        } catch (JsonSyntaxException | com.daltetra.dss.shadelib.com.google.gson.JsonSyntaxException e) {
            throw handleJsonParseException(e);
        }
    }

    @Override
    public String handleStringResp(HttpResponse resp) throws IOException {
        int code = resp.getStatusLine().getStatusCode();
        // Same 404/405 rule as the JSON handlers; other codes go to the parent unchanged.
        if (code == 404 || code == 405) {
            throw handle404or405(resp, code);
        }
        return super.handleStringResp(resp);
    }

    /**
     * Shared logger for the warnings and errors written by the handlers above.
     */
    private static Logger logger = Logger.getLogger("dku.api.intercom.client");
}
