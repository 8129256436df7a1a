/*
 * Settings the handler reads when querying runs: public fields whose defaults are LONG format,
 * PROJECT scope and active runs only, while experimentIds, filter and orderBy start as null.
 */
package com.daltetra.dip.datasets.experimentsdb;

import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.datasets.DatasetHandler;
import com.daltetra.dip.experimenttracking.ViewType;

import java.util.List;

public class ExperimentsDBDatasetParams implements DatasetHandler.DatasetParams, DatasetHandler.SoftLinkGeneratingDatasetParams  {
    public static enum RetrievalScope {
        PROJECT, INSTANCE
    }

    public static enum Format {
        LONG, JSON
    }

    public Format format = Format.LONG;
    public RetrievalScope scope = RetrievalScope.PROJECT;
    public List<String> experimentIds;
    public ViewType viewType = ViewType.ACTIVE_ONLY;
    public String filter;
    public List<String> orderBy;

    @Override
    public String getConnection() {
        return null;
    }

    @Override
    public boolean isNotReadyIfEmpty() {
        return false;
    }

    @Override
    public boolean linksChanged(SerializedDataset preExisting) {
        return false;
    }
}
