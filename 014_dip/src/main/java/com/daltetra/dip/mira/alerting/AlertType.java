/*
 * Enumerates the three alert kinds: metric, agent review and AI.
 */
package com.daltetra.dip.mira.alerting;

import com.daltetra.common.stereotype.PartOfPublicAPI;
import com.daltetra.j2ts.annotations.UIModel;

@UIModel
@PartOfPublicAPI
public enum AlertType {
    METRIC,
    AGENT_REVIEW,
    AI
}
