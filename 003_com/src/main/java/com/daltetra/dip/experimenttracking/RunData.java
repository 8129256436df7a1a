/*
 * The metrics, parameters, tags and models recorded for a run. toMLflowRunData converts only the
 * first three into a protobuf RunData, and equals and hashCode also ignore models.
 */
package com.daltetra.dip.experimenttracking;

import com.daltetra.dss.shadelib.org.mlflow.api.proto.Service;
import com.daltetra.j2ts.annotations.UIModel;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

@UIModel
public class RunData {

    /**
     * Each list starts empty. toMLflowRunData streams them without null checks, so replacing one
     * with null makes the conversion throw.
     */
    public List<DSSMLflowMetric> metrics = new ArrayList<>();
    public List<RunParam> runParams = new ArrayList<>();
    public List<RunTag> runTags = new ArrayList<>();
    public List<Model> models = new ArrayList<>();

    public RunData() {}

    /**
     * Each list is converted in its own order; models has no place in the protobuf RunData built
     * here.
     */
    public Service.RunData toMLflowRunData() {
        Service.RunData.Builder mlflowRunDataBuilder = Service.RunData.newBuilder();

        mlflowRunDataBuilder.addAllMetrics(this.metrics.stream()
                                                       .map(DSSMLflowMetric::toMLflowMetric)
                                                       .collect(Collectors.toList()));
        mlflowRunDataBuilder.addAllParams(this.runParams.stream()
                                                        .map(RunParam::toMLflowParam)
                                                        .collect(Collectors.toList()));
        mlflowRunDataBuilder.addAllTags(this.runTags.stream()
                                                    .map(RunTag::toMLflowRunTag)
                                                    .collect(Collectors.toList()));

        return mlflowRunDataBuilder.build();
    }

    /**
     * Compares metrics, parameters and tags by list equality, so the same entries in a different
     * order are not equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof RunData)) return false;
        RunData runData = (RunData) o;
        return Objects.equals(this.metrics, runData.metrics) &&
                Objects.equals(this.runParams, runData.runParams) &&
                Objects.equals(this.runTags, runData.runTags);
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.metrics, this.runParams, this.runTags);
    }
}
