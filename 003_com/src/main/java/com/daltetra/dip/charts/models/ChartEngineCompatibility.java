/*
 * Contract for one compatibility check: whether it passes, the reasons when it fails, and the
 * engines it allows.
 */
package com.daltetra.dip.charts.models;

import com.daltetra.dip.shaker.model.SerializedShakerScript.ChartsEngine;

import java.util.List;

import javax.annotation.Nullable;

interface ChartEngineCompatibility {

    boolean isCompatible();

    @Nullable
    List<String> getIncompatibilityReason();

    List<ChartsEngine> getCompatibleEngines();
}
