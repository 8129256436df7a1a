/*
 * Reacts to mention-enabled events by scanning the message text for GitHub issue references and
 * updating those issues through the GitHub REST API. META builds the handler from stored
 * GithubIntegrationParams. handleIssuesInMessage uses GithubIssueNumberSniffer to split the
 * references into issues to close and issues to comment. For each issue to close, the handler
 * posts the message as a comment and then sets the issue state to closed; for each issue to
 * comment, it only posts the comment. Each issue gets its own HTTP client with a blacklist-aware
 * redirect strategy, and execute applies timeouts, validates the URI and turns unexpected status
 * codes into IOException.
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
import com.daltetra.dss.shadelib.org.apache.http.HttpStatus;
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

    /**
     * repository is inserted into the API path as given, so it must have the owner/repo form of
     * the endpoints below; useProxy defaults to true and also selects the proxy settings used for
     * the redirect strategy and the blacklist check.
     */
    public static class GithubIntegrationParams implements IntegrationParams {
        public boolean useProxy = true;
        public String username;
        public String accessToken;

        public String repository;
    }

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
        public IntegrationEventHandler buildHandler(AuthCtx authCtx, IntegrationHook messaging, PermissionCheckContext permissionCheckContext) throws IOException {
            return new GithubIntegrationHandler(messaging.getConfigurationAs(GithubIntegrationParams.class));
        }

        // Leaves the configuration unchanged before saving, so accessToken is not passed through
        // the encryption service here.
        @Override
        public void prepareForSave(AuthCtx authCtx, IntegrationHook configuration, PasswordEncryptionService symetricCryptoService, GeneralSettingsDAO.SecuritySettings settings) {
        }
    };

    private final GithubIntegrationParams params;

    /**
     * Only stores the params; no request is made until an event arrives.
     */
    public GithubIntegrationHandler(GithubIntegrationParams params) throws IOException {
        this.params = params;
    }

    @Override
    public void handleEvent(DSSEvent event, InfoMessage.InfoMessages messages) throws IOException {
        // Events of any other type are ignored without error.
        if (event instanceof MentionEnabledEvent) {
            MentionEnabledEvent e = (MentionEnabledEvent) event;
            handleIssuesInMessage(e.getMessage());
        }
    }

    private void handleIssuesInMessage(String msg) throws IOException {
        // A null or blank message makes no API calls.
        if (StringUtils.isNotBlank(msg)) {
            GithubIssueNumberSniffer sniffer = new GithubIssueNumberSniffer();
            sniffer.sniff(msg);
            Set<String> toClose = sniffer.getIssuesToClose();
            Set<String> toComment = sniffer.getIssuesToComment();
            logger.info("Got issues to close : " + JSON.log(toClose));
            logger.info("Got issues to comment : " + JSON.log(toComment));
            // Closes are sent before plain comments; an IOException from any call ends the method,
            // so the issues after it in either set are not updated.
            for (String issue : toClose) {
                closeIssueWithComment(issue, msg);
            }
            for (String issue : toComment) {
                commentIssue(issue, msg);
            }
        }
    }

    private void closeIssueWithComment(String issue, String message) throws IOException {
        // The comment is posted before the close on the same client: if posting fails the issue
        // stays open, and if closing fails the comment remains.
        try (AutoCloseableClient client = getClient(params.useProxy, createRedirectStrategyWithIPBlacklist(), false)) {
            postComment(client, issue, message);
            closeIssue(client, issue);
        }
    }

    private void commentIssue(String issue, String message) throws IOException {
        try (AutoCloseableClient client = getClient(params.useProxy, createRedirectStrategyWithIPBlacklist(), false)) {
            postComment(client, issue, message);
        }
    }

    private void closeIssue(AutoCloseableClient client, String issue) throws IOException {
        //     PATCH /repos/:owner/:repo/issues/:number
        HttpPatch patch = new HttpPatch("https://api.github.com/repos/" + params.repository + "/issues/" + issue);
        JsonObject obj = new JsonObject();
        obj.addProperty("state", "closed");
        patch.setEntity(new StringEntity(obj.toString(), ContentType.APPLICATION_JSON));
        // The same credentials header is built from username and accessToken for both the PATCH
        // and the comment POST.
        patch.addHeader("Authorization", basicAccessAuthHeader(params.username, params.accessToken));
        execute(client, patch);
    }

    private void postComment(AutoCloseableClient client, String issue, String message) throws IOException {
        //     POST /repos/:owner/:repo/issues/:number/comments
        HttpPost post = new HttpPost("https://api.github.com/repos/" + params.repository + "/issues/" + issue + "/comments");
        JsonObject obj = new JsonObject();
        // The whole original message becomes the comment body; Gson escapes quotes and newlines
        // when the object is serialized.
        obj.addProperty("body", message);
        post.setEntity(new StringEntity(obj.toString(), ContentType.APPLICATION_JSON));
        post.addHeader("Authorization", basicAccessAuthHeader(params.username, params.accessToken));
        execute(client, post);
    }

    private void execute(AutoCloseableClient client, HttpRequestBase req) throws IOException {
        // Connection and socket timeouts are both 20000 ms, that is 20 seconds, set on each
        // request.
        HttpConnectionParams.setConnectionTimeout(req.getParams(), 20000);
        HttpConnectionParams.setSoTimeout(req.getParams(), 20000);
        // Checks the initial URI before sending; redirected locations go through the redirect
        // strategy given to getClient.
        IPBlacklistVerifier.validateUriNotBlacklisted(req.getURI().toString(), params.useProxy);
        HttpResponse resp = client.execute(req);
        int code = resp.getStatusLine().getStatusCode();
        // 200, 201 and 204 count as success; for example a 404 for an unknown issue logs the
        // response body and throws with the status code and reason phrase.
        if (code != HttpStatus.SC_OK && code != HttpStatus.SC_CREATED  && code != HttpStatus.SC_NO_CONTENT) {
            logger.warn("MESSAGE/ " + IOUtils.toString(resp.getEntity().getContent()));
            throw new IOException("API call on Github failed : " + resp.getStatusLine().getStatusCode() + " with reason " + resp.getStatusLine().getReasonPhrase());
        }
        // Consumes the body on success so the connection is released before closeIssueWithComment
        // reuses the same client for its second call.
        EntityUtils.consumeQuietly(resp.getEntity());
    }

    private DefaultRedirectStrategyWithIPBlacklist createRedirectStrategyWithIPBlacklist() {
        ProxySettings proxySettings = new ProxySettings();
        // Without the proxy an empty ProxySettings is passed; with it, the application-wide proxy
        // settings are used.
        if (params.useProxy) {
            proxySettings = ApplicationConfigurator.getProxySettings();
        }
        return new DefaultRedirectStrategyWithIPBlacklist(proxySettings);
    }

    /**
     * One shared logger for all instances.
     */
    private static DKULogger logger = DKULogger.getLogger("dip.sender.github");
}
