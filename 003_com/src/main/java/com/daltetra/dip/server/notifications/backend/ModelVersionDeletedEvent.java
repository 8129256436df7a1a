/*
 * Carries one full model id under the name "model-version-deleted", with no other data or
 * behaviour.
 */
package com.daltetra.dip.server.notifications.backend;

public class ModelVersionDeletedEvent extends BackendEvent {

    public static final String NAME = "model-version-deleted";

    public final String fullModelId;

    public ModelVersionDeletedEvent(String fullModelId) {
        this.fullModelId = fullModelId;
    }

    @Override
    public String getName() {
        return NAME;
    }

}
