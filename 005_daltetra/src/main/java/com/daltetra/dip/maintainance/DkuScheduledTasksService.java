/*
 * Keeps a Quartz scheduler of cron jobs and exposes its current state for display. init, run once
 * after construction, starts the default scheduler, registers a job listener and then calls the
 * subclass's initScheduledTasks, which is expected to add jobs through addCron;
 * resetScheduledTasks clears everything and runs initScheduledTasks again. The listener writes
 * start, veto and completion events into an in-memory log that keeps only the latest 30 entries
 * and skips job classes assignable to UnloggedJob. getSchedulerState combines every registered
 * job, its fire times and the subclass description with a copy of that log. In lean boot mode the
 * scheduler stays null and getSchedulerState returns no tasks.
 */
package com.daltetra.dip.maintainance;

import com.daltetra.dip.FeatureFlags;
import com.daltetra.dip.utils.DKUDateUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.j2ts.annotations.UIModel;
import com.google.common.collect.EvictingQueue;
import com.google.common.collect.Queues;

import jakarta.annotation.PostConstruct;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Queue;

import org.apache.commons.lang3.ClassUtils;
import org.jspecify.annotations.Nullable;
import org.quartz.CronScheduleBuilder;
import org.quartz.Job;
import org.quartz.JobBuilder;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.JobKey;
import org.quartz.JobListener;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.quartz.impl.StdSchedulerFactory;
import org.quartz.impl.matchers.GroupMatcher;

public abstract class DkuScheduledTasksService {
	/**
	 * One event in the recent job log; the timestamp is taken when the entry is built, in local
	 * time ISO format, so it records when the listener callback ran.
	 */
	public static class LogEntry {
		LogEntry(JobDetail detail) {
			jobGroup = detail.getKey().getGroup();
			jobName = detail.getKey().getName();
		}
		
		String timestamp = DKUDateUtils.isoFormatLocalNow();
		String jobGroup;
		String jobName;
		String description;
	}
	/**
	 * Holds at most 30 entries and drops the oldest one when a new one is added to a full queue.
	 * It is synchronized because listener callbacks run on Quartz worker threads while
	 * getSchedulerState copies it.
	 */
	private Queue<LogEntry> logEntries = Queues.synchronizedQueue(EvictingQueue.<LogEntry>create(30));
	
	/**
	 * Null until init runs, and null for good in lean boot mode.
	 */
	Scheduler scheduler;
	/**
	 * Supplies the text shown as each task's description in getSchedulerState; it is called once
	 * per job on every state request.
	 */
	protected abstract String describe(String jobGroup, String jobName);
	
	/**
	 * Registered for every job group in init; each callback adds one entry to logEntries unless
	 * the job class is assignable to UnloggedJob.
	 */
	private class JobLogger implements JobListener {
		
		@Override
		public String getName() {
			return "job logger";
		}

		@Override
		public void jobToBeExecuted(JobExecutionContext context) {
			JobDetail jd = context.getJobDetail();
			if (ClassUtils.isAssignable(jd.getJobClass(), UnloggedJob.class))
				return;
			LogEntry le = new LogEntry(jd);
			le.description = "Job about to start";
			logEntries.add(le);
		}

		@Override
		public void jobExecutionVetoed(JobExecutionContext context) {
			JobDetail jd = context.getJobDetail();
			if (ClassUtils.isAssignable(jd.getJobClass(), UnloggedJob.class))
				return;
			LogEntry le = new LogEntry(jd);
			le.description = "Job start vetoed";
			logEntries.add(le);
		}

		@Override
		public void jobWasExecuted(JobExecutionContext context, JobExecutionException jobException) {
			JobDetail jd = context.getJobDetail();
			if (ClassUtils.isAssignable(jd.getJobClass(), UnloggedJob.class))
				return;
			LogEntry le = new LogEntry(jd);
			if (jobException == null) {
				// getJobRunTime is in milliseconds, for example "Job executed (t=420ms)".
				le.description = "Job executed (t=" + context.getJobRunTime() + "ms)";
			} else {
				le.description = "Job failed: " + ExceptionUtils.getMessageWithCauses(jobException);
			}
			logEntries.add(le);
		}
		
	}
	
	/**
	 * Runs the job once right away, apart from its cron trigger. JobKey takes the name first and
	 * the group second, which is why the arguments are swapped here.
	 */
	public void fireNow(String jobGroup, String jobName) throws SchedulerException {
		JobKey jobKey = new JobKey(jobName, jobGroup);
		scheduler.triggerJob(jobKey);
	}

