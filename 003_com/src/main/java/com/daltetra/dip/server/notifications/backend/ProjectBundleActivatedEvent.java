/*
 * Project-wide event reporting that a project bundle was activated; the key and name go to
 * ProjectGlobalEvent through the constructor.
 */
package com.daltetra.dip.server.notifications.backend;

import com.daltetra.dip.server.notifications.MarkupFormatter;

public class ProjectBundleActivatedEvent extends ProjectGlobalEvent implements EventWithHumanReadableString {
    public static final String NAME = "project-bundle-activated";

    @Override
    public String getName() {
        return NAME;
    }

    public ProjectBundleActivatedEvent(String projectKey, String projectName) {
        super(projectKey, projectName);
    }

    @Override
    public String toHumanReadableString(MarkupFormatter markup) {
        // For key P1 and name Sales, the text is the fixed prefix followed by the formatter's
        // project markup built from P1 and Sales.
        return String.format("Project bundle activated: %s",
                        markup.project(projectKey, projectName));
    }
}
