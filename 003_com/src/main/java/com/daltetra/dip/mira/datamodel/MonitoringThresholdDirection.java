package com.daltetra.dip.mira.datamodel;

import com.daltetra.j2ts.annotations.UIModel;

/** Direction used to evaluate a monitoring threshold against a metric value. */
@UIModel
public enum MonitoringThresholdDirection {
    AT_OR_ABOVE,
    AT_OR_BELOW
}
