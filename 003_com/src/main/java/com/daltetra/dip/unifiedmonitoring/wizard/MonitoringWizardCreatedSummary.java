/*
 * Carries the references to the flow objects the monitoring wizard service created. The logs input
 * dataset is always set; the evaluation store, its name, the output dataset and the evaluation
 * recipe are each null when that object was not created.
 */
package com.daltetra.dip.unifiedmonitoring.wizard;

import com.daltetra.dip.SmartObjectRef;

import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

public class MonitoringWizardCreatedSummary {
    public final @NonNull SmartObjectRef inputDatasetRef;
    public final @Nullable SmartObjectRef mesRef;
    public final @Nullable String mesName;
    public final @Nullable SmartObjectRef outputDatasetRef;
    public final @Nullable SmartObjectRef recipeRef;

    public MonitoringWizardCreatedSummary(@NonNull final SmartObjectRef inputDatasetRef, @Nullable final SmartObjectRef mesRef,@Nullable final String mesName, @Nullable final SmartObjectRef outputDatasetRef, @Nullable final SmartObjectRef recipeRef) {
        this.inputDatasetRef = inputDatasetRef;
        this.mesRef = mesRef;
        this.mesName = mesName;
        this.outputDatasetRef = outputDatasetRef;
        this.recipeRef = recipeRef;
    }

    /**
     * Collects the refs in a fixed order (input dataset, store, output dataset, recipe) and skips
     * nulls, returning a new list each call; the zone move in the service loops over it.
     */
    public @NonNull List<SmartObjectRef> getNonNullObjectRefs(){
        List<SmartObjectRef> list = new ArrayList<>();
        list.add(inputDatasetRef);
        if(mesRef!=null) list.add(mesRef);
        if(outputDatasetRef!=null) list.add(outputDatasetRef);
        if(recipeRef!=null) list.add(recipeRef);
        return list;
    }
}
