package com.daltetra.dip.mira.alerting;

import com.daltetra.common.stereotype.PartOfPublicAPI;
import com.daltetra.j2ts.annotations.UIModel;

/**
 * Level an alert configuration originates from, exposed in the UI.
 */
@UIModel
@PartOfPublicAPI
public enum AlertConfigurationOriginType {
    /**
     * Constant names are part of the public API and UI, so renaming one changes both.
     */
    GLOBAL,
    INFRA,
    AGENT,
    SCOPE
}
