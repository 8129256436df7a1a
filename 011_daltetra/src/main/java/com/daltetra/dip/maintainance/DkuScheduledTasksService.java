/*
 * Runs recurring background jobs on a Quartz scheduler and keeps a short in-memory history of
 * their runs for display. Subclasses supply the jobs through initScheduledTasks, usually by
 * calling addCron, and supply a text for each job through describe. init starts the scheduler and
 * attaches the JobLogger before it calls initScheduledTasks, so every job added there is observed
 * from its first run. JobLogger writes start, veto and finish events into logEntries.
 * getSchedulerState reads the scheduler's jobs and a copy of that log.
 */
package com.daltetra.dip.maintainance;

import com.daltetra.dip.FeatureFlags;
import com.daltetra.dip.utils.DKUDateUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.j2ts.annotations.UIModel;
import com.google.common.collect.EvictingQueue;
import com.google.common.collect.Queues;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Queue;

import javax.annotation.Nullable;
import javax.annotation.PostConstruct;

import org.apache.commons.lang3.ClassUtils;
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

/**
 * Service to execute background operations regularly.
 * This service is based on Quartz Scheduler.
 */
public abstract class DkuScheduledTasksService {
	/**
	 * One job event. The timestamp is taken when the listener callback builds the entry.
	 */
	public static class LogEntry {
		LogEntry(JobDetail jd) {
			this.jobGroup = jd.getKey().getGroup();
			this.jobName = jd.getKey().getName();
		}
		
		String timestamp = DKUDateUtils.isoFormatLocalNow();
		String jobGroup;
		String jobName;
		String description;
	}
	
	/**
	 * Holds only the 30 most recent entries: adding a 31st evicts the oldest. The synchronized
	 * wrapper serializes adds coming from concurrently running jobs.
	 */
	private Queue<LogEntry> logEntries = Queues.synchronizedQueue(EvictingQueue.<LogEntry>create(30));
	private Scheduler scheduler;
	
	/**
	 * Each of its three callbacks returns early for job classes assignable to UnloggedJob, so
	 * those jobs never reach logEntries.
	 */
	private class JobLogger implements JobListener {

		@Override
		public String getName() {
			return "job logger";
		}

		@Override
		public void jobToBeExecuted(JobExecutionContext context) {
			JobDetail jd = context.getJobDetail();
			if (ClassUtils.isAssignable(jd.getJobClass(), UnloggedJob.class)) {
				return;
			}
			LogEntry le = new LogEntry(jd);		
			le.description = "Job about to start";
			logEntries.add(le);
		}

		@Override
		public void jobExecutionVetoed(JobExecutionContext context) {
			JobDetail jd = context.getJobDetail();
			if (ClassUtils.isAssignable(jd.getJobClass(), UnloggedJob.class)) {
				return;
			}
			LogEntry le = new LogEntry(jd);
			le.description = "Job start vetoed";
			logEntries.add(le);
		}

		@Override
		public void jobWasExecuted(JobExecutionContext context, JobExecutionException jobException) {
			JobDetail jd = context.getJobDetail();
			if (ClassUtils.isAssignable(jd.getJobClass(), UnloggedJob.class)) {
				return;
			}
			
			LogEntry le = new LogEntry(jd);
			if (jobException == null) {
				le.description = "Job executed (t=" + context.getJobRunTime() + "ms)";
			} else {
				// A failed run stores the exception message together with its causes instead of
				// the run time.
				le.description = "Job failed: " + ExceptionUtils.getMessageWithCauses(jobException);	
			}
			logEntries.add(le);
		}
		
	}
	
	public static class ScheduledTask {
		public String jobGroup;
		public String jobName;
		public String description;
		public boolean logged;
		
		@Nullable
		public String lastFire;
		@Nullable
		public String nextFire;
	}
	
	@UIModel
	public static class SchedulerState {
		List<ScheduledTask> tasks = new ArrayList<>();
		Collection<LogEntry> log;
	}
	
