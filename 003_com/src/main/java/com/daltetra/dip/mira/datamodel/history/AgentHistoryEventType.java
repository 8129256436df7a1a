/*
 * AgentHistoryEventBuilder picks CREATED, UPDATED or DELETED from which agent states exist.
 */
package com.daltetra.dip.mira.datamodel.history;

import com.daltetra.common.stereotype.PartOfPublicAPI;
import com.daltetra.j2ts.annotations.UIModel;

@UIModel
@PartOfPublicAPI
public enum AgentHistoryEventType {
    CREATED,
    UPDATED,
    DELETED
}
