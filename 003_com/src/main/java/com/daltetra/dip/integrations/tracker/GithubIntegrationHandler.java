/*
 * Turns mention events into calls on the GitHub REST API. Events other than MentionEnabledEvent
 * are ignored. For the rest, the message text is scanned by GithubIssueNumberSniffer into a set of
 * issues to close and a set to comment on. Each issue opens its own client. Every request goes
 * through execute, which sets timeouts, checks the URI against the IP blacklist and rejects
 * non-success status codes.
 */
package com.daltetra.dip.integrations.tracker;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.ProxySettings;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.integrations.AbstractHttpIntegrationEventHandler;
import com.daltetra.dip.integrations.IntegrationEventHandler;
import com.daltetra.dip.integrations.IntegrationHook;
import com.daltetra.dip.integrations.IntegrationMeta;
import com.daltetra.dip.integrations.IntegrationParams;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.DefaultRedirectStrategyWithIPBlacklist;
import com.daltetra.dip.security.IPBlacklistVerifier;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.server.notifications.DSSEvent;
import com.daltetra.dip.server.notifications.backend.MentionEnabledEvent;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dss.shadelib.org.apache.commons.io.IOUtils;
import com.daltetra.dss.shadelib.org.apache.http.HttpResponse;
import com.daltetra.dss.shadelib.org.apache.http.client.methods.HttpPatch;
import com.daltetra.dss.shadelib.org.apache.http.client.methods.HttpPost;
import com.daltetra.dss.shadelib.org.apache.http.client.methods.HttpRequestBase;
import com.daltetra.dss.shadelib.org.apache.http.entity.ContentType;
import com.daltetra.dss.shadelib.org.apache.http.entity.StringEntity;
import com.daltetra.dss.shadelib.org.apache.http.params.HttpConnectionParams;
import com.daltetra.dss.shadelib.org.apache.http.util.EntityUtils;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class GithubIntegrationHandler extends AbstractHttpIntegrationEventHandler {
	// <PersistentImmutable>
	public static class GithubIntegrationParams implements IntegrationParams {
		/**
		 * When true, the client and the redirect checks use the application proxy settings; when
		 * false, an empty ProxySettings is used. Configurations that omit the field get true.
		 */
		public boolean useProxy = true;
		/**
		 * username and accessToken build a Basic Authorization header on every call; repository is
		 * inserted verbatim between /repos/ and /issues/ in each URL.
		 */
		public String username, accessToken, repository;

		@Override
		public void encryptFields(PasswordEncryptionService symetricCryptoService, GeneralSettingsDAO.SecuritySettings securitySettings) {}
	}

	/**
	 * Registers this handler under the type "github" and builds it only from the hook's stored
	 * configuration; saving needs no preparation.
	 */
	public static final IntegrationMeta META = new IntegrationMeta() {

		@Override
		public String getType() {
			return "github";
		}

		@Override
		public Class<? extends IntegrationParams> configurationClass() {
			return GithubIntegrationParams.class;
		}

		@Override
		public IntegrationEventHandler buildHandler(AuthCtx authCtx, IntegrationHook messaging) throws IOException {
			return new GithubIntegrationHandler(messaging.getConfigurationAs(GithubIntegrationParams.class));
		}

		@Override
		public void prepareForSave(IntegrationHook configuration, PasswordEncryptionService symetricCryptoService, GeneralSettingsDAO.SecuritySettings security) {}
	};
	// </PersistentImmutable>

	private final GithubIntegrationParams params;

	public GithubIntegrationHandler(GithubIntegrationParams params) throws IOException {
		this.params = params;
	}

	@Override
	public void handleEvent(DSSEvent event, InfoMessage.InfoMessages messages) throws IOException {
		if (event instanceof MentionEnabledEvent) {
			MentionEnabledEvent e = (MentionEnabledEvent) event;
			handleIssuesInMessage(e.getMessage());
		}
	}

	private void handleIssuesInMessage(String msg) throws IOException {
		// A null or blank message skips the sniffer, so no request is sent.
		if (StringUtils.isNotBlank(msg)) {
			GithubIssueNumberSniffer sniffer = new GithubIssueNumberSniffer();
			sniffer.sniff(msg);
			Set<String> toClose = sniffer.getIssuesToClose();
			Set<String> toComment = sniffer.getIssuesToComment();
			logger.info("Got issues to close : " + JSON.json(toClose));
			logger.info("Got issues to comment : " + JSON.json(toComment));
			// Closing runs before commenting; an IOException on any issue ends the method, so
			// later issues in either set are left untouched.
			for (String issue : toClose) {
				closeIssueWithComment(issue, msg);
			}
			for (String issue : toComment) {
				commentIssue(issue, msg);
			}
		}
	}

	private void closeIssueWithComment(String issue, String message) throws IOException {
		// The comment is posted before the close so the issue carries the message that closed it;
		// if posting fails, the close is never sent.
		try (AutoCloseableClient client = getClient(params.useProxy, createRedirectStrategyWithIPBlacklist())) {
			postComment(client, issue, message);
			closeIssue(client, issue);
		}
	}

	private void commentIssue(String issue, String message) throws IOException {
		try (AutoCloseableClient client = getClient(params.useProxy, createRedirectStrategyWithIPBlacklist())) {
			postComment(client, issue, message);
		}
	}

	private void closeIssue(AutoCloseableClient client, String issue) throws IOException {
		HttpPatch patch = new HttpPatch("https://api.github.com/repos/" + params.repository + "/issues/" + issue);
		JsonObject obj = new JsonObject();
		obj.addProperty("state", "closed");
		patch.setEntity(new StringEntity(obj.toString(), ContentType.APPLICATION_JSON));
		patch.addHeader("Authorization", basicAccessAuthHeader(params.username, params.accessToken));
		execute(client, patch);
	}

	private void postComment(AutoCloseableClient client, String issue, String message) throws IOException {
		// The body field holds the full message unchanged; Gson escapes quotes and newlines when
		// serializing.
		HttpPost post = new HttpPost("https://api.github.com/repos/" + params.repository + "/issues/" + issue + "/comments");
		JsonObject obj = new JsonObject();
		obj.addProperty("body", message);
		post.setEntity(new StringEntity(obj.toString(), ContentType.APPLICATION_JSON));
		post.addHeader("Authorization", basicAccessAuthHeader(params.username, params.accessToken));

		execute(client, post);
	}

	private void execute(AutoCloseableClient client, HttpRequestBase req) throws IOException {
		// Connection and socket timeouts are both 20000 ms, set on this request's own params.
		HttpConnectionParams.setConnectionTimeout(req.getParams(), 20000);
		HttpConnectionParams.setSoTimeout(req.getParams(), 20000);
		IPBlacklistVerifier.validateUriNotBlacklisted(req.getURI().toString(), params.useProxy);

		HttpResponse resp = client.execute(req);
		int code = resp.getStatusLine().getStatusCode();
		// Only 200, 201 and 204 count as success; a 404, for example, logs the response body and
		// throws with the status and reason phrase.
		if (code != 200 && code != 201 && code != 204) {
			logger.warn("MESSAGE/ " + IOUtils.toString(resp.getEntity().getContent()));
			throw new IOException("API call on Github failed : " + resp.getStatusLine().getStatusCode() + " with reason "
					+ resp.getStatusLine().getReasonPhrase());
		}

		// On success the entity is drained so the connection can be released.
		EntityUtils.consumeQuietly(resp.getEntity());
	}

	/**
	 * Gives the redirect checks the same proxy choice as the client: application proxy settings
	 * when useProxy is true, otherwise a fresh empty ProxySettings.
	 */
	private DefaultRedirectStrategyWithIPBlacklist createRedirectStrategyWithIPBlacklist() {
		ProxySettings proxySettings = new ProxySettings();
		if (params.useProxy) {
			proxySettings = ApplicationConfigurator.getProxySettings();
		}
		return new DefaultRedirectStrategyWithIPBlacklist(proxySettings);
	}

	private static DKULogger logger = DKULogger.getLogger("dip.sender.github");

}
