/*
 * Contract for turning the regions built from answers into one consensus label of the same
 * annotation type.
 */
package com.daltetra.dip.labeling.consensus;

import com.daltetra.dip.labeling.Annotation;
import com.daltetra.dip.labeling.Label;
import com.daltetra.dip.labeling.region.LabelingRegion;

import java.util.List;

public interface ConsensusLabelComputer<T extends Annotation> {
    Label<T> compute(List<LabelingRegion<T>> regions);
}
