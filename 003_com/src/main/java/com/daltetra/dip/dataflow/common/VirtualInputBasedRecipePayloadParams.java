/*
 * Holds an ordered, mutable list of virtual input descriptors for visual SQL recipe payloads;
 * subclasses supply the descriptor type and how a new one is created.
 */
package com.daltetra.dip.dataflow.common;

import com.daltetra.dip.dataflow.exec.VisualSQLRecipePayloadParams;
import com.daltetra.dip.dataflow.exec.joinlike.InputDescBase;
import com.daltetra.dip.utils.ErrorContext;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;

public abstract class VirtualInputBasedRecipePayloadParams<I extends InputDescBase> extends VisualSQLRecipePayloadParams {
    public List<I> virtualInputs = new ArrayList<>();

    public List<I> getVirtualInputs() {
        return virtualInputs;
    }

    public void addVirtualInput(I inputDesc)  {
        virtualInputs.add(inputDesc);
    }

    /**
     * True for 0 through size-1; with three inputs, index 2 passes and index 3 fails.
     */
    protected boolean isValidTableIndex(int i) {
        return i >= 0 && i < virtualInputs.size(); 
    }
    
    public abstract I newInputDesc();


    protected boolean isValidInputDesc(I inputDesc) {
       return inputDesc != null && inputDesc.index >= 0;
   }

    /**
     * Rejects a null or empty list first, then the first descriptor that is null or has a negative
     * index, using errors built by ErrorContext.iae.
     */
    public void validateTableDefinition() {
        if (CollectionUtils.isEmpty(virtualInputs)) {
            throw ErrorContext.iae("Empty input list.");
        }
        for (I td : virtualInputs) {
            if (!isValidInputDesc(td)) {
                throw ErrorContext.iae("Invalid input definition.");
            }
        }
    }

}
