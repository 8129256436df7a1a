/*
 * Hadoop helpers that build a standalone task attempt context for one partition of a job, and run
 * an action as a given user while restoring the action's own exception instead of a reflective
 * wrapper.
 */
package com.daltetra.dip.util;

import java.lang.reflect.UndeclaredThrowableException;
import java.security.PrivilegedExceptionAction;

import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.TaskAttemptID;
import org.apache.hadoop.mapreduce.TaskType;
import org.apache.hadoop.mapreduce.task.TaskAttemptContextImpl;
import org.apache.hadoop.security.UserGroupInformation;

public class HadoopUtils {
	
	public static TaskAttemptContext createTaskattemptContext(Job job, int partition) {
		try {
			// The partition number becomes the task number in a map-type ID, with job number 0 and
			// attempt 0.
			TaskAttemptID tid = new TaskAttemptID("dss", 0, TaskType.MAP, partition, 0);
			return new TaskAttemptContextImpl(job.getConfiguration(), tid);			
		} catch(Exception e) {
			throw new RuntimeException("Could not create Hadoop TaskAttemptContext", e);
		}
	}
	
	public static <T> T fixedUpDoAs(UserGroupInformation ugi, PrivilegedExceptionAction<T> action) throws Exception {
		try {
			return ugi.doAs(action);
		} catch (UndeclaredThrowableException e) {
			Throwable t = e.getUndeclaredThrowable();
			// Only Exception causes are rethrown unwrapped. Any other throwable leaves the wrapper
			// in place, so the method's throws clause still holds.
			if (t instanceof Exception) {
				throw (Exception) t;
			} else {
				throw e;
			}
		}		
	}
}
