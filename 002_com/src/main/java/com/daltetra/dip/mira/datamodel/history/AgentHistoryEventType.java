/*
 * Kinds of event an agent history records, exposed to the UI model and public API.
 */
package com.daltetra.dip.mira.datamodel.history;

import com.daltetra.common.stereotype.PartOfPublicAPI;
import com.daltetra.j2ts.annotations.UIModel;

@UIModel
@PartOfPublicAPI
public enum AgentHistoryEventType {
    CREATED,
    UPDATED,
    DELETED,
    ALERT_NOTIFICATION
}
