/*
 * Lists the dataset types from DatasetHandlerFactory, keyed by type name. The allowedDatasetTypes
 * application parameter can restrict the list; it is read again on every call.
 */
package com.daltetra.dip.server.staticdata;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.datasets.DatasetHandler;
import com.daltetra.dip.datasets.DatasetInspector;
import com.daltetra.dip.input.DatasetHandlerFactory;
import com.google.common.collect.Sets;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class DatasetTypes implements AbstractStaticData {

    @Override
    public String getKey() {
        return "datasetTypes";
    }

    @Override
    public Object getData() {
        return getDatasetTypes();
    }

    private static Map<String, DatasetInspector.SerializedDatasetType> getDatasetTypes() {
        Map<String, DatasetInspector.SerializedDatasetType> types = new HashMap<>();
        // A null set means there is no restriction. Once the parameter is present, any type whose
        // name is not in its comma-separated list is skipped, so a value of "a,b" keeps only the
        // types named a and b.
        Set<String> allowed = null;
        if (DKUApp.getParams().hasParam("allowedDatasetTypes")) {
            allowed = Sets.newHashSet(DKUApp.getParams().getCSVParamAsList("allowedDatasetTypes", ""));
        }

        for (DatasetHandler.DatasetMeta<?,?> type : DatasetHandlerFactory.getAllMeta()) {
            if (allowed != null && !allowed.contains(type.getType())) continue;
            types.put(type.getType(), new DatasetInspector.SerializedDatasetType(type));
        }
        return types;
    }

}
