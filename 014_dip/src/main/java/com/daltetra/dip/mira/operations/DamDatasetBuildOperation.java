/*
 * Describes a dataset build operation, recording the job id launched for each project. It has no
 * single agent and no report file, so it keeps the base defaults: an empty agent index and a null
 * report path.
 */
package com.daltetra.dip.mira.operations;

import com.daltetra.j2ts.annotations.UIModel;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Operation tracking dataset build jobs, with the launched job id of each project.
 */
@UIModel
public class DamDatasetBuildOperation extends DamOperation {
    public static final String TYPE = "dataset-build";

    /**
     * The LinkedHashMap keeps projects in insertion order. The snapshot copies the entries into
     * its own map, so later additions here do not show up in it.
     */
    public Map<String, String> jobIdsByProject = new LinkedHashMap<>();

    @Override
    public String operationType() {
        return TYPE;
    }

    @Override
    public String publicOperationType() {
        return "DATASET_BUILD";
    }

    @Override
    public DamDatasetBuildOperation snapshotWithoutReport() {
        DamDatasetBuildOperation snapshot = new DamDatasetBuildOperation();
        copyCommonFieldsTo(snapshot);
        snapshot.jobIdsByProject.putAll(jobIdsByProject);
        return snapshot;
    }
}
