/*
 * Builds the subject and the templated body of the notification sent when an access request is
 * granted, on top of AbstractRequestAccessEmailBuilder. The constructor autowires the instance
 * through Spring, so its services are ready right after new. makeBody reads the general settings,
 * and for sharing requests also the target project, inside one read transaction. It then fills a
 * VariableLookup and expands the access-granted template with it. Sharing requests and app
 * requests get different titles and links, while other request types get only the common
 * variables.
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
import com.daltetra.dip.server.notifications.backend.AccessGrantedEvent;
import com.daltetra.dip.server.services.GeneralSettingsService;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;

import freemarker.template.TemplateException;

import java.io.File;
import java.io.IOException;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class GrantedAccessEmailBuilder extends AbstractRequestAccessEmailBuilder<AccessGrantedEvent> {
    @Autowired
    private TransactionService transactionService;
    @Autowired
    private ProjectsService projectsService;
    @Autowired
    private GeneralSettingsService generalSettingsService;
    
    public GrantedAccessEmailBuilder() {
        SpringUtils.getInstance().autowire(this);
    }

    @Override
    protected String makeBody(final AccessGrantedEvent evt, final PublicUser srcUser, 
                final SerializedProject project, final String objectDisplayName) throws IOException, TemplateException {
        final File templateFile = ApplicationConfigurator
                .getResourceFile("notifications", "access-granted-email.ftl");
        final VariableLookup lookup = new VariableLookup();
        SerializedProject targetProject = null;
        final HrefContext href;
        // Only the settings and the target project are read inside the transaction. Everything
        // after the block uses the event and the arguments.
        try (Transaction ignored = transactionService.beginRead()) {
            GeneralSettingsDAO.GeneralSettings settings = generalSettingsService.read();
            // A blank external URL is passed to the template as null so it can be treated as
            // absent. emailPreferencesLink and the href context still use the raw value.
            lookup.addVariable("studioExternalUrl", StringUtils.isBlank(settings.studioExternalUrl) ? null : settings.studioExternalUrl);
            lookup.addVariable("dssInstanceName", settings.nodeName);
            lookup.addVariable("emailPreferencesLink", settings.studioExternalUrl + "/profile/");
            href = new HrefContext(settings.studioExternalUrl);
            if(evt.getRequestType().isSharingRequest()) {
                targetProject = projectsService.getMandatory(evt.getTargetProjectKey());
            }
        }
        lookup.addVariable("objectType", evt.getObjectType());
        // Underscores in the object type's name become spaces, so a type that prints as A_B gives
        // the label A B.
        lookup.addVariable("openButtonLabel", evt.getObjectType().toString().replace("_", " "));
        lookup.addVariable("projectName", project.name);

        // Sharing requests link the project passed in and, when one was loaded, the target project
        // named in the event.
        if(evt.getRequestType().isSharingRequest()) {
            String objectTypeName = evt.getObjectType().toTaggableType().get().toHumanReadableString();
            lookup.addVariable("title", "You have been granted access to a " + objectTypeName);
            lookup.addVariable("requestAction", "You can now use a " + objectTypeName + " in a project");
            lookup.addVariable("projectLink", href.project(project.projectKey));
            lookup.addVariable("iconPath", getObjectIconPath(evt));
            lookup.addVariable("objectName", objectDisplayName);
            lookup.addVariable("objectLink", getObjectLink(evt, href));
            if(targetProject != null) {
                lookup.addVariable("targetProjectLink", href.project(targetProject.projectKey));
                lookup.addVariable("targetProjectName", targetProject.name);

            }
        }else if (evt.getObjectType() == Request.RequestObjectType.APP) {
            lookup.addVariable("title", "You have been granted rights to execute an app");
            lookup.addVariable("requestAction", "You can now use a daltetra app from the following project:");
            // For app requests, both projectLink and objectLink point to the application page for
            // the event's object id.
            lookup.addVariable("projectLink", href.application(evt.getObjectId()));
            lookup.addVariable("objectLink", href.application(evt.getObjectId()));
        }

        // The expanded template's message text becomes the body returned to the caller.
        MessageContentBuilder.ExpandedTemplate expandedTemplate =
                new MessageContentBuilder(lookup).buildMessage(new TemplatedContent(), templateFile);
        return expandedTemplate.message;
    }

    @Override
    protected String makeSubject(AccessGrantedEvent evt, PublicUser srcUser, String objectName) {
        // Only PROJECT_EXECUTE_APP and OBJECT_SHARE get a subject. Any other request type yields
        // an empty string.
        switch (evt.getRequestType()) {
        case PROJECT_EXECUTE_APP:
            return "You have been granted rights to execute an app";
        case OBJECT_SHARE:
            return "You have been granted access to a " + evt.getObjectType().toTaggableType().get().toHumanReadableString();
        default:
            return "";
        }
    }
}
