/*
 * Bundles a data quality outcome with its monitoring scope and a count of items not computed; the
 * constructor takes the scope before the count, unlike the field order.
 */
package com.daltetra.dip.dataquality.rules;

import com.daltetra.dip.dataquality.DataQualityOutcome;
import com.daltetra.j2ts.annotations.UIModel;

@UIModel
public class DataQualityBreakdown {

    public DataQualityOutcome outcome;
    public int notComputedCount;
    public  Scope monitoringScope;

    public enum Scope {
        OBJECT, PARTITION, RULE
    }

    public DataQualityBreakdown(DataQualityOutcome outcome, Scope monitoringScope, int notComputedCount) {
        this.outcome = outcome;
        this.notComputedCount = notComputedCount;
        this.monitoringScope = monitoringScope;
    }
}
