/*
 * Builds the same four kinds of request as the API key client but sends no credentials: each
 * factory joins baseURI and path with a slash and adds only the extra headers from
 * InternalAPIClient. Response handling is left entirely to the parent, so 404 and 405 responses
 * get no special treatment here.
 */
package com.daltetra.common.rpc;

import com.daltetra.dip.ProxySettings;
import com.daltetra.dss.shadelib.org.apache.http.client.methods.HttpDelete;
import com.daltetra.dss.shadelib.org.apache.http.client.methods.HttpGet;
import com.daltetra.dss.shadelib.org.apache.http.client.methods.HttpPost;
import com.daltetra.dss.shadelib.org.apache.http.client.methods.HttpPut;

import org.apache.log4j.Logger;

/**
 * No authentication
 *
 */
public class NoAuthAPIClient extends InternalAPIClient {

    public NoAuthAPIClient(String baseURI, boolean trustAllSSLCertificates) {
        super(baseURI, trustAllSSLCertificates);
    }

    public NoAuthAPIClient(String baseURI, boolean trustAllSSLCertificates, ProxySettings proxySettings, int connectTimeout, int socketTimeout) {
        super(baseURI, trustAllSSLCertificates, proxySettings, connectTimeout, socketTimeout);
    }

    @Override
    protected HttpGet newGet(String path) {
        HttpGet get = new HttpGet(baseURI + "/" + path);
        setAdditionalHeadersInRequest(get);
        return get;
    }

    @Override
    protected HttpPost newPost(String path) {
        HttpPost post = new HttpPost(baseURI + "/" + path);
        setAdditionalHeadersInRequest(post);
        return post;
    }

    @Override
    protected HttpPut newPut(String path) {
        HttpPut post = new HttpPut(baseURI + "/" + path);
        setAdditionalHeadersInRequest(post);
        return post;
    }

    @Override
    protected HttpDelete newDelete(String path) {
        HttpDelete post = new HttpDelete(baseURI+ "/" + path);
        setAdditionalHeadersInRequest(post);
        return post;
    }

    private static Logger logger = Logger.getLogger("dku.api.intercom.client");
}
