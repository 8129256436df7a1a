/*
 * Holds one loaded sample dataset component: its parsed descriptor, the entries it can serve for
 * each version, and which version is active. Handlers, metadata and UI info objects read versions
 * through getDataset, which maps a null version to the empty-string key used for the default
 * version.
 */
package com.daltetra.dip.datasets.sample;

import com.daltetra.dip.autoconfig.ParamDesc;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.custom.AbstractElementLoadedDesc;
import com.daltetra.dip.utils.NotImplementedException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class LoadedSampleDataset extends AbstractElementLoadedDesc  {
    public final SampleDatasetDesc desc;
    /**
     * Keyed by version name; the default version uses the key "".
     */
    public final Map<String, AvailableDataset> configMap;
    private final String activeVersion;
    private final String datasetType;

    static class AvailableDataset {
        String label;
        String description;
        String path;
        /**
         * Starts empty, so an entry built without a schema yields an empty column list rather than
         * null.
         */
        List<SchemaColumn> columns = new ArrayList<>();
        Integer rowCount;
    }

    public LoadedSampleDataset(String id, String ownerPluginId, String datasetType, SampleDatasetDesc desc, Map<String, AvailableDataset> configMap, String activeVersion) {
        super(id, ownerPluginId);
        this.datasetType = datasetType;
        this.desc = desc;
        this.configMap = configMap;
        this.activeVersion = activeVersion;
    }

    public AvailableDataset getDataset(String version) {
        // A null version is looked up as "", the default version; an unknown version returns null.
        return configMap.get(version == null ? "" : version);
    }

    public boolean doesActiveDatasetExist() {
        return configMap.containsKey(activeVersion);
    }

    public String getActiveVersion() {
        return activeVersion;
    }

    @Override
    public String getType() {
        return datasetType;
    }

    @Override
    public List<ParamDesc> getParams() {
        return Collections.emptyList();
    }

    @Override
    public String getPythonSetupFileName() {
        throw new NotImplementedException();
    }

    public int getDisplayOrderRank() {
        return desc.meta.displayOrderRank;
    }
}
