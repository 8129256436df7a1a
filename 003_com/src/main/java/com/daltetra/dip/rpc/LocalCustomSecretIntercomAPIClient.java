/*
 * Builds HTTP requests to a service on the loopback address at a given port. Each request carries
 * one header whose name and value the caller supplies at construction. Each of the four builders
 * joins the path to the base URI with a slash, sets that header, then applies the base class's
 * additional headers before returning the request.
 */
package com.daltetra.dip.rpc;

import com.daltetra.common.rpc.InternalAPIClient;
import com.daltetra.dss.shadelib.org.apache.http.client.methods.HttpDelete;
import com.daltetra.dss.shadelib.org.apache.http.client.methods.HttpGet;
import com.daltetra.dss.shadelib.org.apache.http.client.methods.HttpPost;
import com.daltetra.dss.shadelib.org.apache.http.client.methods.HttpPut;

public class LocalCustomSecretIntercomAPIClient extends InternalAPIClient {

    /**
     * Fixed for the client's lifetime, so every request this client builds carries the same header
     * name and value.
     */
    private final String secretHeader;
    private final String secret;

    public LocalCustomSecretIntercomAPIClient(int port, String secretHeader, String secret) {
        super("http://127.0.0.1:"+port, null, false);
        this.secretHeader = secretHeader;
        this.secret = secret;
    }

    @Override
    protected HttpGet newGet(String path) {
        HttpGet get = new HttpGet(baseURI + "/" + path);
        get.setHeader(secretHeader, secret);
        setAdditionalHeadersInRequest(get);
        return get;
    }

    @Override
    protected HttpPost newPost(String path) {
        HttpPost post = new HttpPost(baseURI + "/" + path);
        post.setHeader(secretHeader, secret);
        setAdditionalHeadersInRequest(post);
        return post;
    }

    @Override
    protected HttpPut newPut(String path) {
        HttpPut post = new HttpPut(baseURI + "/" + path);
        post.setHeader(secretHeader, secret);
        setAdditionalHeadersInRequest(post);
        return post;
    }

    @Override
    protected HttpDelete newDelete(String path) {
        HttpDelete post = new HttpDelete(baseURI + "/" + path);
        post.setHeader(secretHeader, secret);
        setAdditionalHeadersInRequest(post);
        return post;
    }

}
