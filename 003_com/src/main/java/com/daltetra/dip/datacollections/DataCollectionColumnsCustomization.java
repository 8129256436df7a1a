/*
 * Per-column visibility flags for a data collection listing. Each starts true, so every column
 * shows until it is switched off.
 */
package com.daltetra.dip.datacollections;

import com.daltetra.j2ts.annotations.UIModel;

@UIModel
public class DataCollectionColumnsCustomization {
    boolean name = true;
    boolean sourceProjectName = true;
    boolean description = true;
    boolean actions = true;
    boolean dataQuality = true;
    boolean metadataCompleteness = true;
    boolean usedInProjectCount = true;
    boolean columnCount = true;
    boolean lastBuiltOn = true;
}
