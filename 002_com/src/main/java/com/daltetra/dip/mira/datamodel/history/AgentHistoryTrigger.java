/*
 * Sources that can cause an agent history event, exposed to the UI model and public API.
 */
package com.daltetra.dip.mira.datamodel.history;

import com.daltetra.common.stereotype.PartOfPublicAPI;
import com.daltetra.j2ts.annotations.UIModel;

@UIModel
@PartOfPublicAPI
public enum AgentHistoryTrigger {
    EXPLICIT_REQUEST,
    SCAN,
    OTLP_OBSERVATION,
    ALERTING,
}
