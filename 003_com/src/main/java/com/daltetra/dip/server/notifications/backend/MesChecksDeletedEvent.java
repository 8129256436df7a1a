/*
 * Reports that checks were deleted, carrying the project key, the mes id and the deleted check
 * labels. The fields are public and mutable, and the list is kept by reference.
 */
package com.daltetra.dip.server.notifications.backend;

import java.util.List;

public class MesChecksDeletedEvent extends BackendEvent {
    public static final String NAME = "mes-checks-deleted";
    public String projectKey;
    public String mesId;
    public List<String> checkLabels;

    public MesChecksDeletedEvent(String projectKey, String mesId, List<String> checkLabels) {
        this.projectKey = projectKey;
        this.mesId = mesId;
        this.checkLabels = checkLabels;
    }

    @Override
    public String getName() {
        return NAME;
    }
}
