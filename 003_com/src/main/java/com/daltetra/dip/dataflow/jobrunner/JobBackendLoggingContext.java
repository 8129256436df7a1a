/*
 * Holds the topic, project, job and activity for the current thread so backend logging can tag its
 * output, and gives threads created from it their own copy. setJobContext installs a fresh
 * context, resetJobContext clears it, and the getters read it. getCurrentActivity returns null
 * when no context is set.
 */
package com.daltetra.dip.dataflow.jobrunner;

import org.jspecify.annotations.Nullable;

public class JobBackendLoggingContext {

    public Topic topic;
    public String projectKey;
    public String jobId;
    public @Nullable String activity;
    
    /**
     * Each topic carries a fixed suffix string, for example "metrics" for METRICS.
     */
    static public enum Topic {
        METRICS("metrics"),
        LLM("llm");

        public final String suffix;
        
        private Topic(String suffix) {
            this.suffix = suffix;
        }
    }
    
    public static void setJobContext(Topic topic, String jobId, String projectKey, @Nullable String activity) {

        JobBackendLoggingContext jac = new JobBackendLoggingContext();
        jac.topic = topic;
        jac.projectKey = projectKey;
        jac.jobId = jobId;
        jac.activity = activity;

        jtal.set(jac);
    }

    public static void resetJobContext() {
        // Setting null, rather than removing the value, still makes getters return null and makes
        // threads created afterwards inherit null.
        jtal.set(null);
    }

    public static JobBackendLoggingContext getCurrentJobContext() {
        return jtal.get();
    }

    public static String getCurrentActivity() {
        JobBackendLoggingContext jac = getCurrentJobContext();
        if (jac == null) {
            return null;
        }
        return jac.activity;
    }

    /**
     * childValue copies the four fields into a new object, so a child replacing its fields does
     * not change the parent's context; a null parent value stays null in the child.
     */
    private static InheritableThreadLocal<JobBackendLoggingContext> jtal = new InheritableThreadLocal<JobBackendLoggingContext>() {
        @Override
        public JobBackendLoggingContext childValue(JobBackendLoggingContext parent) {
            JobBackendLoggingContext newJA = new JobBackendLoggingContext();
            if (parent!=null) {
                newJA.jobId = parent.jobId;
                newJA.projectKey = parent.projectKey;
                newJA.activity = parent.activity;
                newJA.topic = parent.topic;
                return newJA;
            }
            return null;
        }
    };
}
