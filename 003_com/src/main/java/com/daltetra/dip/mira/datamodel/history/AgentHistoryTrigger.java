/*
 * Source of a recorded change: an explicit request or a scan.
 */
package com.daltetra.dip.mira.datamodel.history;

import com.daltetra.common.stereotype.PartOfPublicAPI;
import com.daltetra.j2ts.annotations.UIModel;

@UIModel
@PartOfPublicAPI
public enum AgentHistoryTrigger {
    EXPLICIT_REQUEST,
    SCAN
}
