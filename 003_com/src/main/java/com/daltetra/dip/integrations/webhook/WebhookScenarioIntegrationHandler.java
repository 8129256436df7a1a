/*
 * Sends one configurable HTTP request for each scenario report event. Placeholders in the form
 * ${...} are resolved from the event's lookup in the URL, the query parameter values, the header
 * values, the form values and the payload. The resolved URL is checked against the IP blacklist
 * before the request is built through createRequest. Headers are attached, and a body is added for
 * POST, PUT and PATCH. The response is read and logged, and any status of 300 or more becomes an
 * HttpException once the client is closed. Proxy settings come from the application only when
 * useProxy is set, and the same settings feed both the blacklist check and the redirect strategy.
 */
package com.daltetra.dip.integrations.webhook;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.ProxySettings;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.coremodel.SimpleKeyValue;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.integrations.AbstractHttpIntegrationEventHandler;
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
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dss.shadelib.org.apache.commons.io.IOUtils;
import com.daltetra.dss.shadelib.org.apache.http.HttpEntity;
import com.daltetra.dss.shadelib.org.apache.http.HttpException;
import com.daltetra.dss.shadelib.org.apache.http.HttpResponse;
import com.daltetra.dss.shadelib.org.apache.http.NameValuePair;
import com.daltetra.dss.shadelib.org.apache.http.client.RedirectStrategy;
import com.daltetra.dss.shadelib.org.apache.http.client.entity.UrlEncodedFormEntity;
import com.daltetra.dss.shadelib.org.apache.http.client.methods.HttpDelete;
import com.daltetra.dss.shadelib.org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import com.daltetra.dss.shadelib.org.apache.http.client.methods.HttpGet;
import com.daltetra.dss.shadelib.org.apache.http.client.methods.HttpPatch;
import com.daltetra.dss.shadelib.org.apache.http.client.methods.HttpPost;
import com.daltetra.dss.shadelib.org.apache.http.client.methods.HttpPut;
import com.daltetra.dss.shadelib.org.apache.http.client.methods.HttpRequestBase;
import com.daltetra.dss.shadelib.org.apache.http.client.utils.URIBuilder;
import com.daltetra.dss.shadelib.org.apache.http.entity.ContentType;
import com.daltetra.dss.shadelib.org.apache.http.entity.StringEntity;
import com.daltetra.dss.shadelib.org.apache.http.message.BasicNameValuePair;
import com.daltetra.dss.shadelib.org.apache.http.util.EntityUtils;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.text.StrSubstitutor;

public class WebhookScenarioIntegrationHandler extends AbstractHttpIntegrationEventHandler {
	// <PersistentImmutable>
	public static class WebhookScenarioIntegrationParams extends AbstractWebhookIntegrationParams {
		/**
		 * method must be one of the upper-case names that createRequest accepts. mime selects form
		 * encoding or raw payload mode. url and payload may contain placeholders.
		 */
		public String url, method, payload, mime;
		/**
		 * The header, parameter and form lists start empty, so a configuration without them sends
		 * none; only values, never keys, go through substitution.
		 */
		public List<SimpleKeyValue> headers = Lists.newArrayList();
		public List<SimpleKeyValue> parameters = Lists.newArrayList();
		public List<SimpleKeyValue> form = Lists.newArrayList();
	}

	/**
	 * Registers the handler under the type "webhook-scenario"; building only reads the stored
	 * configuration, and saving needs no preparation.
	 */
	public static final IntegrationMeta SCENARIO_META = new IntegrationMeta() {

		@Override
		public String getType() {
			return "webhook-scenario";
		}

		@Override
		public Class<? extends IntegrationParams> configurationClass() {
			return WebhookScenarioIntegrationParams.class;
		}

		@Override
		public IntegrationEventHandler buildHandler(AuthCtx authCtx, IntegrationHook messaging) {
			return new WebhookScenarioIntegrationHandler(messaging.getConfigurationAs(WebhookScenarioIntegrationParams.class));
		}

		@Override
		public void prepareForSave(IntegrationHook configuration, PasswordEncryptionService symetricCryptoService, GeneralSettingsDAO.SecuritySettings security) {}
	};
	// </PersistentImmutable>

	private final WebhookScenarioIntegrationParams params;

	public WebhookScenarioIntegrationHandler(WebhookScenarioIntegrationParams params) {
		this.params = params;
	}

