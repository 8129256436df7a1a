/*
 * Builds the retry behaviour for HTTP calls to online LLM services. A client from
 * getExternalJSONClientWithRetryStrategy gets three layers. A status-code strategy retries 429,
 * 502, 503 and any configured extra codes. A SafeRetryHandler retries network-level IOExceptions
 * until the connection's close callback reports closed. A response strategy retries only when a
 * 2xx response broke while being read over a closed connection. All three share the maxRetries
 * limit and sleep on the calling thread with exponential backoff before returning true, while
 * isRetryableException applies the same classification for callers that handle thrown errors
 * themselves.
 */
package com.daltetra.dip.llm.utils;

import com.daltetra.common.rpc.ExternalJSONAPIClient;
import com.daltetra.common.rpc.ExternalJSONAPIClient.CloseCallback;
import com.daltetra.common.rpc.ExternalJSONAPIClient.CustomHttpClientBuilder;
import com.daltetra.common.rpc.ExternalJSONAPIClient.JSONAPIClientException;
import com.daltetra.common.rpc.ExternalJSONAPIClient.ResponseRetryStrategy;
import com.daltetra.common.stereotype.RoutinelyUsedInExtensionCode;
import com.daltetra.dip.ProxySettings;
import com.daltetra.dip.connections.AbstractLLMConnection.HTTPBasedLLMNetworkSettings;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dss.shadelib.org.apache.http.ConnectionClosedException;
import com.daltetra.dss.shadelib.org.apache.http.HttpResponse;
import com.daltetra.dss.shadelib.org.apache.http.NoHttpResponseException;
import com.daltetra.dss.shadelib.org.apache.http.client.HttpRequestRetryHandler;
import com.daltetra.dss.shadelib.org.apache.http.client.ServiceUnavailableRetryStrategy;
import com.daltetra.dss.shadelib.org.apache.http.conn.ConnectTimeoutException;
import com.daltetra.dss.shadelib.org.apache.http.impl.client.HttpClientBuilder;
import com.daltetra.dss.shadelib.org.apache.http.protocol.HttpContext;

import java.io.IOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.Set;
import java.util.function.Consumer;

import org.jspecify.annotations.Nullable;

public class OnlineLLMUtils {

	/**
	 * The delay grows geometrically from the first retry. With initialRetryDelayMS=1000 and factor
	 * 2, executionCount 1, 2 and 3 give 1000, 2000 and 4000 ms, and the long cast truncates any
	 * fractional milliseconds.
	 */
	public static long backoffDelay(HTTPBasedLLMNetworkSettings s, int executionCount) {
		return (long) (s.initialRetryDelayMS * Math.pow(s.retryDelayScalingFactor, executionCount-1));
	}
	
	@RoutinelyUsedInExtensionCode
	public static boolean retryRequired(int statusCode) {
		// Passing an empty set means only the built-in codes 429, 502 and 503 trigger a retry.
		return retryRequired(statusCode, Set.of());
	}
	
	public static boolean retryRequired(int statusCode, @Nullable HTTPBasedLLMNetworkSettings networkSettings) {
		// Null settings mean no extra codes, since the private overload treats a null set as
		// empty.
		Set<Integer> additionalHTTPCodesToRetryOn = networkSettings != null ? networkSettings.additionalHttpCodesToRetryOn : null;
		return retryRequired(statusCode, additionalHTTPCodesToRetryOn);
	}
	
	private static boolean retryRequired(int statusCode, @Nullable Set<Integer> additionalHTTPCodesToRetryOn) {
		return statusCode == 429 || statusCode == 502 || statusCode == 503 || (additionalHTTPCodesToRetryOn != null && additionalHTTPCodesToRetryOn.contains(statusCode));
	}
	
	/**
	 * Blocks the calling thread. On interrupt it restores the interrupt flag and returns early
	 * instead of throwing, and every caller then still returns true and retries.
	 */
	private static void backoffSleep(HTTPBasedLLMNetworkSettings s, int executionCount) {
		long backoffDelay = backoffDelay(s, executionCount);
		logger.infoV("Backing-off retry, executionCount=%d, will retry after delay=%d", executionCount, backoffDelay);
		try {
			Thread.sleep(backoffDelay);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			logger.info("Interrupted while sleeping");
		}
	}

	/**
	 * Handles IOExceptions raised while sending a request. When cb is null, isClosed always
	 * reports false, so only the retry count limits retries.
	 */
	static class SafeRetryHandler implements HttpRequestRetryHandler {

		private CloseCallback cb;
		private HTTPBasedLLMNetworkSettings networkSettings;

		public SafeRetryHandler(CloseCallback closeCallback, HTTPBasedLLMNetworkSettings settings) {
			this.cb = closeCallback;
			this.networkSettings = settings;
		}

		public boolean isClosed() {
			if (cb!=null) {
				return cb.isClosed();
			} else {
				return false;
			}
		}

		@Override
		public boolean retryRequest(IOException exception, int executionCount, HttpContext context) {
			if (isClosed()) {
				logger.info("LLM connection has been closed or interrupted. Not retrying");
				return false;
			}
	        // Apache HttpClient passes executionCount starting at 1 for the first failure, so
	        // maxRetries=3 allows retries after failures 1 to 3 and gives up on the fourth.
	        if (executionCount <= networkSettings.maxRetries) {
	        	logger.infoV("Request to the LLM failed with exception %s. Retrying. Count=%d/%d", ExceptionUtils.getMessageWithCauses(exception), executionCount, this.networkSettings.maxRetries);
	        	backoffSleep(this.networkSettings, executionCount);
	            return true;
	        } else {
	            return false;
	        }
		}
	}

