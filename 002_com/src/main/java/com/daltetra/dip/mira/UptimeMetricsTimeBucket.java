/*
 * Declares the hour and day bucket sizes for uptime metrics, annotated as a UI model.
 */
package com.daltetra.dip.mira;

import com.daltetra.j2ts.annotations.UIModel;

@UIModel
public enum UptimeMetricsTimeBucket {
    HOUR,
    DAY
}
