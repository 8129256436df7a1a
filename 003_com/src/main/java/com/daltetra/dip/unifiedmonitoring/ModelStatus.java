/*
 * Groups the entity set statuses of one saved model version, named by smvSmartId. isEmpty is true
 * when no set holds a check result, and also when the list is empty, since allMatch on an empty
 * stream returns true.
 */
package com.daltetra.dip.unifiedmonitoring;

import java.util.ArrayList;
import java.util.List;

public class ModelStatus {

    public String smvSmartId;
    public String savedModelId;
    public String savedModelName;

    public List<MesMonitoringStatus> mesMonitoringStatuses = new ArrayList<>();

    public ModelStatus(String smvSmartId, List<MesMonitoringStatus> mesMonitoringStatuses) {
        this.smvSmartId = smvSmartId;
        this.mesMonitoringStatuses = mesMonitoringStatuses;
    }

    public ModelStatus(String smvSmartId) {
        this.smvSmartId = smvSmartId;
    }

    public boolean isEmpty() {
        return this.mesMonitoringStatuses.stream().allMatch(MesMonitoringStatus::isEmpty);
    }
}
