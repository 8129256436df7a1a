/*
 * Holds one page of bundle search results split into two lists, daltetra bundles and governed
 * bundles, plus a flag telling the caller whether a further page exists; the static build method
 * fills all three public fields at once.
 */
package com.daltetra.gh.core.models.dss;

import com.daltetra.gh.core.models.ui.UIArtifact;
import com.daltetra.j2ts.annotations.UIModel;

import java.util.List;

/**
 * Container for the pagination of bundle artifacts for both daltetra bundles and governed bundles.
 */
@UIModel
public class DaltetraAndGovernBundleArtifacts {
    public boolean hasNextPage;
    public List<UIArtifact> daltetraBundles;
    public List<UIArtifact> governedBundles;

    /**
     * Stores both lists by reference without copying, so later changes by the caller stay visible,
     * and null lists are kept as null.
     */
    public static DaltetraAndGovernBundleArtifacts build(boolean hasNextPage,
                                                        List<UIArtifact> daltetraBundles,
                                                        List<UIArtifact> governedBundles) {
        DaltetraAndGovernBundleArtifacts daltetraAndGovernBundleArtifacts = new DaltetraAndGovernBundleArtifacts();
        daltetraAndGovernBundleArtifacts.hasNextPage     = hasNextPage;
        daltetraAndGovernBundleArtifacts.daltetraBundles  = daltetraBundles;
        daltetraAndGovernBundleArtifacts.governedBundles = governedBundles;
        return daltetraAndGovernBundleArtifacts;
    }
}
