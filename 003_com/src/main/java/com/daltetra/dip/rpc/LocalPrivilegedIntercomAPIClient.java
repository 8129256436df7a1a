/*
 * Builds HTTP or HTTPS requests to a local service on the loopback address and signs each with the
 * shared secret header. The secret is not stored: it is looked up through SharedSecretUtils each
 * time a request is built, so a request carries whatever value that call returns at that moment.
 * The constructors chain down to the three-argument form, which picks the scheme and certificate
 * and may register an API ticket header through the base class.
 */
package com.daltetra.dip.rpc;

import com.daltetra.common.rpc.InternalAPIClient;
import com.daltetra.dip.security.rpc.EncryptedRPC;
import com.daltetra.dip.server.SharedSecretUtils;
import com.daltetra.dss.shadelib.org.apache.http.client.methods.HttpDelete;
import com.daltetra.dss.shadelib.org.apache.http.client.methods.HttpGet;
import com.daltetra.dss.shadelib.org.apache.http.client.methods.HttpPost;
import com.daltetra.dss.shadelib.org.apache.http.client.methods.HttpPut;

import org.apache.commons.lang.StringUtils;

public class LocalPrivilegedIntercomAPIClient extends InternalAPIClient {
    /**
     * Plain http, with no certificate and no API ticket.
     */
    public LocalPrivilegedIntercomAPIClient(int port) {
        this(port, false);
    }

    /** With encrypted set, talks https and trusts the Encrypted RPC certificate. */
    public LocalPrivilegedIntercomAPIClient(int port, boolean encrypted) {
        this(port, encrypted, null);
    }

    /** Same, also sending the given API ticket, when not blank, in the X-DKU-APITicket header. */
    public LocalPrivilegedIntercomAPIClient(int port, boolean encrypted, String apiTicket) {
        super((encrypted ? "https" : "http") + "://127.0.0.1:" + port, encrypted ? EncryptedRPC.getPEMCertificateText() : null, false);
        // A null, empty or whitespace-only ticket adds no header.
        if (StringUtils.isNotBlank(apiTicket)) {
            addHeader("X-DKU-APITicket", apiTicket);
        }
    }

    @Override
    protected HttpGet newGet(String path) {
        HttpGet get = new HttpGet(baseURI + "/" + path);
        // The secret header is set before the base class's additional headers are applied, the
        // same order used by the other three builders.
        get.setHeader("X-DKU-IPythonSharedSecret", SharedSecretUtils.getSharedSecret(false));
        setAdditionalHeadersInRequest(get);
        return get;
    }

    @Override
    protected HttpPost newPost(String path) {
        HttpPost post = new HttpPost(baseURI + "/" + path);
        post.setHeader("X-DKU-IPythonSharedSecret", SharedSecretUtils.getSharedSecret(false));
        setAdditionalHeadersInRequest(post);        return post;
    }

    @Override
    protected HttpPut newPut(String path) {
        HttpPut post = new HttpPut(baseURI + "/" + path);
        post.setHeader("X-DKU-IPythonSharedSecret", SharedSecretUtils.getSharedSecret(false));
        setAdditionalHeadersInRequest(post);        return post;
    }

    @Override
    protected HttpDelete newDelete(String path) {
        HttpDelete post = new HttpDelete(baseURI + "/" + path);
        post.setHeader("X-DKU-IPythonSharedSecret", SharedSecretUtils.getSharedSecret(false));
        setAdditionalHeadersInRequest(post);        return post;
    }

}
