/*
 * Builds HTTP requests to a service on a host and port the caller gives. Each request carries the
 * same shared secret header used by the privileged local client. Unlike that client, the secret is
 * fixed at construction, and the scheme is always plain http with no certificate passed to the
 * base class.
 */
package com.daltetra.dip.rpc;

import com.daltetra.common.rpc.InternalAPIClient;
import com.daltetra.dss.shadelib.org.apache.http.client.methods.HttpDelete;
import com.daltetra.dss.shadelib.org.apache.http.client.methods.HttpGet;
import com.daltetra.dss.shadelib.org.apache.http.client.methods.HttpPost;
import com.daltetra.dss.shadelib.org.apache.http.client.methods.HttpPut;

public class RemoteIntercomAPIClient extends InternalAPIClient {
    /**
     * Assigned only in the constructor and sent unchanged on every request.
     */
    private String sharedSecret;
    public RemoteIntercomAPIClient(String host, int port, String sharedSecret) {
        super("http://"+host+":"+port, null, false);
        this.sharedSecret = sharedSecret;
    }

    @Override
    protected HttpGet newGet(String path) {
        HttpGet get = new HttpGet(baseURI + "/" + path);
        get.setHeader("X-DKU-IPythonSharedSecret", sharedSecret);
        setAdditionalHeadersInRequest(get);
        return get;
    }

    @Override
    protected HttpPost newPost(String path) {
        HttpPost post = new HttpPost(baseURI + "/" + path);
        post.setHeader("X-DKU-IPythonSharedSecret", sharedSecret);
        setAdditionalHeadersInRequest(post);        return post;
    }

    @Override
    protected HttpPut newPut(String path) {
        HttpPut post = new HttpPut(baseURI + "/" + path);
        post.setHeader("X-DKU-IPythonSharedSecret", sharedSecret);
        setAdditionalHeadersInRequest(post);        return post;
    }

    @Override
    protected HttpDelete newDelete(String path) {
        HttpDelete post = new HttpDelete(baseURI + "/" + path);
        post.setHeader("X-DKU-IPythonSharedSecret", sharedSecret);
        setAdditionalHeadersInRequest(post);        return post;
    }

}
