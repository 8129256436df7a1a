/*
 * Sends JSON requests to the Bedrock Mantle HTTP API and signs each one with AWS Signature Version
 * 4 just before it goes out. The constructor gives the parent client its base URL and retry
 * behaviour, and newPost builds JSON POSTs. Both the blocking execute and the streaming
 * executeStream pass through signRequest first. Signing copies the Apache request into an AWS SDK
 * request, buffers the body so it can be both hashed and sent, and writes the signed header set
 * back onto the Apache request.
 */
package com.daltetra.dip.llm.online.bedrock;

import com.daltetra.common.rpc.ExternalJSONAPIClient;
import com.daltetra.dip.ProxySettings;
import com.daltetra.dip.connections.AbstractLLMConnection;
import com.daltetra.dip.llm.utils.OnlineLLMUtils;
import com.daltetra.dss.shadelib.org.apache.http.Header;
import com.daltetra.dss.shadelib.org.apache.http.HttpEntity;
import com.daltetra.dss.shadelib.org.apache.http.HttpEntityEnclosingRequest;
import com.daltetra.dss.shadelib.org.apache.http.client.ResponseHandler;
import com.daltetra.dss.shadelib.org.apache.http.client.methods.HttpPost;
import com.daltetra.dss.shadelib.org.apache.http.client.methods.HttpRequestBase;
import com.daltetra.dss.shadelib.org.apache.http.client.methods.HttpUriRequest;
import com.daltetra.dss.shadelib.org.apache.http.entity.ByteArrayEntity;
import com.daltetra.dss.shadelib.org.apache.http.entity.ContentType;
import com.daltetra.dss.shadelib.org.apache.http.message.BasicHeader;
import com.daltetra.dss.shadelib.org.apache.http.util.EntityUtils;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.auth.credentials.AwsCredentials;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.http.ContentStreamProvider;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.http.SdkHttpFullRequest;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.http.SdkHttpMethod;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.http.auth.aws.signer.AwsV4HttpSigner;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.http.auth.spi.signer.SignRequest;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.http.auth.spi.signer.SignedRequest;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URI;

import org.apache.commons.lang.StringUtils;

public class BedrockMantleJSONAPIClient extends ExternalJSONAPIClient {

    /**
     * Service name placed in the SigV4 credential scope. The server checks it together with
     * region, so a mismatch fails signature verification.
     */
    private static final String MANTLE_SERVICE_NAME = "bedrock-mantle";

    private final AwsCredentialsProvider credentialsProvider;
    private final String region;

    /**
     * Credentials are resolved from the provider on every signed request, not at construction.
     */
    public BedrockMantleJSONAPIClient(String region,
                                      AwsCredentialsProvider credentialsProvider,
                                      AbstractLLMConnection.HTTPBasedLLMNetworkSettings networkSettings,
                                      ProxySettings proxySettings,
                                      boolean trustAllSSLCertificates,
                                      String customMantleURL) {
        // The second argument is passed as null. Authentication comes from per-request signing
        // rather than from anything set on the parent client.
        super(getBaseURL(region, customMantleURL),
                null,
                trustAllSSLCertificates,
                proxySettings,
                OnlineLLMUtils.getLLMResponseRetryStrategy(networkSettings),
                builder -> OnlineLLMUtils.add429RetryStrategy(builder, networkSettings));
        this.region = region;
        this.credentialsProvider = credentialsProvider;
    }

    static String getBaseURL(String region, String customMantleURL) {
        String baseURL = (customMantleURL != null && !customMantleURL.isBlank()) ? customMantleURL : "https://bedrock-mantle." + region + ".api.aws";
        return StringUtils.stripEnd(baseURL, "/");
    }

    @Override
    protected HttpPost newPost(String path) throws Exception {
        // All leading slashes are removed, so "/anthropic/v1/messages" reaches the parent as
        // "anthropic/v1/messages".
        HttpPost post = super.newPost(StringUtils.stripStart(path, "/"));
        post.addHeader("Content-Type", "application/json");
        return post;
    }

