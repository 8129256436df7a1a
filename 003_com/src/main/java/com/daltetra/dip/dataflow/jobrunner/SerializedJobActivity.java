package com.daltetra.dip.dataflow.jobrunner;

import com.daltetra.dip.dataflow.JobActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * What a job activity does, in the form exchanged between the job kernel and the backend: the
 * recipes it runs, what it reads and what it builds.
 */
public class SerializedJobActivity {
    public static class Recipe {
        public String projectKey;
        public String name;
        public String type;
    }

    public static class Source {
        public String projectKey;
        public String datasetName;
        public List<String> partitionIds = new ArrayList<>();
    }

    public static class Target {
        public String projectKey;
        public String datasetName;
        public String partitionId;
    }

    public String activityId;
    public List<Recipe> recipes = new ArrayList<>();
    /** Those of the first recipe */
    public String recipeProjectKey;
    public String recipeName;
    public String recipeType;
    public List<Source> sources = new ArrayList<>();
    public List<Target> targets = new ArrayList<>();
    /** Ids of the activities that must run before */
    public List<String> dependencies = new ArrayList<>();
    public JobActivity.RequiredReason requiredReason;
}
