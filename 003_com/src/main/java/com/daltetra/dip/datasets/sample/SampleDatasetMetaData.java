/*
 * Holds the metadata read from a sample descriptor, adding an optional row count and logo plus the
 * version list and active version.
 */
package com.daltetra.dip.datasets.sample;

import com.daltetra.dip.coremodel.DkuComponentMetadata;

import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.Nullable;

public class SampleDatasetMetaData extends DkuComponentMetadata {
    private static final long serialVersionUID = 1L;
    private @Nullable Integer rowCount;
    private @Nullable String logo;
    public List<String> versions = new ArrayList<>();
    /**
     * Defaults to "", the default version added when the versions list is empty.
     */
    public String activeVersion = "";

    public @Nullable Integer getRowCount() {
        return rowCount;
    }

    public @Nullable String getLogo() {
        return logo;
    }
}
