/*
 * Two severity levels; withActiveBreach is where an occurrence's level changes.
 */
package com.daltetra.dip.mira.alerting;

import com.daltetra.common.stereotype.PartOfPublicAPI;
import com.daltetra.j2ts.annotations.UIModel;

@UIModel
@PartOfPublicAPI
public enum AlertSeverity {
    WARNING,
    CRITICAL
}
