/*
 * Nests source items by project, then model, then model version, with artifact ids at each level.
 * Bundle, dataset and model version ids are kept in sets, so duplicates collapse and order is not
 * kept. Models are kept in a list.
 */
package com.daltetra.gh.core.models.dss;

import com.daltetra.j2ts.annotations.UIModel;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jspecify.annotations.Nullable;

/**
 * The Daltetra items a Govern artifact stands for, grouped by project, as artifact ids.
 */
@UIModel
public class DaltetraSourceObjects {
    public List<DaltetraSourceProject> daltetraSourceProjects = new ArrayList<>();

    @UIModel
    public static class DaltetraSourceProject {
        /**
         * Nullable, so a project group can exist without a project artifact id.
         */
        public @Nullable String projectSourceArtifactId;
        public Set<String> daltetraBundlesArtifactsIds = new HashSet<>();
        public Set<String> daltetraDatasetsArtifactsIds = new HashSet<>();
        public List<DaltetraSourceModel> daltetraSourceModels = new ArrayList<>();
    }

    @UIModel
    public static class DaltetraSourceModel {
        public String modelSourceArtifactId;
        public Set<String> daltetraSourceModelVersionArtifactIds = new HashSet<>();
    }
}
