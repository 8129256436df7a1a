/*
 * Holds one page of model version search results split into two lists, daltetra model versions and
 * governed model versions, plus a flag telling whether another page follows; callers create it
 * through the static build method rather than setting fields one by one.
 */
package com.daltetra.gh.core.models.dss;

import com.daltetra.gh.core.models.ui.UIArtifact;
import com.daltetra.j2ts.annotations.UIModel;

import java.util.List;

/**
 * Container for the pagination of modelVersion artifacts for both daltetra modelVersions and governed modelVersions.
 */
@UIModel
public class DaltetraAndGovernModelVersionArtifacts {
    public boolean hasNextPage;
    public List<UIArtifact> daltetraModelVersions;
    public List<UIArtifact> governedModelVersions;

    /**
     * Assigns the given lists directly instead of copying them, so the container shares them with
     * the caller, and null lists pass through unchanged.
     */
    public static DaltetraAndGovernModelVersionArtifacts build(boolean hasNextPage,
                                                        List<UIArtifact> daltetraModelVersions,
                                                        List<UIArtifact> governedModelVersions) {
        DaltetraAndGovernModelVersionArtifacts daltetraAndGovernModelVersionArtifacts = new DaltetraAndGovernModelVersionArtifacts();
        daltetraAndGovernModelVersionArtifacts.hasNextPage             = hasNextPage;
        daltetraAndGovernModelVersionArtifacts.daltetraModelVersions    = daltetraModelVersions;
        daltetraAndGovernModelVersionArtifacts.governedModelVersions   = governedModelVersions;
        return daltetraAndGovernModelVersionArtifacts;
    }
}
