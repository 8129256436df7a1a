/*
 * An InternalAPIClient whose request factories build GET, POST, PUT and DELETE requests to baseURI
 * joined to the path by a slash. Each request gets an HTTP Basic Authorization header made from
 * the fixed login and password, then goes through setAdditionalHeadersInRequest before it is
 * returned.
 */
package com.daltetra.common.rpc;

import com.daltetra.dss.shadelib.org.apache.http.HttpRequest;
import com.daltetra.dss.shadelib.org.apache.http.auth.AuthenticationException;
import com.daltetra.dss.shadelib.org.apache.http.auth.UsernamePasswordCredentials;
import com.daltetra.dss.shadelib.org.apache.http.client.methods.HttpDelete;
import com.daltetra.dss.shadelib.org.apache.http.client.methods.HttpGet;
import com.daltetra.dss.shadelib.org.apache.http.client.methods.HttpPost;
import com.daltetra.dss.shadelib.org.apache.http.client.methods.HttpPut;
import com.daltetra.dss.shadelib.org.apache.http.impl.auth.BasicScheme;

import org.apache.log4j.Logger;

public class BasicAuthAPIClient extends InternalAPIClient {
    public BasicAuthAPIClient(String baseURI, String login, String password) {
        super(baseURI, false);
        this.login = login;
        this.password = password;
    }

    /**
     * BasicScheme.authenticate returns a ready Authorization header holding the base64 of
     * login:password. Its checked AuthenticationException is turned into an Error, so the
     * factories declare no checked exception.
     */
    private void setAuth(HttpRequest method) {
        try {
            method.setHeader(new BasicScheme().authenticate(new UsernamePasswordCredentials(login, password), method, null));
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
        HttpDelete post = new HttpDelete(baseURI + "/" + path);
        setAuth(post);
        setAdditionalHeadersInRequest(post);
        return post;
    }

    /**
     * Kept as plain strings and encoded again for every request.
     */
    private String login;
    private String password;

    private static Logger logger = Logger.getLogger("dku.api.intercom.client");

}
