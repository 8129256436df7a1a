/*
 * Saved-model agent settings that name an external agent type and carry its config.
 */
package com.daltetra.dip.agents.external;

import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.utils.JSON;
import com.daltetra.j2ts.annotations.UIModel;

import org.jspecify.annotations.Nullable;

@UIModel
public class ExternalAgentSettings extends SavedModel.AgentSettings {
    public @Nullable String externalAgentType;
    public @Nullable AbstractExternalAgentConfig config;

    public ExternalAgentSettings() {
    }

    public ExternalAgentSettings(ExternalAgentSettings other) {
        super(other);
        this.externalAgentType = other.externalAgentType;
        // The config goes through JSON.deepCopy rather than being assigned directly.
        this.config = JSON.deepCopy(other.config);
    }
}
