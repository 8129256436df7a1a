/*
 * One reporter of an alert: its id, its name and its messaging integration hook.
 */
package com.daltetra.dip.unifiedmonitoring.alerting;

import com.daltetra.dip.integrations.IntegrationHook;

public class UnifiedMonitoringAlertReporter {

    public String id;

    public String name;

    public IntegrationHook messaging;


}