    @Override
    protected <T> T execute(HttpUriRequest httpUriRequest, ResponseHandler<T> responseHandler) throws IOException {
        // Signing must come last, after every header and the body are set. Anything changed after
        // this point would not match the signature.
        signRequest((HttpRequestBase) httpUriRequest);
        return super.execute(httpUriRequest, responseHandler);
    }

    @Override
    protected EntityAndRequest executeStream(HttpRequestBase httpRequest) throws IOException {
        signRequest(httpRequest);
        return super.executeStream(httpRequest);
    }

    private void signRequest(HttpRequestBase request) throws IOException {
        URI uri = request.getURI();
        SdkHttpFullRequest.Builder fullRequestBuilder = SdkHttpFullRequest.builder()
                .uri(uri)
                .method(SdkHttpMethod.fromValue(request.getMethod()));

        // Every header already on the request is copied in, so all of them are covered by the
        // signature.
        for (Header header : request.getAllHeaders()) {
            fullRequestBuilder.appendHeader(header.getName(), header.getValue());
        }

        // Null when there is no body, such as a request without an entity; the signer then works
        // without a payload.
        byte[] payload = extractRepeatablePayloadWhenAvailable(request);
        AwsCredentials credentials = this.credentialsProvider.resolveCredentials();

        // The SDK signer returns a copy of the request with the signing headers added; the
        // original builder is left unchanged.
        SignedRequest signedRequest = AwsV4HttpSigner.create().sign(r -> r
                .identity(credentials)
                .request(fullRequestBuilder.build())
                .payload(payload == null ? null : (ContentStreamProvider) () -> new ByteArrayInputStream(payload))
                .putProperty(AwsV4HttpSigner.SERVICE_SIGNING_NAME, MANTLE_SERVICE_NAME)
                .putProperty(AwsV4HttpSigner.REGION_NAME, this.region));

        // Replaces the whole header set, so the request carries exactly the headers that were
        // signed.
        request.setHeaders(toApacheHeaders(signedRequest));
    }

    /**
     * A header with several values is collapsed into one comma-joined value; for example ["a","b"]
     * becomes "a,b".
     */
    private static BasicHeader[] toApacheHeaders(SignedRequest signedRequest) {
        return signedRequest.request().headers().entrySet().stream()
                .map(e -> new BasicHeader(e.getKey(), String.join(",", e.getValue())))
                .toArray(BasicHeader[]::new);
    }

    /**
     * Reading the entity may consume a one-shot stream, so the body is swapped for an in-memory
     * copy. That copy can then be read again when the request is actually sent.
     */
    private static byte[] extractRepeatablePayloadWhenAvailable(HttpRequestBase request) throws IOException {
        if (request instanceof HttpEntityEnclosingRequest entityRequest) {
            HttpEntity entity = entityRequest.getEntity();
            if (entity == null) {
                return null;
            }

            // Loads the whole body into memory. Request size is therefore bounded by heap, which
            // suits JSON payloads.
            byte[] payload = EntityUtils.toByteArray(entity);
            ByteArrayEntity repeatableEntity = buildRepeatableEntity(payload, entity);
            entityRequest.setEntity(repeatableEntity);
            return payload;
        }
        return null;
    }

    /**
     * Keeps the original content type and content encoding so that the replacement entity produces
     * the same headers the original would have.
     */
    private static ByteArrayEntity buildRepeatableEntity(byte[] payload, HttpEntity originalEntity) {
        ByteArrayEntity repeatableEntity = new ByteArrayEntity(payload);
        ContentType contentType = ContentType.get(originalEntity);
        if (contentType != null) {
            repeatableEntity.setContentType(contentType.toString());
        }
        Header contentEncoding = originalEntity.getContentEncoding();
        if (contentEncoding != null) {
            repeatableEntity.setContentEncoding(contentEncoding);
        }
        return repeatableEntity;
    }
}
