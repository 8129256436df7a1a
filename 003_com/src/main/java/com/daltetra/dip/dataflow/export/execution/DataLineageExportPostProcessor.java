/*
 * Reuses flow export post-processing for data lineage exports, changing only the output name
 * suffix and the pattern that selects raw files.
 */
package com.daltetra.dip.dataflow.export.execution;

import java.io.File;
import java.util.regex.Pattern;

public class DataLineageExportPostProcessor extends FlowExportPostProcessor {

    public DataLineageExportPostProcessor(FlowEnrichedExport export, File rawExportDirectory, File postProcessDirectory, File finalDirectory) {
        super(export, rawExportDirectory, postProcessDirectory, finalDirectory);
    }

    @Override
    protected String getSuffix() {
        return "-data-lineage";
    }

    @Override
    protected Pattern getFilenamePattern() {
        // For example, Data_Lineage_Part-0-2.png matches with xIndex 0 and yIndex 2, and
        // Data_Lineage.pdf matches with no indices.
        return Pattern.compile("Data_Lineage(_Part-(?<xIndex>\\d+)-(?<yIndex>\\d+))?\\.\\w+");
    }
}
