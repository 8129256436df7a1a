/*
 * Per-thread record of the running job and activity, inherited by threads created from it, read by
 * other code through static getters. setJob installs a context for a job,
 * setCurrentActivityInThread then fills in the activity on that existing context, and resetJob
 * clears it. The static readers return null, or a fresh summary, when no context or activity is
 * set. getVariablesObject exports the identifiers as JSON properties.
 */
package com.daltetra.dip.dataflow.jobrunner;

import com.daltetra.dip.dataflow.Job;
import com.daltetra.dip.dataflow.JobActivity;
import com.google.gson.JsonObject;

public class JobContext {

    public String projectKey;
    public String jobId;
    public String activity;
    private JobActivity activityObj;
    private Job jobObj;
    /**
     * Starts false in every new context, including those made for child threads, because neither
     * copy path carries it over.
     */
    public boolean ceRowsLimitReached;


    public static void setJob(String projectKey, String jobId, Job job) {
        JobContext jac = new JobContext();
        jac.projectKey = projectKey;
        jac.jobId = jobId;
        // The activity stays null here until setCurrentActivityInThread fills it in.
        jac.jobObj = job;

        jtal.set(jac);
    }

    public static void resetJob() {
        jtal.set(null);
    }

    public static JobContext getCurrentJobContext() {
        return jtal.get();
    }

    public static String getCurrentActivity() {
        JobContext jac = getCurrentJobContext();
        if (jac == null) {
            return null;
        }
        return jac.activity;
    }

    /**
     * Does nothing when no job context is installed; passing null clears both the activity id and
     * the activity object.
     */
    public static void setCurrentActivityInThread(JobActivity ja) {
        JobContext jac = getCurrentJobContext();
        if (jac != null) {
            jac.activity = ja == null ? null : ja.id();
            jac.activityObj = ja;
        }
    }

    /**
     * Only the current thread's own context object is marked; parent and child threads hold
     * separate objects and keep their own flag.
     */
    public static void setCERowsLimitReached() {
        JobContext jc = getCurrentJobContext();
        if (jc != null) {
            jc.ceRowsLimitReached = true;
        }
    }

    public static JobActivity.ActivityRunSummary getCurrentActivitySummary() {
        JobContext jac = getCurrentJobContext();
        if (jac != null && jac.activityObj != null) {
            return jac.activityObj.runSummary;
        }
        // With no context or activity, a new unattached summary is returned, so anything recorded
        // on it is not kept.
        return new JobActivity.ActivityRunSummary();
    }

    public static Job getCurrentJobObj() {
        JobContext jac = getCurrentJobContext();
        if (jac == null) {
            return null;
        }
        return jac.jobObj;
    }

    public static JobActivity getCurrentActivityObj() {
        JobContext jac = getCurrentJobContext();
        if (jac != null && jac.activityObj != null) {
            return jac.activityObj;
        }
        return null;
    }

    public Job getJobObj() {
        return jobObj;
    }

    public JobActivity getActivityObj() {
        return activityObj;
    }

    /**
     * Copies only the project, job and activity ids. On the target thread, getCurrentJobObj
     * returns null and getCurrentActivitySummary returns a fresh summary, and the limit flag
     * starts false.
     */
    public static void setJobContext(JobContext parent) {
        if (parent!=null) {
            JobContext newJA = new JobContext();
            newJA.jobId = parent.jobId;
            newJA.projectKey = parent.projectKey;
            newJA.activity = parent.activity;

            jtal.set(newJA);
        } else {
            jtal.set(null);
        }
    }

    /**
     * The child gets a new context object but shares the parent's activity and job object
     * references; the limit flag is not copied.
     */
    private static InheritableThreadLocal<JobContext> jtal = new InheritableThreadLocal<JobContext>() {
        @Override
        public JobContext childValue(JobContext parent) {
            JobContext newJA = new JobContext();
            if (parent!=null) {
                newJA.jobId = parent.jobId;
                newJA.projectKey = parent.projectKey;
                newJA.activity = parent.activity;
                newJA.activityObj = parent.activityObj;
                newJA.jobObj = parent.jobObj;
                return newJA;
            }
            return null;
        }
    };


	/**
	 * Null fields are left out rather than written as JSON null, so without a context the result
	 * is an empty object.
	 */
	public static JsonObject getVariablesObject() {
		JsonObject o = new JsonObject();
		JobContext jc = getCurrentJobContext();
		if (jc != null) {
    		if (jc.projectKey != null) o.addProperty("jobProjectKey", jc.projectKey);
    		if (jc.jobId != null) o.addProperty("jobId", jc.jobId);
    		if (jc.activity != null) o.addProperty("activityId", jc.activity);
		}
		return o;
	}
}
