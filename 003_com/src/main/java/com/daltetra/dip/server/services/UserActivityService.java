/*
 * Tracks how long each user spends, overall and per project, as per-hour durations kept in memory,
 * and saves finished hours to the usage-stats database. The synchronized start and stop methods
 * switch which of a user's counters is running. A background task every 90 minutes folds running
 * time into hour buckets, turns earlier buckets into presence items and stores them. Separately,
 * each project-commit event is stored as a project save stamped with the start of the current
 * hour. All counter state lives in the users map and is guarded by this object's lock.
 */
package com.daltetra.dip.server.services;

import com.daltetra.dip.activity.DSSUsageStatsInternalDB;
import com.daltetra.dip.activity.IDSSUsageStatsInternalDB.UserPresenceItem;
import com.daltetra.dip.server.notifications.DSSEventListener;
import com.daltetra.dip.server.notifications.backend.ProjectTransactionCommitedEvent;
import com.daltetra.dip.util.TimeRangeSplitter;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.LazyHashMap;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import jakarta.annotation.PostConstruct;

import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class UserActivityService {
	
	@Autowired
	private DSSUsageStatsInternalDB dbService;

	@Autowired
	private PubSubService pubSub;
	
	private void installEventHandlers() {
		// The commit time is rounded down to the top of the current hour in the JVM's default time
		// zone, so saves are recorded at hour granularity. A failed insert is only logged, so the
		// listener keeps running.
		pubSub.subscribe("project-transaction-commmited", new DSSEventListener<ProjectTransactionCommitedEvent>() {
			@Override
			public void on(ProjectTransactionCommitedEvent evt) {
				Calendar c = Calendar.getInstance();
				c.set(Calendar.MINUTE, 0);
				c.set(Calendar.SECOND, 0);
				c.set(Calendar.MILLISECOND, 0);
				
				try {
					dbService.storeProjectSave(evt.projectKey, evt.user, c.getTimeInMillis());
				} catch (SQLException e) {
					logger.warn("Failed to record project activity", e);
				}
			}
		});
	}

	/**
	 * One timer: startedOn is null while stopped, otherwise the instant from which time not yet
	 * added to hours began; hours maps hour-bucket keys to accumulated durations.
	 */
	public static class UserCounter {
		Map<String, Long> hours = new HashMap<>();
		Long startedOn;
		
		public void startIfNotStarted() {
			if (startedOn == null) {
				startedOn = System.currentTimeMillis();
			}
		}
		
		/**
		 * Adds elapsed time to hours but keeps running from now, so the next flush or stop never
		 * counts the same span twice.
		 */
		public void flush() {
			if (startedOn != null) {
				long now = System.currentTimeMillis();
				TimeRangeSplitter trs = new TimeRangeSplitter();
				trs.splitByHour(startedOn, now, hours);
				
				startedOn = now;
			}
		}
		
		public void stop() {
			if (startedOn != null) {
				long now = System.currentTimeMillis();
				TimeRangeSplitter trs = new TimeRangeSplitter();
				trs.splitByHour(startedOn, now, hours);
				
				startedOn = null;
			}
		}
	}
	
	/**
	 * A user's counters: one per project key, created on first use, plus a global one.
	 */
	public static class UserCounters {
		LazyHashMap<String, UserCounter> projects = new LazyHashMap<>(UserCounter.class); 
		UserCounter global = new UserCounter();
	}
	
	LazyHashMap<String, UserCounters> users = new LazyHashMap<>(UserCounters.class);
	
	/**
	 * Uses getOrCreate, so stopping an unknown user leaves an empty entry rather than failing.
	 */
	private void stopAllForUser(String login) {
		UserCounters uc = users.getOrCreate(login);
		
		uc.global.stop();
		for (UserCounter projectCounter : uc.projects.values()) {
			projectCounter.stop();
		}
		if (logger.isTraceEnabled()) {
			logger.traceV("After stopAll for " + login + " userCounters: " + JSON.log(uc));
		}
	}
	
	/**
	 * Everything is stopped first, so a user never has the global and a project timer running at
	 * once through these methods.
	 */
	public synchronized void startUserGlobalTimer(String login) {
		logger.trace(() -> "Starting global timer for " + login);
		
		stopAllForUser(login);
		
		UserCounters uc = users.getOrCreate(login);
		
		uc.global.startIfNotStarted();
		if (logger.isTraceEnabled()) {
			logger.traceV("After startGlobal for " + login + " userCounters: " + JSON.log(uc));
		}
	}
	
	public synchronized void startUserTimer(String login, String projectKey) {
		logger.trace(() -> "Starting project timer for " + login + " in " + projectKey);
		
		// Starting project B while project A runs closes A's span at this instant before B starts.
		stopAllForUser(login);
		
		UserCounters uc = users.getOrCreate(login);
		UserCounter projectCounter = uc.projects.getOrCreate(projectKey);
		projectCounter.startIfNotStarted();

		if (logger.isTraceEnabled()) {
			logger.traceV("After startProject(" + projectKey + ") for " + login + " userCounters: " + JSON.log(uc));
		}
	}
	
	public synchronized void stopUserTimers(String login) {
		logger.trace(() -> "Stopping timer for " + login);

		stopAllForUser(login);
	}
	
	/**
	 * Hour keys are parsed with the yyyy-MM-dd-HH pattern; a key that does not match throws
	 * ParseException out of the whole flush. Buckets whose start precedes minute 59 of the current
	 * hour become items and are removed; the rest stay in the counter for a later flush.
	 */
	private void collectPreviousHoursOfCounter(List<UserPresenceItem> items, String user, String projectKey, UserCounter counter) throws ParseException {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-HH");
		Map<String, Long> keptHours = new HashMap<>();
		
		Calendar begOfCurrentHour = Calendar.getInstance();
		begOfCurrentHour.set(Calendar.MINUTE, 59);
		begOfCurrentHour.set(Calendar.SECOND, 0);
		begOfCurrentHour.set(Calendar.MILLISECOND, 0);
		
		for (Entry<String, Long> hour : counter.hours.entrySet()) {
			Date date = sdf.parse(hour.getKey());

			Calendar c = Calendar.getInstance();
			c.setTime(date);
			c.set(Calendar.MINUTE, 0);
			c.set(Calendar.SECOND, 0);
			c.set(Calendar.MILLISECOND, 0);
			
			if (c.before(begOfCurrentHour)) {
				UserPresenceItem upi = new UserPresenceItem();
				
				upi.user = user;
				upi.hourTimestamp = c.getTimeInMillis();
				upi.presenceTime = hour.getValue();
				upi.projectKey = projectKey;
				items.add(upi);
				
			} else {
				keptHours.put(hour.getKey(), hour.getValue());
			}
		}
		counter.hours = keptHours;
	}
	
	/**
	 * Counters are read and trimmed under the lock, but the database write happens after releasing
	 * it, so start and stop calls are not blocked by storage.
	 */
	public void flushPreviousHours() throws Exception {
		List<UserPresenceItem> items = new ArrayList<>();

		synchronized (this) {
			logger.trace(() -> "Studying flush of counters: \n " + JSON.log(users));

			for (Entry<String, UserCounters> uc : users.entrySet()) {
				for (Entry<String, UserCounter> projectCounter : uc.getValue().projects.entrySet()) {
					projectCounter.getValue().flush();
					collectPreviousHoursOfCounter(items, uc.getKey(), projectCounter.getKey(), projectCounter.getValue());
				}
				
				uc.getValue().global.flush();
				// A null project key marks the global counter's items.
				collectPreviousHoursOfCounter(items, uc.getKey(), null, uc.getValue().global);
			}
			
			logger.trace(() -> "After flush, counters:\n " + JSON.log(users));
		}
		
		if (logger.isDebugEnabled()) {
			logger.debug("Will flush " + JSON.log(items));
		}
		
		dbService.storeUserPresences(items);
	}
	
	@PostConstruct
	public void init() {
		logger.debug("Init users activity service");
		
		installEventHandlers();
		
		// Throwable is caught so a failed flush is logged and the fixed-rate schedule keeps going
		// instead of being cancelled.
		sched.scheduleAtFixedRate(new Runnable() {
			@Override
			public void run() {
				try {
					DKULogger.startCurrentCall();
					logger.info("Flushing activity counters");
					flushPreviousHours();
					logger.info("Done flushing activity counters");
				} catch (Throwable e) {
					logger.warn("Failed to flush previous hours", e);
				}
			}
		}, /* initialDelay */ 90, /* period */ 90, TimeUnit.MINUTES);		
		
		logger.debug("Done init users activity service");
	}
	
	/**
	 * One daemon thread, so flushes never overlap and the thread does not keep the JVM alive;
	 * created with the object, before init runs.
	 */
	private final ScheduledExecutorService sched = Executors.newSingleThreadScheduledExecutor(new ThreadFactoryBuilder().setNameFormat("UserActivityService-%d").setDaemon(true).build());
	
	private static DKULogger logger = DKULogger.getLogger("dku.activity.users");
}
