/*
 * The three kinds of monitored item that an alert can target.
 */
package com.daltetra.dip.unifiedmonitoring.alerting;

import com.daltetra.j2ts.annotations.UIModel;

@UIModel
public enum UnifiedMonitoringAlertType {
    PROJECT,
    MANAGED_ENDPOINT,
    EXTERNAL_ENDPOINT
    ;
}
