/*
 * The two severities a triggered alert can carry: WARNING or ERROR.
 */
package com.daltetra.dip.mira.alerting;

public enum TriggeredAlertSeverity {
    WARNING,
    ERROR
}
