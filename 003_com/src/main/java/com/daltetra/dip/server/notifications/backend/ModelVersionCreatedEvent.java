/*
 * Signals that a model version was created, identified by a single full model id string.
 */
package com.daltetra.dip.server.notifications.backend;

public class ModelVersionCreatedEvent extends BackendEvent {
    public ModelVersionCreatedEvent(String fullModelId) {
        this.fullModelId = fullModelId;
    }

    public static final String NAME = "model-version-created";

    public final String fullModelId;

    @Override
    public String getName() {
        return NAME;
    }

}
