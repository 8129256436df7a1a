/*
 * Keeps the project key, job id and current activity of the running job in an inheritable
 * thread-local, so threads started afterwards begin with a copy of their parent's context.
 */
package com.daltetra.dip.dataflow.jobrunner;

public class JobMetricsContext {
	public String projectKey;
	public String jobId;
	public String activity;
	
	public boolean ceRowsLimitReached;
	
	/**
	 * Installs a fresh context, so activity and ceRowsLimitReached start unset.
	 */
	public static void setJob(String projectKey, String jobId) {
		JobMetricsContext jac = new JobMetricsContext();
		jac.projectKey = projectKey;
		jac.jobId = jobId;
		
		jtal.set(jac);
	}
	
	public static void resetJob() {
		jtal.set(null);
	}
	
	public static JobMetricsContext getCurrentJobContext() {
		return jtal.get();
	}
	
	public static String getCurrentActivity() {
		JobMetricsContext jac = getCurrentJobContext();
		if (jac == null) {
			return null;
		} else {
			return jac.activity;
		}
	}

	private static InheritableThreadLocal<JobMetricsContext> jtal = new InheritableThreadLocal<JobMetricsContext>() {
		// Each child thread gets its own copy of job id, project key and activity, while
		// ceRowsLimitReached starts false.
		@Override public JobMetricsContext childValue(JobMetricsContext parent) {
			JobMetricsContext newJA = new JobMetricsContext();
			if (parent != null) {
				newJA.jobId = parent.jobId;
				newJA.projectKey = parent.projectKey;
				newJA.activity = parent.activity;
				
				return newJA;
			} else {
				return null;
			}
		} 
	};
}