	public static class ScheduledTask {
		public String jobGroup;
		public String jobName;
		public String description;
		public boolean logged;
		public @Nullable String lastFire;
		public @Nullable String nextFire;
	}
	
	@UIModel
	public static class SchedulerState {
		List<ScheduledTask> tasks = new ArrayList<ScheduledTask>();
		Collection<LogEntry> log;
	}
	
	public SchedulerState getSchedulerState() throws SchedulerException {
		SchedulerState ret = new SchedulerState();
			
		if (scheduler != null)
		for (JobKey jobKey : scheduler.getJobKeys(GroupMatcher.anyJobGroup())) {
			// getTriggersOfJob is declared to return a list of a Trigger subtype, so it is cast to
			// read it as plain triggers.
			List<Trigger> triggers = (List<Trigger>) scheduler.getTriggersOfJob(jobKey);
			JobDetail jd = scheduler.getJobDetail(jobKey);

			ScheduledTask st = new ScheduledTask();
			st.jobName = jobKey.getName();
			st.jobGroup = jobKey.getGroup();
			st.logged = !ClassUtils.isAssignable(jd.getJobClass(), UnloggedJob.class);
			// Fire times are filled in only when the job has exactly one trigger, as jobs added by
			// addCron do; with zero or several triggers lastFire and nextFire stay null.
			if (triggers.size() == 1) {
				Trigger t = triggers.get(0);
				st.lastFire = t.getPreviousFireTime() == null ? null : DKUDateUtils.isoFormatLocal(t.getPreviousFireTime().getTime());
				st.nextFire = t.getNextFireTime() == null ? null : DKUDateUtils.isoFormatLocal(t.getNextFireTime().getTime());
			}
			st.description = describe(st.jobGroup, st.jobName);
			ret.tasks.add(st);
		}
		// Copied so the caller gets a fixed snapshot that later job events cannot change.
		ret.log = new ArrayList<LogEntry>(logEntries);
		return ret;
	}
	
	public @Nullable ScheduledTask getScheduledTask(String jobName) throws SchedulerException {
		// Builds the whole state, calling describe for every job, and then returns the first task
		// with that name in any group, or null if there is none.
		return getSchedulerState().tasks.stream().filter(t -> jobName.equals(t.jobName)).findFirst().orElse(null);
	}
	
	/**
	 * The job key is (group, name) and the trigger key is name plus "-cron-trigger" in the same
	 * group, so a name can be used only once per group; scheduleJob rejects a job key that already
	 * exists.
	 */
	protected void addCron(Class<? extends Job> clazz, String group, String name, String cronExpr) throws SchedulerException {
		JobDetail job = JobBuilder.newJob(clazz).withIdentity(name, group).build();
		
		Trigger trigger = TriggerBuilder.newTrigger()
		    .withIdentity(name + "-cron-trigger", group)
		    .withSchedule(CronScheduleBuilder.cronSchedule(cronExpr))
		    .build();
		    
		// Tell quartz to schedule the job using our trigger
		scheduler.scheduleJob(job, trigger);		
	}
	
	/* Clear all scheduled jobs and schedule them again */ 
	protected synchronized void resetScheduledTasks() throws IOException, SchedulerException {
		if (scheduler == null) return;
		
		// Deletes all jobs and triggers first so that initScheduledTasks can add the same keys
		// again without conflicts.
		scheduler.clear();
		initScheduledTasks();
	}
	
	protected abstract void initScheduledTasks() throws IOException, SchedulerException;
	
	@PostConstruct
	public void init() throws SchedulerException, IOException {
		logger.debug("Init scheduled tasks service");
		// In lean boot mode the scheduler field stays null. resetScheduledTasks and
		// getSchedulerState check for that.
		if (FeatureFlags.isEnabled("LEAN_BOOT")) {
			logger.info("Lean boot mode enabled, no scheduler");
			return;
		}
		// Grab the Scheduler instance from the Factory 
	    scheduler = StdSchedulerFactory.getDefaultScheduler();
	    // Started before the jobs are added; each job then first fires at its next matching cron
	    // time.
	    scheduler.start();
	    
	    // Registered before initScheduledTasks, so the very first run of any job is logged.
	    scheduler.getListenerManager().addJobListener(new JobLogger(), GroupMatcher.anyJobGroup());
	    
		initScheduledTasks();
		logger.debug("Done init scheduled tasks service");
	}
	
	private static DKULogger logger = DKULogger.getLogger("dku.scheduler.backgroundtasks");
}
