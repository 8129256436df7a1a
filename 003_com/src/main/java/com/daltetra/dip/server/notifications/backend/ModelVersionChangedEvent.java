/*
 * Carries one full model id under the name "model-version-changed", with no other data or
 * behaviour.
 */
package com.daltetra.dip.server.notifications.backend;

public class ModelVersionChangedEvent extends BackendEvent {

    public static final String NAME = "model-version-changed";

    public final String fullModelId;

    public ModelVersionChangedEvent(String fullModelId) {
        this.fullModelId = fullModelId;
    }

    @Override
    public String getName() {
        return NAME;
    }
}
