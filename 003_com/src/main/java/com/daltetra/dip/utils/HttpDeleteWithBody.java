package com.daltetra.dip.utils;

import com.daltetra.dss.shadelib.org.apache.http.client.methods.HttpEntityEnclosingRequestBase;

import java.net.URI;

/**
 * An HTTP DELETE request that carries a body (some services, such as Elasticsearch, expect one).
 */
public class HttpDeleteWithBody extends HttpEntityEnclosingRequestBase {
    public HttpDeleteWithBody(String uri) {
        setURI(URI.create(uri));
    }

    @Override
    public String getMethod() {
        return "DELETE";
    }
}