	/**
	 * getSchedulerState calls this once per job to fill ScheduledTask.description.
	 */
	protected abstract String describe(String jobGroup, String jobName);
	
	/**
	 * Runs the job immediately, in addition to its schedule. JobKey takes the name first and then
	 * the group. This needs the scheduler that init creates.
	 */
	public void fireNow(String jobGroup, String jobName) throws SchedulerException {
		JobKey jobKey = new JobKey(jobName, jobGroup);
		scheduler.triggerJob(jobKey);
	}
		
	public SchedulerState getSchedulerState() throws SchedulerException {
		SchedulerState ret = new SchedulerState();
		// With no scheduler the task list stays empty, but the log is still copied below.
		if (scheduler != null)
		for (JobKey jobKey : scheduler.getJobKeys(GroupMatcher.<JobKey>anyJobGroup())) {		 
			 List<? extends Trigger> triggers = scheduler.getTriggersOfJob(jobKey);
			 JobDetail jd = scheduler.getJobDetail(jobKey);
			 
			 ScheduledTask st = new ScheduledTask();
			 st.jobName = jobKey.getName();
			 st.jobGroup = jobKey.getGroup();
			 st.logged = !ClassUtils.isAssignable(jd.getJobClass(), UnloggedJob.class);
			 
			 // Fire times are set only when the job has exactly one trigger. With zero triggers or
			 // several, both stay null. addCron gives each job one trigger.
			 if (triggers.size() == 1) {
				 Trigger t = triggers.get(0);
				 st.lastFire = t.getPreviousFireTime() == null ? null: DKUDateUtils.isoFormatLocal(t.getPreviousFireTime().getTime());
				 st.nextFire = t.getNextFireTime() == null ? null: DKUDateUtils.isoFormatLocal(t.getNextFireTime().getTime());
			 }
			 
			 st.description = describe(st.jobGroup, st.jobName);
			 ret.tasks.add(st);
		}

		// A snapshot in insertion order, oldest first, so callers never hold the live queue.
		ret.log = new ArrayList<LogEntry>(logEntries);
		return ret;
	}
	
	/**
	 * The trigger is named after the job in the same group. For example, name "cleanup" in group
	 * "maint" gives the trigger "cleanup-cron-trigger". Quartz rejects a job key that already
	 * exists with a SchedulerException.
	 */
	protected void addCron(Class<? extends Job> clazz, String group, String name, String cronExpr) throws SchedulerException {	
		JobDetail job = JobBuilder.newJob(clazz).withIdentity(name, group).build();
		Trigger trigger = TriggerBuilder
				.newTrigger()
				.withIdentity(name + "-cron-trigger", group)
				.withSchedule(
						CronScheduleBuilder.cronSchedule(cronExpr)
				).build();
		scheduler.scheduleJob(job, trigger);
	}
	
	/**
	 * Called once from init, after the scheduler has started and the listener is attached.
	 */
	protected abstract void initScheduledTasks() throws IOException, SchedulerException;
	
	@PostConstruct
	public void init() throws SchedulerException, IOException {
		logger.debug("Init scheduled tasks service");

		// In lean boot the scheduler stays null and initScheduledTasks is never called. fireNow
		// and addCron rely on init having run without this flag; getSchedulerState checks for it.
		if (FeatureFlags.isEnabled("LEAN_BOOT")) {
			logger.info("Lean boot mode enabled, no scheduler");
			return;
		}

		scheduler = StdSchedulerFactory.getDefaultScheduler();
		scheduler.start(); 
		// Matches any job group, so every job added later is observed.
		scheduler.getListenerManager().addJobListener(new JobLogger(), GroupMatcher.<JobKey>anyJobGroup());	
		
		initScheduledTasks();
		
		logger.debug("Done init scheduled tasks service");
	}
	
	private static DKULogger logger = DKULogger.getLogger("dku.scheduler.backgroundtasks");
}
