/*
 * Describes one project for sync: its identifier, name, creation date kept as a string, free-form
 * details, and lists of datasets, bundles and saved models, each collection starting empty. As a
 * LoggableAPIResource it exposes only the project identifier for logging, while toString prints
 * every field, including the nested lists.
 */
package com.daltetra.dss_gh.api.models.sync;

import com.daltetra.dip.logging.LoggableAPIResource;
import com.daltetra.dss_gh.api.models.identifiers.DSSProjectIdentifier;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DSSProject implements LoggableAPIResource {
    public DSSProjectIdentifier dssProjectIdentifier;
    public String name;
    public String projectCreationDate;
    public Map<String, Object> details = new HashMap<>();
    public List<DSSDataset> datasets = new ArrayList<>();
    public List<DSSBundle> bundles = new ArrayList<>();
    public List<DSSSavedModel> savedModels = new ArrayList<>();

    @Override
    public String toString() {
        return "DSSProject{" +
                "dssProjectIdentifier=" + dssProjectIdentifier +
                ", name='" + name + '\'' +
                ", projectCreationDate='" + projectCreationDate + '\'' +
                ", details=" + details +
                ", datasets=" + datasets +
                ", bundles=" + bundles +
                ", savedModels=" + savedModels +
                '}';
    }

    @Override
    public Map<String, Object> getLoggableIdentifiers() {
        // The map is immutable and holds the single key "dssProjectIdentifier". singletonMap
        // accepts a null value, so an unset identifier is logged as null rather than failing.
        return Collections.<String, Object>singletonMap("dssProjectIdentifier", this.dssProjectIdentifier);
    }
}
