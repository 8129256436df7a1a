/*
 * Adds a retry strategy for HTTP 429 to the HTTP client that the parent class builds. retryRequest
 * decides, per response, whether another attempt is made and stores the delay taken from
 * Retry-After in a thread-local. getRetryInterval, which the client calls after a positive
 * decision, takes that value out and clears it. Both calls must happen in that order on the same
 * thread, or the default delay is used.
 */
package com.daltetra.common.rpc;

import com.daltetra.dip.ProxySettings;
import com.daltetra.dss.shadelib.org.apache.http.Header;
import com.daltetra.dss.shadelib.org.apache.http.HttpResponse;
import com.daltetra.dss.shadelib.org.apache.http.client.ServiceUnavailableRetryStrategy;
import com.daltetra.dss.shadelib.org.apache.http.impl.client.HttpClientBuilder;
import com.daltetra.dss.shadelib.org.apache.http.protocol.HttpContext;

import org.apache.log4j.Logger;

/**
 * No authentication, and requests answered with HTTP 429 (too many requests) are sent again, up
 * to maxRetries times, after the delay the server gives in Retry-After (in seconds) or else after
 * defaultSleepSeconds.
 */
public class NoAuthThrottlingAPIClient extends NoAuthAPIClient {
    private static final int HTTP_TOO_MANY_REQUESTS = 429;

    private final int maxRetries;
    private final int defaultSleepSeconds;
    /** Delay before the retry just decided, in ms: set and read on the thread running the request */
    private final ThreadLocal<Long> nextRetryIntervalMs = new ThreadLocal<>();

    public NoAuthThrottlingAPIClient(String baseURI, boolean trustAllSSLCertificates, ProxySettings proxySettings,
                                     int connectTimeout, int socketTimeout, int maxRetries, int defaultSleepSeconds) {
        super(baseURI, trustAllSSLCertificates, proxySettings, connectTimeout, socketTimeout);
        this.maxRetries = maxRetries;
        this.defaultSleepSeconds = defaultSleepSeconds;
    }

    @Override
    protected void configureHttpClientBuilder(HttpClientBuilder builder) {
        builder.setServiceUnavailableRetryStrategy(new ServiceUnavailableRetryStrategy() {
            @Override
            public boolean retryRequest(HttpResponse response, int executionCount, HttpContext context) {
                // executionCount counts the attempts made so far, so with maxRetries 3 the check
                // passes at counts 1, 2 and 3: at most three retries, four requests in all.
                if (response.getStatusLine().getStatusCode() != HTTP_TOO_MANY_REQUESTS || executionCount > maxRetries) {
                    return false;
                }
                long sleepMs = retryAfterMs(response);
                logger.info("Request throttled (HTTP 429), retry " + executionCount + "/" + maxRetries + " in " + sleepMs + " ms");
                nextRetryIntervalMs.set(sleepMs);
                return true;
            }

            @Override
            public long getRetryInterval() {
                Long ms = nextRetryIntervalMs.get();
                // Removed on read so that a stale delay cannot carry over to a later request run
                // on the same thread.
                nextRetryIntervalMs.remove();
                // Falls back to the default only when retryRequest stored nothing on this thread.
                return ms != null ? ms : defaultSleepSeconds * 1000L;
            }
        });
    }

    private long retryAfterMs(HttpResponse response) {
        Header header = response.getFirstHeader("Retry-After");
        if (header != null && header.getValue() != null) {
            try {
                // Only the delta-seconds form is parsed: "30" gives 30000 ms, while an HTTP date
                // or other text throws NumberFormatException and falls through to the default.
                long seconds = Long.parseLong(header.getValue().trim());
                // Negative values are ignored the same way as unparsable ones.
                if (seconds >= 0) {
                    return seconds * 1000L;
                }
            } catch (NumberFormatException e) {
                logger.debug("Retry-After is not a number of seconds: " + header.getValue());
            }
        }
        return defaultSleepSeconds * 1000L;
    }

    private static Logger logger = Logger.getLogger("dku.api.intercom.client");
}
