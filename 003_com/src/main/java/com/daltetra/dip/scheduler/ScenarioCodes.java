/*
 * Message codes for scenario info messages, each carrying a display title and a fixability
 * category.
 */
package com.daltetra.dip.scheduler;

import com.daltetra.dip.coremodel.InfoMessage;

public enum ScenarioCodes implements InfoMessage.MessageCode {

    ERR_SCENARIO_INVALID_STEP_CONFIG("Invalid scenario step configuration", InfoMessage.FixabilityCategory.USER_CONFIG);

    private final String title;
    private final InfoMessage.FixabilityCategory fixability;

    ScenarioCodes(String title, InfoMessage.FixabilityCategory fixability) {
        this.title = title;
        this.fixability = fixability;
    }

    public String getCode() {
        // The code is the constant name, for example ERR_SCENARIO_INVALID_STEP_CONFIG, so renaming
        // a constant changes its code.
        return this.name();
    }

    public String getCodeTitle() {
        return this.title;
    }

    public InfoMessage.FixabilityCategory getFixability() { return this.fixability; }

}
