/*
 * Sends one configured HTTP request for each scenario report, monitoring alert or direct
 * integration event. handleEvent takes the event's variable lookup and substitutes ${...}
 * placeholders into the URL, query parameters, headers and body. It checks the URL against the
 * proxy-aware blacklist, then runs the request through the client from the base class. A daemon
 * watchdog thread and an abort hook can each abort the request, and the watchdog is interrupted
 * once the call returns. Any status of 300 or more is raised as an HttpException.
 */
package com.daltetra.dip.integrations.webhook;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.DKUApp;
import com.daltetra.dip.ProxySettings;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.coremodel.SimpleKeyValue;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.futures.FutureAborter;
import com.daltetra.dip.integrations.AbstractHttpIntegrationEventHandler;
import com.daltetra.dip.integrations.IntegrationDirectUseEvent;
import com.daltetra.dip.integrations.IntegrationEventHandler;
import com.daltetra.dip.integrations.IntegrationHook;
import com.daltetra.dip.integrations.IntegrationMeta;
import com.daltetra.dip.integrations.IntegrationParams;
import com.daltetra.dip.scheduler.reports.ScenarioReportEvent;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.DefaultRedirectStrategyWithIPBlacklist;
import com.daltetra.dip.security.IPBlacklistVerifier;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.server.notifications.DSSEvent;
import com.daltetra.dip.server.notifications.VariableLookup;
import com.daltetra.dip.unifiedmonitoring.alerting.UnifiedMonitoringAlertEvent;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dss.shadelib.org.apache.commons.io.IOUtils;
import com.daltetra.dss.shadelib.org.apache.http.HttpEntity;
import com.daltetra.dss.shadelib.org.apache.http.HttpException;
import com.daltetra.dss.shadelib.org.apache.http.HttpResponse;
import com.daltetra.dss.shadelib.org.apache.http.NameValuePair;
import com.daltetra.dss.shadelib.org.apache.http.client.RedirectStrategy;
import com.daltetra.dss.shadelib.org.apache.http.client.config.RequestConfig;
import com.daltetra.dss.shadelib.org.apache.http.client.entity.UrlEncodedFormEntity;
import com.daltetra.dss.shadelib.org.apache.http.client.methods.HttpDelete;
import com.daltetra.dss.shadelib.org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import com.daltetra.dss.shadelib.org.apache.http.client.methods.HttpGet;
import com.daltetra.dss.shadelib.org.apache.http.client.methods.HttpPatch;
import com.daltetra.dss.shadelib.org.apache.http.client.methods.HttpPost;
import com.daltetra.dss.shadelib.org.apache.http.client.methods.HttpPut;
import com.daltetra.dss.shadelib.org.apache.http.client.methods.HttpRequestBase;
import com.daltetra.dss.shadelib.org.apache.http.client.utils.URIBuilder;
import com.daltetra.dss.shadelib.org.apache.http.entity.StringEntity;
import com.daltetra.dss.shadelib.org.apache.http.message.BasicNameValuePair;
import com.daltetra.dss.shadelib.org.apache.http.util.EntityUtils;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.text.StringSubstitutor;
import org.jspecify.annotations.Nullable;

public class WebhookIntegrationHandler extends AbstractHttpIntegrationEventHandler {

    /**
     * Registers the scenario variant. It and UNIFIED_MONITORING_ALERTING_META share one
     * configuration class and build identical handlers; they differ only in their type string.
     */
    public static final IntegrationMeta SCENARIO_META = new IntegrationMeta() {

        @Override
        public String getType() {
            return "webhook-scenario";
        }

        @Override
        public Class<? extends IntegrationParams> configurationClass() {
            return AbstractWebhookIntegrationParams.WebhookIntegrationParams.class;
        }

        @Override
        public IntegrationEventHandler buildHandler(AuthCtx authCtx, IntegrationHook messaging, PermissionCheckContext permissionCheckContext) {
            return new WebhookIntegrationHandler(messaging.getConfigurationAs(AbstractWebhookIntegrationParams.WebhookIntegrationParams.class));
        }

        @Override
        public void prepareForSave(AuthCtx authCtx, IntegrationHook configuration, PasswordEncryptionService symetricCryptoService, GeneralSettingsDAO.SecuritySettings security) {
        }
    };

    public static final IntegrationMeta UNIFIED_MONITORING_ALERTING_META = new IntegrationMeta() {

        @Override
        public String getType() {
            return "webhook-unified-monitoring-alerting";
        }

        @Override
        public Class<? extends IntegrationParams> configurationClass() {
            return AbstractWebhookIntegrationParams.WebhookIntegrationParams.class;
        }

        @Override
        public IntegrationEventHandler buildHandler(AuthCtx authCtx, IntegrationHook messaging, PermissionCheckContext permissionCheckContext) {
            return new WebhookIntegrationHandler(messaging.getConfigurationAs(AbstractWebhookIntegrationParams.WebhookIntegrationParams.class));
        }

        @Override
        public void prepareForSave(AuthCtx authCtx, IntegrationHook configuration, PasswordEncryptionService symetricCryptoService, GeneralSettingsDAO.SecuritySettings security) {
        }
    };

