/*
 * Builds the invitation email that asks someone to join a workspace. The constructor autowires the
 * services and keeps the workspace key. makeBody reads the sender and the workspace display name
 * in one read transaction, then adds links, the icon, the title and the sender details to a lookup
 * and expands the pending-invite template. The subject built by makeSubject is reused as the email
 * title.
 */
package com.daltetra.dip.server.notifications.emails;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.security.model.PublicUser;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.notifications.HrefContext;
import com.daltetra.dip.server.notifications.VariableLookup;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.UsersService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.workspaces.WorkspacesService;

import freemarker.template.TemplateException;

import java.io.File;
import java.io.IOException;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;

public class WorkspaceInvitationEmailBuilder extends InvitationEmailBuilder {
    @Autowired private TransactionService transactionService;
    @Autowired private UsersService usersService;
    @Autowired private WorkspacesService workspacesService;

    private final String workspaceKey;

    WorkspaceInvitationEmailBuilder(String workspaceKey) {
        // The builder is created with new for each email, so autowiring must run before makeBody
        // uses the services.
        SpringUtils.getInstance().autowire(this);

        this.workspaceKey = workspaceKey;
    }

    @Override
    protected String makeSubject(String productLongName) {
        return "You are invited to join a " + productLongName + " workspace";
    }

    @Override
    protected String makeBody(GeneralSettingsDAO.GeneralSettings generalSettings, String productLongName, @Nullable String senderLogin) throws IOException, TemplateException {
        VariableLookup lookup = new VariableLookup();
        PublicUser pu;

        try (Transaction ignored = transactionService.beginRead()) {
            // With no sender login, an empty PublicUser is used, and the sender display name and
            // email below fall back from its fields.
            pu = senderLogin != null ? usersService.getPublicUser(senderLogin) : new PublicUser();
            lookup.addVariable("displayName", workspacesService.getRawWorkspaceUnsafe(workspaceKey).displayName);
        }

        HrefContext href = new HrefContext(generalSettings.studioExternalUrl);
        lookup.addVariable("objectLink", href.workspace(workspaceKey));
        lookup.addVariable("objectType", "workspace");
        lookup.addVariable("iconPath", "workspaces.png");
        lookup.addVariable("studioExternalUrl", StringUtils.isBlank(generalSettings.studioExternalUrl) ? null : generalSettings.studioExternalUrl);
        // The title inside the email is the same text as the subject.
        lookup.addVariable("title", makeSubject(productLongName));
        // A blank display name falls back to the sender's login.
        lookup.addVariable("senderDisplayName", StringUtils.isNotBlank(pu.displayName) ? pu.displayName : pu.login);
        lookup.addVariable("productLongName", productLongName);
        // A blank sender email becomes null, so the template can omit it.
        lookup.addVariable("senderEmail", StringUtils.isNotBlank(pu.email) ? pu.email : null);


        File templateFile = DKUApp.getResourceFile("notifications", "pending-invite-email.ftl");

        // Only the expanded message text is returned to the caller.
        MessageContentBuilder.ExpandedTemplate expandedTemplate = new MessageContentBuilder(lookup).buildMessage(new TemplatedContent(), templateFile);
        return expandedTemplate.message;
    }
}
