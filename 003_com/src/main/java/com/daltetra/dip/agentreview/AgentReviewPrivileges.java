/*
 * Carries flags for reading configuration, performing actions and writing configuration.
 */
package com.daltetra.dip.agentreview;

import com.daltetra.j2ts.annotations.UIModel;

@UIModel
public record AgentReviewPrivileges(
    boolean canReadConf,
    boolean canPerformActions,
    boolean canWriteConf) {
}
