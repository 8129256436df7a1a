/*
 * Holds one alert's definition: the infrastructure it watches, its alert type, filter and trigger
 * conditions, and its reporters. The id may be left empty; the CRUD service generates one on
 * creation.
 */
package com.daltetra.dip.unifiedmonitoring.alerting;

import com.daltetra.dip.dataflow.exec.filter.FilterDesc;

import java.util.List;

import org.jspecify.annotations.NonNull;

public class UnifiedMonitoringAlertConfig {

    public String id;

    public @NonNull String infrastructureId;

    public @NonNull String infrastructureType;

    public @NonNull UnifiedMonitoringAlertType type;

    public String name;

    public String description;

    public FilterDesc filter;

    public FilterDesc triggerConditions;

    public List<UnifiedMonitoringAlertReporter> reporters;

    public boolean isActive;

    public boolean isValid;

}
