/*
 * Builds HTTP requests against a backend base URL and puts a ticket header on every GET, POST, PUT
 * and DELETE, plus an execution-secret header when one is configured. Each of the four overridden
 * builders joins the base URI and the path with a slash. Each then sets the ticket, then the
 * optional secret, then the inherited extra headers, always in that order. Future polling goes to
 * a ticket-authenticated intercom endpoint through the inherited form-posting helper.
 */
package com.daltetra.dip.rpc;

import com.daltetra.common.rpc.InternalAPIClient;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.remoterun.RemoteRunEnvHelper;
import com.daltetra.dss.shadelib.org.apache.http.client.methods.HttpDelete;
import com.daltetra.dss.shadelib.org.apache.http.client.methods.HttpGet;
import com.daltetra.dss.shadelib.org.apache.http.client.methods.HttpPost;
import com.daltetra.dss.shadelib.org.apache.http.client.methods.HttpPut;
import com.daltetra.dss.shadelib.org.apache.http.client.methods.HttpRequestBase;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;

import org.apache.commons.lang.StringUtils;

public class TicketBasedIntercomAPIClient extends InternalAPIClient {

    private final String ticket;
    /**
     * May be null; the three-argument constructor passes null, and then no secret header is sent.
     */
    private final String executionSecretId;

    public TicketBasedIntercomAPIClient(String baseURL, String serverCert, String ticket, String executionSecretId) {
        super(baseURL, serverCert, false);
        this.ticket = ticket;
        this.executionSecretId = executionSecretId;
    }

    public TicketBasedIntercomAPIClient(String baseURL, String serverCert, String ticket) {
        this(baseURL, serverCert, ticket, null);
    }

    /**
     * Targets the loopback address over plain HTTP with no server certificate and no execution
     * secret, and uses the given value as the ticket. Integer.parseInt throws
     * NumberFormatException if the port variable is not a decimal integer.
     */
    public static TicketBasedIntercomAPIClient forLocalHost(String secret) {
        int port = Integer.parseInt(RemoteRunEnvHelper.getEnv("DKU_BACKEND_PORT"));
        return new TicketBasedIntercomAPIClient("http://127.0.0.1:" + port, null, secret);
    }

    @Override
    protected HttpGet newGet(String path) {
        HttpGet get = new HttpGet(baseURI + "/" + path);
        get.setHeader("X-DKU-APITicket", ticket);
        setAdditionalSecrets(get);
        setAdditionalHeadersInRequest(get);
        return get;
    }

    @Override
    protected HttpPost newPost(String path) {
        HttpPost post = new HttpPost(baseURI + "/" + path);
        post.setHeader("X-DKU-APITicket", ticket);
        setAdditionalSecrets(post);
        setAdditionalHeadersInRequest(post);
        return post;
    }

    @Override
    protected HttpPut newPut(String path) {
        HttpPut post = new HttpPut(baseURI + "/" + path);
        post.setHeader("X-DKU-APITicket", ticket);
        setAdditionalSecrets(post);
        setAdditionalHeadersInRequest(post);
        return post;
    }

    @Override
    protected HttpDelete newDelete(String path) {
        HttpDelete post = new HttpDelete(baseURI + "/" + path);
        post.setHeader("X-DKU-APITicket", ticket);
        setAdditionalSecrets(post);
        setAdditionalHeadersInRequest(post);
        return post;
    }

    /** Futures of the local backend are followed through the ticket-authenticated intercom API */
    @Override
    protected <T> FutureResponse<T> getFutureUpdate(String jobId, TypeToken<FutureResponse<T>> clazz) throws IOException {
        return postFormToJSON("/dip/api/tintercom/futures/get-update", clazz, "futureId", jobId);
    }

    /**
     * Skips the header when the id is null, empty or only whitespace, as StringUtils.isNotBlank
     * decides.
     */
    private void setAdditionalSecrets(HttpRequestBase request) {
        if (StringUtils.isNotBlank(executionSecretId)) {
            request.setHeader("X-DKU-ExecutionSecretId", executionSecretId);
        }
    }
}
