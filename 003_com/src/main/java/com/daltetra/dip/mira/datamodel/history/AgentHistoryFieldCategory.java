/*
 * Five categories of history fields, each with a fixed display order from 1 to 5 and a label.
 * Callers read these through displayOrder() and displayLabel(), so sorting does not depend on
 * ordinal() or name().
 */
package com.daltetra.dip.mira.datamodel.history;

import com.daltetra.common.stereotype.PartOfPublicAPI;
import com.daltetra.j2ts.annotations.UIModel;

@UIModel
@PartOfPublicAPI
public enum AgentHistoryFieldCategory {
    DETAILS(1, "Details"),
    CONFIGURATION(2, "Configuration"),
    CUSTOM_FIELDS(3, "Custom fields"),
    DYNAMIC_FIELDS(4, "Dynamic fields"),
    PROVIDER_METADATA(5, "Provider metadata");

    private final int displayOrder;
    private final String displayLabel;

    AgentHistoryFieldCategory(int displayOrder, String displayLabel) {
        this.displayOrder = displayOrder;
        this.displayLabel = displayLabel;
    }

    public int displayOrder() {
        return displayOrder;
    }

    public String displayLabel() {
        return displayLabel;
    }
}
