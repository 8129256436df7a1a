/*
 * Returned by TriggeredAlert.state(): OPEN without closedAt, CLOSED with one.
 */
package com.daltetra.dip.mira.alerting;

public enum TriggeredAlertState {
    OPEN,
    CLOSED
}
