/*
 * Runs web app lookups and saves under the transaction each one needs: reads open their own read
 * transaction, which try-with-resources closes, while saving relies on a transaction the caller
 * already holds. The display-name lookup never throws and falls back to the id.
 */
package com.daltetra.dip.server.cobuild.tools.common;

import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.webapps.WebApp;
import com.daltetra.dip.webapps.WebAppsService;

import java.io.IOException;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class WebAppsToolService {
    @Autowired
    private TransactionService transactionService;

    @Autowired
    private WebAppsService webAppsService;

    public WebApp getWebApp(String projectKey, String webAppId) throws IOException {
        try (Transaction ignored = transactionService.beginRead()) {
            return webAppsService.getOrNull(projectKey, webAppId);
        }
    }

    /**
     * Yields the trimmed name, or webAppId when the app is absent, its name is blank, or any
     * exception occurs; e.g. "  Sales " gives "Sales", "   " gives webAppId.
     */
    public String getWebAppPrettyName(String projectKey, String webAppId) {
        String webAppName = null;
        try (Transaction ignored = transactionService.beginRead()) {
            WebApp webApp = webAppsService.getOrNullUnsafe(projectKey, webAppId);
            if (webApp != null) {
                webAppName = StringUtils.trimToNull(webApp.name);
            }
        } catch (Exception ignored) {
            // Ignore errors here, just return the webAppId if we can't find the webApp
        }
        return webAppName == null ? webAppId : webAppName;
    }

    public void saveWebApp_T(WebApp webApp) throws Exception {
        // Callers must attach a transaction before calling, since none is opened here.
        TransactionContext.assertAttachedTransaction();
        webAppsService.save(webApp, false);
    }
}