	@RoutinelyUsedInExtensionCode
	public static void add429RetryStrategy(HttpClientBuilder builder, HTTPBasedLLMNetworkSettings networkSettings) {

		ServiceUnavailableRetryStrategy serviceUnavailableRetryStrategy = new ServiceUnavailableRetryStrategy() {
			@Override
			public boolean retryRequest(HttpResponse response, int executionCount, HttpContext context) {
				// Covers every status above 299 within the retry budget and logs before checking
				// retryability. A 404, for example, is logged as "considering retry" and then
				// returns false.
				if (response.getStatusLine().getStatusCode() > 299 && executionCount <= networkSettings.maxRetries) {
					logger.infoV("Request to the LLM failed with status %d. Considering retry. Count=%d/%d", response.getStatusLine().getStatusCode(), executionCount, networkSettings.maxRetries);
					if (retryRequired(response.getStatusLine().getStatusCode(), networkSettings)) {
						backoffSleep(networkSettings, executionCount);
						return true;
					}
				}
				return false;
			}

			@Override
			public long getRetryInterval() {
				// HttpClient also waits this fixed interval after retryRequest returns true, so it
				// is added on top of the backoff already slept.
				return 1000;
			}
		};
		builder.setServiceUnavailableRetryStrategy(serviceUnavailableRetryStrategy);
		// Note: this flow also catches network level exceptions so we have to use safe retry handlers
		if (builder instanceof CustomHttpClientBuilder) {
			builder.setRetryHandler(new SafeRetryHandler(((CustomHttpClientBuilder) builder).getCloseCallback(), networkSettings));
		} else {
			builder.setRetryHandler(new SafeRetryHandler(null, networkSettings));
		}

	}

	public static ExternalJSONAPIClient getExternalJSONClientWithRetryStrategy(String baseURI, String serverCertPEM,
			boolean trustAllSSLCertificates, ProxySettings proxySettings,
			HTTPBasedLLMNetworkSettings networkSettings) {
		// Status-code and network retries are installed on the builder through this callback,
		// while response-reading retries are passed as a separate strategy argument.
		Consumer<HttpClientBuilder> customizeBuilderCallback = builder -> {
			add429RetryStrategy(builder, networkSettings);
		};
		return new ExternalJSONAPIClient(baseURI, serverCertPEM, trustAllSSLCertificates, proxySettings,
				getLLMResponseRetryStrategy(networkSettings), customizeBuilderCallback);
	}

	public static boolean isRequestSuccessful(HttpResponse response) {
		int status = response.getStatusLine().getStatusCode();
		// Integer division keeps only the hundreds digit, so 204/100 and 299/100 give 2 while
		// 301/100 gives 3.
		return status/100 == 2;
	}

	@RoutinelyUsedInExtensionCode
	public static ResponseRetryStrategy getLLMResponseRetryStrategy(HTTPBasedLLMNetworkSettings networkSettings) {
		return new ExternalJSONAPIClient.ResponseRetryStrategy() {
			@Override
			public boolean canRetry(IOException e, HttpResponse response, int executionCount) {
				if (executionCount <= networkSettings.maxRetries) {
					logger.infoV("Response parsing failed with exception %s. Considering retry. Count=%d/%d", ExceptionUtils.getMessageWithCauses(e), executionCount, networkSettings.maxRetries);
					// Retries only a 2xx response whose reading failed on a closed connection,
					// either directly or as the immediate cause. Other reading failures, and
					// failing statuses, are not retried here.
					if (isRequestSuccessful(response)
							&& (e instanceof ConnectionClosedException || e.getCause() instanceof ConnectionClosedException)) {
						// request was successful but response parsing failed, most likely caused by a ConnectionClosedException
						backoffSleep(networkSettings, executionCount);
						return true;
					}
				}
				return false;
			}
		};
	}
	
	public static ExternalJSONAPIClient getExternalJSONClientWithBuilderCallback(String baseURI, String serverCertPEM,
			boolean trustAllSSLCertificates, ProxySettings proxySettings,
			HTTPBasedLLMNetworkSettings networkSettings, Consumer<HttpClientBuilder> customizeBuilderCallback) {
		// No response retry strategy is passed, so any retry behaviour must come from the given
		// callback.
		return new ExternalJSONAPIClient(baseURI, serverCertPEM, trustAllSSLCertificates, proxySettings, customizeBuilderCallback);
	}

	public static boolean isRetryableException(Throwable t) {
		return isRetryableException(t, null);
	}
	
	public static boolean isRetryableException(Throwable t, @Nullable HTTPBasedLLMNetworkSettings networkSettings) {
		// Listed network failures are retryable whatever the settings. A JSONAPIClientException is
		// retryable only if its httpCode is 429, 502, 503 or a configured extra code, and
		// SocketException also covers its subclasses.
		return isRetryableJSONAPIClientException(t, networkSettings)
				|| t instanceof ConnectionClosedException
				|| t instanceof NoHttpResponseException
				|| t instanceof SocketTimeoutException
				|| t instanceof ConnectTimeoutException
				|| t instanceof SocketException;
	}
	
	private static boolean isRetryableJSONAPIClientException(Throwable t, @Nullable HTTPBasedLLMNetworkSettings networkSettings) {
		if (t instanceof JSONAPIClientException exception) {
			return retryRequired(exception.httpCode, networkSettings);
		} else {
			return false;
		}
	}
	
	private static DKULogger logger = DKULogger.getLogger("dku.llm.online.utils");

	
}
