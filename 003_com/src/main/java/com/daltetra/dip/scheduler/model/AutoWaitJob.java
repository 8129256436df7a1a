/*
 * Plain data holder for a job request: its job type, which defaults to a recursive build, and the
 * output datasets, each with lists of values keyed by dimension.
 */
package com.daltetra.dip.scheduler.model;

import com.daltetra.dip.coremodel.JobDef;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AutoWaitJob {

    public JobDef.JobType type = JobDef.JobType.RECURSIVE_BUILD;
    public List<Output> outputs = new ArrayList<>();

    public static class Output {
        public String projectKey;
        public String dataset;
        public Map<String, List<DimVal>> dimensionValues = new HashMap<>();
    }

    public static class DimVal {
        public String val;
    }
}
