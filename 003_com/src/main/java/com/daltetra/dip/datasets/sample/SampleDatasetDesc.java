package com.daltetra.dip.datasets.sample;

import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.utils.JSON;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * An object which models a sample dataset to be loaded from a dataset.json file
 */
public class SampleDatasetDesc {
    @JSON.FileTransient
    public String id;
    public SampleDatasetMetaData meta;

    /**
     * Transient, so it is never read from dataset.json. build fills it from the logo named in
     * meta.
     */
    private transient String logoUrl;

    @Deprecated // Schema is now in the sample config file
    public List<SchemaColumn> columns;

    
    /**
     * meta must be present in the file, or build fails on the logo lookup. The logo URL is
     * computed once, here.
     */
    public static SampleDatasetDesc build(File file, File pluginResourceFolder, String pluginId) throws IOException {
        SampleDatasetDesc desc = JSON.parseFile(file, SampleDatasetDesc.class);
        desc.logoUrl = SampleDatasetMetaDataLogo.buildLogoUrl(desc.meta.getLogo(), pluginResourceFolder, pluginId);
        return desc;
    }

    protected String getLogoUrl() {
        return logoUrl;
    }

}
