/*
 * Builds the subject and HTML body of a project invitation email, filling a FreeMarker template
 * with project and sender details. Each instance is tied to one project key and created with new,
 * so it wires its own services. The inherited sending code calls makeSubject and makeBody.
 * makeBody reads the sender and project name in one read transaction, then fills the link, URL and
 * sender fields before expanding the pending-invite template.
 */
package com.daltetra.dip.server.notifications.emails;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.security.model.PublicUser;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.notifications.HrefContext;
import com.daltetra.dip.server.notifications.VariableLookup;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.UsersService;
import com.daltetra.dip.transactions.ifaces.Transaction;

import freemarker.template.TemplateException;

import java.io.File;
import java.io.IOException;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;

public class ProjectInvitationEmailBuilder extends InvitationEmailBuilder {

    @Autowired private TransactionService transactionService;
    @Autowired private UsersService usersService;
    @Autowired private ProjectsService projectsService;

    private final String projectKey;

    ProjectInvitationEmailBuilder(String projectKey) {
        // Instances are not created by the Spring container, so the @Autowired fields stay null
        // until this call injects them.
        SpringUtils.getInstance().autowire(this);
        this.projectKey = projectKey;
    }

    @Override
    protected String makeSubject(String productLongName) {
        // For a product long name "X" this yields "You are invited to join a X project"; it also
        // serves as the template's title.
        return "You are invited to join a " + productLongName + " project";
    }

    @Override
    protected String makeBody(GeneralSettingsDAO.GeneralSettings generalSettings, String productLongName, @Nullable String senderLogin) throws IOException, TemplateException {
        final VariableLookup lookup =  new VariableLookup();

        final PublicUser pu;
        // Both lookups share one read transaction, which ends before the template is expanded.
        try (Transaction ignored = transactionService.beginRead()) {
            // A null sender gets an empty PublicUser, so the blank-name and blank-email fallbacks
            // below apply instead of a null dereference.
            pu = senderLogin != null ? usersService.getPublicUser(senderLogin) : new PublicUser();
            // getMandatory is used here, so a project key that does not resolve makes makeBody
            // fail rather than render an empty name.
            lookup.addVariable("displayName", projectsService.getMandatory(projectKey).name);
        }

        // The link is built from the raw external URL, even when that URL is blank and so passed
        // to the template as null below.
        final HrefContext href = new HrefContext(generalSettings.studioExternalUrl);
        lookup.addVariable("objectLink", href.project(projectKey));
        lookup.addVariable("objectType", "project");
        lookup.addVariable("iconPath", "daltetra.png");

        // A blank URL becomes null so the template sees it as absent rather than as an empty
        // string.
        lookup.addVariable("studioExternalUrl", StringUtils.isBlank(generalSettings.studioExternalUrl) ? null : generalSettings.studioExternalUrl);
        lookup.addVariable("title", makeSubject(productLongName));
        // Falls back to the login when the display name is blank; for an empty PublicUser both may
        // be empty.
        lookup.addVariable("senderDisplayName", StringUtils.isNotBlank(pu.displayName) ? pu.displayName : pu.login);
        lookup.addVariable("productLongName", productLongName);
        lookup.addVariable("senderEmail", StringUtils.isNotBlank(pu.email) ? pu.email :  null);

        final File templateFile = DKUApp.getResourceFile("notifications", "pending-invite-email.ftl");
        // Only the expanded message text is returned; the subject comes separately from
        // makeSubject.
        final MessageContentBuilder.ExpandedTemplate expandedTemplate = new MessageContentBuilder(lookup).buildMessage(new TemplatedContent(), templateFile);
        return expandedTemplate.message;
    }
}
