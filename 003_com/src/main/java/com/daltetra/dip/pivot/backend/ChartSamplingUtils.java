/*
 * Turns chart exploration sample settings into a new refreshable streamable selection and
 * normalizes its sampling method. It rewrites exact, stratified and tail methods as cheaper
 * approximate or head equivalents. The normalizer works in place and also applies to selections
 * built elsewhere.
 */
package com.daltetra.dip.pivot.backend;

import com.daltetra.dip.datasets.SamplingParam;
import com.daltetra.dip.datasets.StreamableDatasetSelection;
import com.daltetra.dip.shaker.model.SerializedShakerScript;
import com.daltetra.dip.utils.JSON;

import org.jspecify.annotations.Nullable;

/**
 * Helpers to convert chart sampling settings into streamable selections
 */
public final class ChartSamplingUtils {
    /**
     * Static helpers only, so instances are blocked.
     */
    private ChartSamplingUtils(){
    }

    public static SerializedShakerScript.RefreshableStreamableSelection copyAsStreamable(SerializedShakerScript.@Nullable ShakerExplorationSampleSettings selection) {
        SerializedShakerScript.RefreshableStreamableSelection copy = new SerializedShakerScript.RefreshableStreamableSelection();
        // A null input still yields a fresh, default-constructed selection, which normalization
        // then leaves untouched.
        if (selection != null){
            // Serializing and re-parsing builds a separate StreamableDatasetSelection object. The
            // normalization below then changes only the copy's sampling method and leaves the
            // caller's settings as they were.
            copy.selection = selection.selection == null ? null : JSON.parse(JSON.json(selection.selection), StreamableDatasetSelection.class);
            copy.autoRefreshSample = selection.autoRefreshSample;
            copy._refreshTrigger = selection._refreshTrigger;
        }
        normalizeStreamableSelection(copy);
        return copy;
    }

    /**
     * Replaces exact and tail sampling methods by their approximate and head equivalents
     */
    public static void normalizeStreamableSelection(SerializedShakerScript.@Nullable RefreshableStreamableSelection selection){
        // Missing pieces at any level make this a no-op, not an error.
        if (selection == null || selection.selection == null || selection.selection.samplingMethod == null) return;

        // Stratified by-count sampling also falls back to plain random by count. For example,
        // STRATIFIED_TARGET_NB_EXACT becomes RANDOM_FIXED_NB.
        if (selection.selection.samplingMethod ==  SamplingParam.SamplingMethod.RANDOM_FIXED_NB_EXACT || selection.selection.samplingMethod ==  SamplingParam.SamplingMethod.STRATIFIED_TARGET_NB_EXACT){
            selection.selection.samplingMethod = SamplingParam.SamplingMethod.RANDOM_FIXED_NB;
        } else if (selection.selection.samplingMethod ==  SamplingParam.SamplingMethod.RANDOM_FIXED_RATIO_EXACT || selection.selection.samplingMethod ==  SamplingParam.SamplingMethod.STRATIFIED_TARGET_RATIO_EXACT){
            selection.selection.samplingMethod = SamplingParam.SamplingMethod.RANDOM_FIXED_RATIO;
        } else if (selection.selection.samplingMethod ==  SamplingParam.SamplingMethod.TAIL_SEQUENTIAL){
            selection.selection.samplingMethod = SamplingParam.SamplingMethod.HEAD_SEQUENTIAL;
        }
    }
}
