/*
 * A run made of its info, its data and a managed folder name, convertible to the MLflow protobuf
 * run. The conversion uses only info and data, and equality compares info alone.
 */
package com.daltetra.dip.experimenttracking;

import com.daltetra.dss.shadelib.org.mlflow.api.proto.Service;
import com.daltetra.j2ts.annotations.UIModel;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

@UIModel
public class Run {

    /**
     * Both parts start as empty objects rather than null, which toMLflowRun relies on.
     */
    public RunInfo info = new RunInfo();
    public RunData data = new RunData();
    public String managedFolderName;

    public Run() {}

    public Service.Run toMLflowRun() {
        Service.Run.Builder mlflowRunBuilder = Service.Run.newBuilder();
        mlflowRunBuilder.setInfo(info.toMLflowRunInfo());
        mlflowRunBuilder.setData(data.toMLflowRunData());
        return mlflowRunBuilder.build();
    }

    public static List<Service.Run> toMLflowRuns(List<Run> runs) {
        return runs.stream()
                   .map(Run::toMLflowRun)
                   .collect(Collectors.toList());
    }

    /**
     * Only info is compared, so two runs with the same info but different data or folder names are
     * equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Run)) return false;
        Run run = (Run) o;
        return Objects.equals(this.info, run.info);
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.info);
    }
}