    private final AbstractWebhookIntegrationParams.WebhookIntegrationParams params;

    /**
     * Consulted only when params.timeoutSeconds is null. A null here defers to the
     * dku.scenario.webhook.timeoutS parameter.
     */
    private final @Nullable Integer defaultTimeoutSeconds;

    public WebhookIntegrationHandler(AbstractWebhookIntegrationParams.WebhookIntegrationParams params) {
        this(params, null);
    }

    public WebhookIntegrationHandler(AbstractWebhookIntegrationParams.WebhookIntegrationParams params, @Nullable Integer defaultTimeoutSeconds) {
        this.params = params;
        this.defaultTimeoutSeconds = defaultTimeoutSeconds;
    }

    @SuppressWarnings("resource")
    @Override
    public void handleEvent(DSSEvent event, InfoMessage.InfoMessages messages) throws Exception {
        // Only these three event types supply a lookup; any other type fails before a request is
        // built.
        final VariableLookup lookup;
        if (event instanceof ScenarioReportEvent) {
            ScenarioReportEvent sre = (ScenarioReportEvent) event;
            lookup = sre.lookup;
        } else if (event instanceof UnifiedMonitoringAlertEvent) {
            UnifiedMonitoringAlertEvent ume = (UnifiedMonitoringAlertEvent) event;
            lookup = ume.lookup;
        } else if (event instanceof IntegrationDirectUseEvent) {
            IntegrationDirectUseEvent direct = (IntegrationDirectUseEvent) event;
            lookup = direct.lookup;
        } else {
            throw new IllegalStateException("Event type %s not handled for webhooks".formatted(event.getClass().getName()));
        }

        // Placeholders are replaced only in values: the URL, parameter values, header values, form
        // values and payload. Keys are sent as written.
        StringSubstitutor substitutor = new StringSubstitutor(lookup);

        String url = substitutor.replace(this.params.url);
        logger.info("Webhook to url : " + url);

        // Whichever settings are chosen here, default or the application's proxy, are passed to
        // both the blacklist check and the redirect strategy.
        ProxySettings proxySettings = new ProxySettings();
        if (this.params.useProxy) {
            proxySettings = ApplicationConfigurator.getProxySettings();
        }
        IPBlacklistVerifier.validateUriNotBlacklisted(url, proxySettings);

        RedirectStrategy redirectStrategy = new DefaultRedirectStrategyWithIPBlacklist(proxySettings);

        // Query parameters are added to any query the substituted URL already has, after the
        // blacklist check has run on the URL alone.
        URIBuilder builder = new URIBuilder(url);
        for (SimpleKeyValue header : this.params.parameters) {
            builder.addParameter(header.key, substitutor.replace(header.value));
        }

        URI uri = builder.build();
        HttpRequestBase request = createRequest(this.params.method, uri);

        // Holds the last Content-Type header value, matched case-insensitively, so the payload
        // branch can avoid adding a second one.
        String declaredContentType = null;
        for (SimpleKeyValue header : this.params.headers) {
            String value = substitutor.replace(header.value);
            request.addHeader(header.key, value);

            if (header.key.equalsIgnoreCase("Content-Type")) {
                declaredContentType = value;
            }
        }
        // Only POST, PUT and PATCH requests carry a body. For GET and DELETE the form, payload and
        // mime settings have no effect.
        if (request instanceof HttpEntityEnclosingRequestBase) {
            logger.info("Preparing " + this.params.method + " request : handling body of type " + this.params.mime);
            final HttpEntityEnclosingRequestBase entityRequest = (HttpEntityEnclosingRequestBase) request;
            // The form branch takes precedence over the payload whenever mime is exactly
            // application/x-www-form-urlencoded. It adds its Content-type header even when one was
            // declared in headers.
            if (StringUtils.isNotBlank(this.params.mime) && this.params.mime.equals("application/x-www-form-urlencoded")) {
                logger.trace("Preparing form");
                request.addHeader("Content-type", this.params.mime);

                List<NameValuePair> nvps = new ArrayList<>();
                for (SimpleKeyValue kv : this.params.form) {
                    nvps.add(new BasicNameValuePair(kv.key, substitutor.replace(kv.value)));
                }
                // Form values are URL-encoded as UTF-8; an empty form list still sets an empty
                // entity.
                HttpEntity entity = new UrlEncodedFormEntity(nvps, StandardCharsets.UTF_8);
                entityRequest.setEntity(entity);
            } else if (StringUtils.isNotBlank(this.params.payload)) {
                logger.trace("Preparing payload");
                // A provided Content-Type header is not overridden by the mime parameter, and a
                // blank mime adds no header
                if (StringUtils.isNotBlank(this.params.mime) && StringUtils.isBlank(declaredContentType)) {
                    request.addHeader("Content-type", this.params.mime);
                }
                // The substituted payload is sent as UTF-8 text.
                final HttpEntity entity = new StringEntity(substitutor.replace(this.params.payload), StandardCharsets.UTF_8);
                entityRequest.setEntity(entity);
            }
        }

        // Precedence is the configured timeoutSeconds, then the constructor default, then
        // dku.scenario.webhook.timeoutS, then 300 s. For 300 s, timeoutMs is 300000, so the
        // connect and socket timeouts are 300000 ms and the connection-request timeout is capped
        // at 10000 ms.
        final int timeoutS = this.params.timeoutSeconds != null ? this.params.timeoutSeconds
                : (this.defaultTimeoutSeconds != null ? this.defaultTimeoutSeconds
                        : DKUApp.getParams().getIntParam("dku.scenario.webhook.timeoutS", 5 * 60  /* 5 min */));
        logger.trace("Setting timeouts to " + timeoutS + " s");
        // multiplyExact throws ArithmeticException instead of wrapping. For example, 2147484 s
        // gives a product above Integer.MAX_VALUE.
        final int timeoutMs = Math.multiplyExact(timeoutS, 1000);

        RequestConfig rc =
                RequestConfig.custom()
                .setConnectTimeout(timeoutMs)
                .setConnectionRequestTimeout(Math.min(timeoutMs, 10_000))
                .setSocketTimeout(timeoutMs)
                .build();
        request.setConfig(rc);

        // Bounds the whole call, including reading the response body, which the per-read socket
        // timeout alone does not limit. It aborts the request after timeoutMs unless it is
        // interrupted first.
        Thread timeoutThread = new Thread() {
            @Override
            public void run() {
                try {
                    Thread.sleep(timeoutMs);
                    logger.warn("Webhook took too long, aborting");
                    request.abort();
                } catch (InterruptedException e) {
                    logger.trace("Exiting timeout thread");
                } catch (Exception e) {
                    logger.warn("Could not abort webhook call", e);
                }
            }
        };
        // Daemon, so a sleeping watchdog never keeps the JVM alive.
        timeoutThread.setDaemon(true);
        timeoutThread.start();

        final int responseCode;
        // The abort hook lets an outside abort cancel the in-flight request. Both resources are
        // closed only after the inner finally has stopped the watchdog.
        try (AutoCloseableClient client = this.getClient(this.params.useProxy, redirectStrategy, this.params.trustAnySSLCertificate);
                FutureAborter.AutoCloseableAbortHook abortHook = FutureAborter.pushAutoCloseableHook(() -> {
                    logger.info("Abort request of webhook");
                    request.abort();
                })) {
            HttpResponse response = null;
            try {
                response = client.execute(request);
                responseCode = response.getStatusLine().getStatusCode();

                // The whole response body is read into memory as UTF-8 just for the log line; a
                // response with no entity logs an empty string.
                String responseText = response.getEntity() != null ? IOUtils.toString(response.getEntity().getContent(), "utf8") : "";
                logger.info("Webhook responded " + responseCode + " (" + response.getStatusLine().getReasonPhrase() + ") : " + responseText);
            } catch(IOException e) {
                logger.error("Failed to run webhook", e);
                throw e;
            } finally {
                if(response != null) {
                    // Closing the entity releases the stream to the webhook provider
                    EntityUtils.consumeQuietly(response.getEntity());
                }
                // The interrupt sends the watchdog into its InterruptedException branch, so it
                // exits without aborting. This happens on success and on failure alike.
                timeoutThread.interrupt();
            }
        }

        // Runs after the client is closed. responseCode is definitely set here because the
        // IOException path rethrows. Redirect statuses that reach this point count as failures
        // too.
        if (responseCode >= 300) {
            logger.warn("Webhook problem, status code is error : " + responseCode);
            throw new HttpException("The webhook has sent back an error code (" + responseCode + "). Check the route/method/credentials. See the scenario log for more details.");
        }
    }

    /**
     * Matching is exact and case-sensitive: "post" or "HEAD" throws, and a null method throws
     * NullPointerException from the String switch.
     */
    private HttpRequestBase createRequest(String method, URI uri) throws Exception {
        switch(method) {
            case "POST" :
                return new HttpPost(uri);
            case "GET" :
                return new HttpGet(uri);
            case "PUT" :
                return new HttpPut(uri);
            case "PATCH":
                return new HttpPatch(uri);
            case "DELETE" :
                return new HttpDelete(uri);
            default:
                throw new Exception("Method not supported : " + method);
        }
    }

    private static DKULogger logger = DKULogger.getLogger("dip.sender.webhook");
}
