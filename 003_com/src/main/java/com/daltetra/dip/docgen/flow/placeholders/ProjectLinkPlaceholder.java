/*
 * Produces the link to the current project as text for flow documents. Inside a read transaction
 * it reads the general settings and takes the external root URL from them. If that URL is not set,
 * it logs a warning and falls back to the localhost root URL. It then drops one trailing slash and
 * hands the root and the context's project key to HrefContext to build the project link. An
 * IOException while reading the settings is raised as a PlaceholderExpectedException.
 */
package com.daltetra.dip.docgen.flow.placeholders;

import com.daltetra.dip.analysis.docgen.helpers.UrlUtil;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.docgen.flow.FlowDocumentContext;
import com.daltetra.dip.docgen.resolver.GenericPlaceholder;
import com.daltetra.dip.docgen.resolver.PlaceholderExpectedException;
import com.daltetra.dip.docgen.resolver.PlaceholderOutput;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.notifications.HrefContext;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;

import java.io.IOException;

import org.springframework.beans.factory.annotation.Autowired;

public class ProjectLinkPlaceholder implements GenericPlaceholder.RootTextPlaceholder<FlowDocumentContext> {
    @Autowired
    private TransactionService transactionService;
    @Autowired
    private GeneralSettingsDAO generalSettingsDAO;

    public ProjectLinkPlaceholder() {
        // Injects the two @Autowired fields through SpringUtils, and resolve needs both of them
        // set before it can read settings.
        SpringUtils.getInstance().autowire(this);
    }

    @Override
    public PlaceholderOutput.Text resolve(FlowDocumentContext context, Void resolvedVariable) throws PlaceholderExpectedException {
        // The read transaction covers the settings read and link building, and try-with-resources
        // closes it on return and when the IOException path throws.
        try(Transaction ignored = transactionService.beginRead()) {
            String rootUrl = UrlUtil.getDSSExternalRootUrl(generalSettingsDAO.read());
            if (rootUrl == null) {
                logger.warn("DSS External Url is not defined, using local url instead.");
                rootUrl = UrlUtil.getDSSLocalhostRootUrl();
            }
            if (rootUrl.endsWith("/")) {
                rootUrl = rootUrl.substring(0, rootUrl.length() - 1);
            }
            return new PlaceholderOutput.Text(new HrefContext(rootUrl).project(context.projectKey));
        } catch (IOException e) {
            // Converts a failure to read the settings into the placeholder's declared exception,
            // passing e along with the message.
            throw PlaceholderExpectedException.createWithLog("Unable to retrieve external root url", e);
        }
    }

    /**
     * One logger shared by every instance, used here only for the fallback warning.
     */
    private static final DKULogger logger = DKULogger.getLogger("dku.document.generation");
}
