/*
 * HTTP JSON client for extension code that turns failures judged retryable into
 * CustomLLMClient.RetryableException. Both execute paths, plain and streamed, go through
 * wrapExecute, which calls the parent method and sorts any exception it throws.
 */
package com.daltetra.dip.llm.custom;

import com.daltetra.common.rpc.ExternalJSONAPIClient;
import com.daltetra.common.stereotype.RoutinelyUsedInExtensionCode;
import com.daltetra.dip.ProxySettings;
import com.daltetra.dip.llm.utils.OnlineLLMUtils;
import com.daltetra.dss.shadelib.org.apache.http.client.ResponseHandler;
import com.daltetra.dss.shadelib.org.apache.http.client.methods.HttpRequestBase;
import com.daltetra.dss.shadelib.org.apache.http.client.methods.HttpUriRequest;

import java.io.IOException;
import java.util.concurrent.Callable;

@RoutinelyUsedInExtensionCode
public class RateLimitingJSONAPIClient extends ExternalJSONAPIClient {

    @RoutinelyUsedInExtensionCode
    public RateLimitingJSONAPIClient(
            String baseURI,
            String serverCertPEM,
            boolean trustAllSSLCertificates,
            ProxySettings proxySettings) {
        super(baseURI, serverCertPEM, trustAllSSLCertificates, proxySettings);
    }

    @Override
    protected <T> T execute(HttpUriRequest httpUriRequest, ResponseHandler<T> responseHandler) throws IOException {
        return wrapExecute(() -> super.execute(httpUriRequest, responseHandler));
    }

    @Override
    protected ExternalJSONAPIClient.EntityAndRequest executeStream(HttpRequestBase httpRequest) throws IOException {
        return wrapExecute(() -> super.executeStream(httpRequest));
    }

    /**
     * Overridable, so subclasses can change which errors count as retryable; by default it defers
     * to OnlineLLMUtils.
     */
    protected boolean isRetryableException(Exception e) {
        return OnlineLLMUtils.isRetryableException(e);
    }

    /**
     * Retryable errors are wrapped first. Any other IOException or RuntimeException is rethrown as
     * it is. Any remaining checked exception is wrapped in a RuntimeException, because
     * Callable.call may throw any Exception.
     */
    private <R> R wrapExecute(Callable<R> callable) throws IOException {
        try {
            return callable.call();
        } catch (Exception e) {
            if (isRetryableException(e)) {
                throw new CustomLLMClient.RetryableException(e);
            }
            if (e instanceof IOException) {
                throw (IOException) e;
            } else if (e instanceof RuntimeException) {
                throw (RuntimeException) e;
            } else {
                throw new RuntimeException(e);
            }
        }
    }

}
