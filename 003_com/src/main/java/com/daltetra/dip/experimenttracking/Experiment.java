/*
 * Describes an experiment with its tags and converts it, alone or as a list, into MLflow protobuf
 * Experiment messages. Identity rests on id alone: equals and hashCode ignore name, times, tags
 * and lifecycle stage, so two objects with the same id are equal even when the other fields
 * differ.
 */
package com.daltetra.dip.experimenttracking;

import com.daltetra.dss.shadelib.org.mlflow.api.proto.Service;
import com.daltetra.j2ts.annotations.UIModel;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

@UIModel
public class Experiment {

    public String id;
    public String name;
    public String artifactLocation;
    public long lastUpdateTime;
    public long creationTime;
    public List<ExperimentTag> tags = new ArrayList<>();
    public String lifecycleStage;

    public Service.Experiment toMLflowExperiment() {
        Service.Experiment.Builder mlflowExperimentBuilder = Service.Experiment.newBuilder();

        // Protobuf string setters reject null, so id, name, artifactLocation and lifecycleStage
        // must all be set before conversion.
        mlflowExperimentBuilder.setExperimentId(id);
        mlflowExperimentBuilder.setName(name);
        mlflowExperimentBuilder.setArtifactLocation(artifactLocation);
        mlflowExperimentBuilder.setLastUpdateTime(lastUpdateTime);
        mlflowExperimentBuilder.setCreationTime(creationTime);
        mlflowExperimentBuilder.setLifecycleStage(lifecycleStage);

        // Each tag is converted through ExperimentTag.toMLflowExperimentTag and appended in list
        // order.
        mlflowExperimentBuilder.addAllTags(
                tags.stream()
                        .map(ExperimentTag::toMLflowExperimentTag)
                        .collect(Collectors.toList())
        );

        return mlflowExperimentBuilder.build();
    }

    public static List<Service.Experiment> toMLflowExperiments(List<Experiment> experiments) {
        return experiments
                .stream()
                .map(Experiment::toMLflowExperiment)
                .collect(Collectors.toList());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Experiment that)) {
            return false;
        }
        return Objects.equals(id, that.id);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id);
    }
}
