/*
 * Builds the subject and templated body of the email sent when a user asks for access to a
 * project, asks to execute an application, or asks to share an object into another project.
 * makeBody reads the general settings and, for sharing requests, the target project inside one
 * read transaction. It then fills a VariableLookup with variables common to all requests plus
 * variables specific to the request type, and expands the access-request template through
 * MessageContentBuilder. makeSubject turns the request type into a verb phrase placed between the
 * requester's display name and the object name.
 */
package com.daltetra.dip.server.notifications.emails;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.requestcenter.Request;
import com.daltetra.dip.security.model.PublicUser;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.notifications.HrefContext;
import com.daltetra.dip.server.notifications.VariableLookup;
import com.daltetra.dip.server.notifications.backend.AccessRequestEvent;
import com.daltetra.dip.server.services.GeneralSettingsService;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TaggableObjectsReadService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.UsersService;
import com.daltetra.dip.transactions.ifaces.Transaction;

import freemarker.template.TemplateException;

import java.io.File;
import java.io.IOException;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class RequestAccessEmailBuilder extends AbstractRequestAccessEmailBuilder<AccessRequestEvent> {
    @Autowired private TransactionService transactionService;
    @Autowired private UsersService usersService;
    @Autowired private ProjectsService projectsService;
    @Autowired private TaggableObjectsReadService taggableObjectsReadService;
    @Autowired private GeneralSettingsService generalSettingsService;

    public RequestAccessEmailBuilder() {
        // Instances are created with new rather than by Spring, so this call fills the @Autowired
        // services; without it they would be null when makeBody runs.
        SpringUtils.getInstance().autowire(this);
    }

    @Override
    protected String makeBody(AccessRequestEvent evt, PublicUser srcUser, SerializedProject project, String objectDisplayName) throws IOException, TemplateException {
        File templateFile = ApplicationConfigurator.getResourceFile("notifications", "access-request-email.ftl");
        final VariableLookup lookup = new VariableLookup();

        HrefContext href;
        SerializedProject targetProject = null;

        // The settings read and the optional target project lookup share one read transaction;
        // href is assigned inside it and used after it closes.
        try (Transaction ignored = transactionService.beginRead()) {
            GeneralSettingsDAO.GeneralSettings settings = generalSettingsService.read();

            // A blank external URL becomes a null variable, so the template can treat it as
            // absent.
            lookup.addVariable("studioExternalUrl", StringUtils.isBlank(settings.studioExternalUrl) ? null : settings.studioExternalUrl);
            lookup.addVariable("dssInstanceName", settings.nodeName);
            lookup.addVariable("emailPreferencesLink", settings.studioExternalUrl + "/profile/");
            href = new HrefContext(settings.studioExternalUrl);
            if (evt.getRequestType().isSharingRequest()) {
                // Only sharing requests have a target project; for every other type targetProject
                // stays null and the target variables below are skipped.
                targetProject = projectsService.getMandatory(evt.getTargetProjectKey());
            }
        }

        lookup.addVariable("objectType", evt.getObjectType());

        // Set the common variables
        lookup.addVariable("requesterName", srcUser.displayName);
        // All links are built by HrefContext from the configured external URL, so they are
        // absolute only when that URL is set.
        lookup.addVariable("requesterLink", href.user(srcUser.login));
        lookup.addVariable("projectName", project.name);
        lookup.addVariable("requestLink", href.request(evt.getRequestId()));

        // The requester's message is added only when it is non-blank, so the template sees no
        // message variable for empty or whitespace-only input.
        if (StringUtils.isNotBlank(evt.getMessage())) {
            lookup.addVariable("message", evt.getMessage());
        }

        // Customize based on request type
        if (evt.getRequestType().isSharingRequest()) {
            // Title
            String objectTypeName = evt.getObjectType().toTaggableType().get().toHumanReadableString();
            // Example: if the human-readable name is "dataset", the title is "Share access to a
            // dataset?".
            lookup.addVariable("title", "Share access to a " + objectTypeName + "?");

            // Request information
            lookup.addVariable("requestAction", "requested to use a " + objectTypeName + " in a project");

            // Project information
            lookup.addVariable("projectLink", href.project(project.projectKey));

            // Object information
            lookup.addVariable("iconPath", getObjectIconPath(evt));
            lookup.addVariable("objectName", objectDisplayName);
            lookup.addVariable("objectLink", getObjectLink(evt, href));

            // Configure the link to the relevant page to edit settings
            lookup.addVariable("projectSecurityLinkName", "Edit shared objects settings");
            // The sharing page link is the source project link with "security/exposed" appended.
            lookup.addVariable("projectSecurityLink", href.project(project.projectKey) + "security/exposed");

            // Pass information relative to the target project if it exists
            if (targetProject != null) {
                // Only sharing requests set targetProject, so only they add the target project
                // variables.
                lookup.addVariable("targetProjectLink", href.project(targetProject.projectKey));
                lookup.addVariable("targetProjectName", targetProject.name);
            }
        } else if (evt.getObjectType() == Request.RequestObjectType.PROJECT) {
            // Title
            lookup.addVariable("title", "Grant access to a project?");

            // Request information
            lookup.addVariable("requestAction", "requested access to a project");

            // Project information
            lookup.addVariable("projectLink", href.project(project.projectKey));

            // Configure the link to the relevant page to edit settings
            lookup.addVariable("projectSecurityLinkName", "Edit project security settings");
            // Sharing is tested first, whatever the object type. After that, only PROJECT and APP
            // objects get a title and request action.
            lookup.addVariable("projectSecurityLink", href.project(project.projectKey) + "security/permissions");
        } else if (evt.getObjectType() == Request.RequestObjectType.APP) {
            // Title
            lookup.addVariable("title", "Grant right to execute application?");

            // Request information
            lookup.addVariable("requestAction", "requested to execute application");

            // Application
            lookup.addVariable("projectLink", href.application(evt.getObjectId()));

            // Configure the link to the relevant page to edit settings
            lookup.addVariable("projectSecurityLinkName", "Edit project security settings");
            // For applications, projectLink points to the application page built from the object
            // id, while the security link still points to the project's permissions page.
            lookup.addVariable("projectSecurityLink", href.project(project.projectKey) + "security/permissions");
        }

        // Generate the body using the template
        MessageContentBuilder.ExpandedTemplate expandedTemplate = new MessageContentBuilder(lookup).buildMessage(new TemplatedContent(), templateFile);

        // Only the expanded message text is returned; the other fields of ExpandedTemplate are not
        // used here.
        return expandedTemplate.message;
    }

    /**
     * Example: for PROJECT_WRITE, a requester named D and an object named O, the subject is "D
     * requested write access to O".
     */
    @Override
    protected String makeSubject(AccessRequestEvent evt, PublicUser srcUser, String objectDisplayName) {
        String action;
        switch (evt.getRequestType()) {
            case PROJECT_READ:
                action = "access to";
                break;
            case PROJECT_WRITE:
                action = "write access to";
                break;
            case PROJECT_EXECUTE_APP:
                action = "to execute";
                break;
            case OBJECT_SHARE:
                action = "to share";
                break;
            default:
                // Any request type without a case here stops the subject with an exception instead
                // of sending a subject with no verb.
                throw new IllegalStateException("Unknown request type " + evt.getRequestType());
        }
        return srcUser.displayName + " requested " + action + " " + objectDisplayName;
    }
}
