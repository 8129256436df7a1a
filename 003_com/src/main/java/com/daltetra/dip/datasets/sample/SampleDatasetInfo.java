/*
 * Gives the UI a view of a sample dataset with its label, description, logo and the active
 * version's row count and schema.
 */
package com.daltetra.dip.datasets.sample;

import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.j2ts.annotations.UIModel;

import java.util.List;

import org.jspecify.annotations.Nullable;

@UIModel
public class SampleDatasetInfo {
    public String id;
    public String ownerPluginId;
    public String title;
    public @Nullable String description;
    public @Nullable Integer rowCount;
    public @Nullable List<SchemaColumn> columns;
    public String logoUrl;
    public String version;


    public SampleDatasetInfo(LoadedSampleDataset loaded) {
        this.id = loaded.getId();
        this.ownerPluginId = loaded.getOwnerPluginId();
        this.title = loaded.desc.meta.label;
        this.description = loaded.desc.meta.description;
        this.logoUrl = loaded.desc.getLogoUrl();
        this.version = loaded.getActiveVersion();
        // Both lookups use the active version, so its entry must be in the map;
        // doesActiveDatasetExist tells whether it is.
        this.rowCount = loaded.getDataset(this.version).rowCount;
        this.columns = loaded.getDataset(this.version).columns;
    }
}
