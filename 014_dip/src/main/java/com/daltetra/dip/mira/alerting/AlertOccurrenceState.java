/*
 * Two lifecycle states; AlertOccurrence.state() returns CLOSED exactly when closedAt is set.
 */
package com.daltetra.dip.mira.alerting;

import com.daltetra.common.stereotype.PartOfPublicAPI;
import com.daltetra.j2ts.annotations.UIModel;

@UIModel
@PartOfPublicAPI
public enum AlertOccurrenceState {
    OPEN,
    CLOSED
}