	@Override
	@SuppressWarnings("resource")
	public void handleEvent(DSSEvent event, InfoMessage.InfoMessages messages) throws Exception {
		// The cast below throws ClassCastException for any other event type; the assert itself
		// fires only when assertions are enabled.
		assert (event instanceof ScenarioReportEvent);
		ScenarioReportEvent sre = (ScenarioReportEvent) event;

		// Substitutor for the scenario variables
		StrSubstitutor substitutor = new StrSubstitutor(sre.lookup);

		// Replace variables in the URL if needed
		String url = substitutor.replace(params.url);
		logger.info("Webhook to url : " + url);
		ProxySettings proxySettings = new ProxySettings();
		if (params.useProxy) {
			proxySettings = ApplicationConfigurator.getProxySettings();
		}
		// Only the base URL is checked here, before the query parameters are appended.
		IPBlacklistVerifier.validateUriNotBlacklisted(url, proxySettings);
		RedirectStrategy redirectStrategy = new DefaultRedirectStrategyWithIPBlacklist(proxySettings);

		URIBuilder builder = new URIBuilder(url);
		// Each configured parameter is appended to any query already present in the URL, with its
		// value substituted first.
		for (SimpleKeyValue header : params.parameters) {
			builder.addParameter(header.key, substitutor.replace(header.value));
		}
		URI uri = builder.build();
		HttpRequestBase request = createRequest(params.method, uri);

		// Set custom headers
		String declaredContentType = null;
		for (SimpleKeyValue header : params.headers) {
			String value = substitutor.replace(header.value);
			request.addHeader(header.key, value);
			if (header.key.equalsIgnoreCase("Content-Type")) {
				declaredContentType = value;
			}
		}

		// Special body management
		if (request instanceof HttpEntityEnclosingRequestBase) {
			logger.info("Preparing " + params.method + " request : handling body of type " + params.mime);
			HttpEntityEnclosingRequestBase entityRequest = (HttpEntityEnclosingRequestBase) request;
			// Form mode needs mime to be exactly application/x-www-form-urlencoded; the pairs are
			// encoded as UTF-8 and the payload is ignored.
			if (StringUtils.isNotBlank(params.mime) && params.mime.equals("application/x-www-form-urlencoded")) {
				logger.info("Preparing form");
				request.addHeader("Content-type", params.mime);
				List<NameValuePair> nvps = new ArrayList<NameValuePair>();
				for (SimpleKeyValue kv : params.form) {
					nvps.add(new BasicNameValuePair(kv.key, substitutor.replace(kv.value)));
				}
				HttpEntity entity = new UrlEncodedFormEntity(nvps, StandardCharsets.UTF_8);
				entityRequest.setEntity(entity);
			} else if (StringUtils.isNotBlank(params.payload)) {
				logger.info("Preparing payload");
				HttpEntity entity;
				if (StringUtils.isNotBlank(params.mime)) {
					if(StringUtils.isBlank(declaredContentType)) {
						request.addHeader("Content-type", params.mime);
					}
					entity = new StringEntity(substitutor.replace(params.payload), StandardCharsets.UTF_8);
				} else {
					entity = new StringEntity(substitutor.replace(params.payload), StandardCharsets.UTF_8);
				}
				entityRequest.setEntity(entity);
			}
		}

		int responseCode;
		// The client closes once the response is handled; the status code is kept so the error
		// check can run outside this block.
		try (AutoCloseableClient client = getClient(params.useProxy, redirectStrategy)) {
			HttpResponse response = null;
			try {
				response = client.execute(request);
				// The whole body is read as UTF-8 for the log line; a response without an entity
				// logs an empty string.
				String responseText = response.getEntity() != null
						? IOUtils.toString(response.getEntity().getContent(), "utf8") : "";
				responseCode = response.getStatusLine().getStatusCode();
				logger.info("Webhook responded " + response.getStatusLine().getStatusCode() + " ("
						+ response.getStatusLine().getReasonPhrase() + ") : " + responseText);
			} catch (IOException e) {
				logger.error("Failed to run webhook", e);
				throw e;
			} finally {
				if (response != null) {
					EntityUtils.consumeQuietly(response.getEntity());
				}
			}
		}

		// Any final status from 300 upward, for example 404, throws; 1xx and 2xx codes pass.
		if (responseCode >= 300) {
			logger.warn("Webhook problem, status code is error : " + responseCode);
			throw new HttpException(
					"The webhook has sent back an error code (" + responseCode + "). Check the route/method/credentials. See the scenario log for more details.");
		}
	}

	private HttpRequestBase createRequest(String method, URI uri) throws Exception {
		// Matching is case-sensitive, so "post" falls to the default and is rejected; a null
		// method makes the string switch throw NullPointerException.
		switch (method) {
		case "POST":
			return new HttpPost(uri);
		case "GET":
			return new HttpGet(uri);
		case "PUT":
			return new HttpPut(uri);
		case "PATCH":
			return new HttpPatch(uri);
		case "DELETE":
			return new HttpDelete(uri);
		default:
			throw new Exception("Method not supported : " + method);
		}
	}

	private static DKULogger logger = DKULogger.getLogger("dip.sender.webhook");
}
