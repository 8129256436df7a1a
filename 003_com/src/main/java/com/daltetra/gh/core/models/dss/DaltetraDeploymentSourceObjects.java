package com.daltetra.gh.core.models.dss;

import com.daltetra.gh.core.models.ui.UIArtifact;
import com.daltetra.j2ts.annotations.UIModel;

import java.util.ArrayList;
import java.util.List;

/**
 * The deployments of a deployable item, each with its infrastructure and the stage of that
 * infrastructure.
 */
@UIModel
public class DaltetraDeploymentSourceObjects {
    public List<UIDeployment> deployments = new ArrayList<>();

    @UIModel
    public static class UIDeployment {
        public String stageId;
        public UIArtifact infrastructure;
        public UIArtifact deployment;
    }
}
