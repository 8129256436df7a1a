/*
 * Polls a JDBC statement's query log on a background thread and feeds each batch of lines to a
 * handler, using a getQueryLog(boolean, int) method found by reflection on the statement's class
 * or a superclass. The three public start methods differ only in where lines go: a tail builder, a
 * line listener, or both. Every line is also scanned by sniffIds to fill the public hiveQueryId,
 * jobId and applicationId fields. One start call is expected per running sniffer; stop interrupts
 * and joins the thread and clears it so a new start passes the assertion.
 */
package com.daltetra.dip.hive;

import com.daltetra.dip.connections.ImpalaConnection;
import com.daltetra.dip.connections.SQLConnectionProvider;
import com.daltetra.dip.sql.ImpalaSQLDialect;
import com.daltetra.dip.utils.DKUtils;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class Hiveserver2LogSniffer {
	/**
	 * Null when no class in the hierarchy declares getQueryLog(boolean, int), in which case the
	 * start methods start no thread.
	 */
	private final Method getQueryLogMethod;
	private final Statement statement;
	private Thread sniffer;
	public String hiveQueryId;
	public String applicationId;
	public String jobId;

	private final Pattern queryIdPattern = Pattern.compile("^.*Query ID = (.+)$", Pattern.CASE_INSENSITIVE);
	/**
	 * Group 1 is the job id and group 2 the last path segment of the tracking URL, so a line
	 * ending "Starting Job = job_9, Tracking URL = x/app_9/" yields "job_9" and "app_9".
	 */
	private final Pattern startingJobPattern = Pattern.compile("^.*Starting Job = (.+), Tracking URL = .*/([^/\\s]+)/?\\s*$", Pattern.CASE_INSENSITIVE);
	/**
	 * Group 1 stops before any closing parenthesis, so "Status: Running (... with App id app_9)"
	 * yields "app_9".
	 */
	private final Pattern statusPattern = Pattern.compile("^.*Status: .* with App id ([^\\)]+)\\s*\\)?\\s*$", Pattern.CASE_INSENSITIVE);
	
	/**
	 * We use reflection to find a class that has getQueryLog.
	 */
	public Hiveserver2LogSniffer(Statement statement) {
		this.statement = statement;
		this.getQueryLogMethod = getGetQueryLogMethod(statement.getClass());
	}

	private Method getGetQueryLogMethod(Class<?> statementClass) {
		try {
			Class<?> c = statementClass;
			// getDeclaredMethod sees only methods declared on c itself, so each superclass is
			// tried in turn until one matches or the hierarchy runs out.
			while (c != null) {
				try {
					return c.getDeclaredMethod("getQueryLog", boolean.class, int.class);
				} catch (NoSuchMethodException | SecurityException e) {
					c = c.getSuperclass();
				}
			}
		} catch (Throwable e) {
			// Might be a linkage error (if the methodName signature changed for example) 
			logger.info("Cannot get getQueryLog from hive statement, API is probably to old");
		}
		
		return null;
	}
	
	private interface LogLinesHandler {
		void handle(List<String> lines);
	}
	
	/**
	 * Runs the handler on a new thread until interrupted; a second call before stop trips the
	 * assertion when assertions are enabled.
	 */
	private void startGettingQueryLog(final LogLinesHandler logLinesHandler) {
		assert(sniffer == null);
		if (getQueryLogMethod != null) {
			sniffer = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						while (!Thread.currentThread().isInterrupted()) {
							@SuppressWarnings("unchecked")
							List<String> lines = (List<String>) getQueryLogMethod.invoke(statement, true, 100);
							logLinesHandler.handle(lines);
							// The 100 ms pause sets the polling rate; an interrupt during the
							// sleep ends the loop through the InterruptedException branch.
							Thread.sleep(100);
						}
					} catch (InterruptedException e) {
						logger.info("Log sniffing interrupted");
						// Restores the interrupt flag that the caught exception cleared.
						Thread.currentThread().interrupt();
					} catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
						// A reflective failure ends the loop; a closed statement is taken as the
						// normal end and logged at info, anything else as an error.
						try {
							if (statement.isClosed()) {
								logger.info("Log sniffing stopped with statement's closing");
							} else {
								logger.error("Failed to get the log from the statement", e);
							}
						} catch (SQLException e1) {
							logger.error("Failed to get the log from the statement, and to prod statement for state", e);
						}
					}
				}
			});
			sniffer.start();
		}
	}

	/**
	 * Runs on the sniffer thread and writes the public id fields without synchronization.
	 */
	private void sniffIds(String line) {
		final Matcher queryIdMatcher = queryIdPattern.matcher(line);
		final Matcher startingJobMatcher = startingJobPattern.matcher(line);
		final Matcher statusMatcher = statusPattern.matcher(line);
		// The first matched query id is kept; later matches are ignored.
		if (StringUtils.isBlank(hiveQueryId) && queryIdMatcher.matches()) {
			hiveQueryId = queryIdMatcher.group(1);
			logger.info("sniffed hiveQueryId => " + hiveQueryId);
		}

		// A Starting Job line overwrites both jobId and applicationId while either one is still
		// blank.
		if ((StringUtils.isBlank(applicationId) || StringUtils.isBlank(jobId)) && startingJobMatcher.matches()) {
			jobId = startingJobMatcher.group(1);
			logger.info("sniffed jobId => " + jobId);
			applicationId = startingJobMatcher.group(2);
			logger.info("sniffed applicationId => " + applicationId);
		}

		// The Status line is only a fallback, used while no applicationId has been found.
		if (StringUtils.isBlank(applicationId) && statusMatcher.matches()) {
			applicationId = statusMatcher.group(1);
			logger.info("sniffed applicationId => " + applicationId);
		}
	}

	public void startTailing(final DKUtils.SmartLogTailBuilder tailBuilder) {
		startGettingQueryLog(new LogLinesHandler() {
			@Override
			public void handle(List<String> lines) {
				// Locks the tail builder so its appends do not interleave with other code
				// synchronizing on the same builder.
				synchronized (tailBuilder) {
					for (String line: lines) {
						tailBuilder.appendLine(line);
						sniffIds(line);
					}
				}
			}
		});
	}
	
	public void startTailingAndRedirecting(final DKUtils.SmartLogTailBuilder tailBuilder, final DKUtils.LineSubscription lineListener) {
		startGettingQueryLog(new LogLinesHandler() {
			@Override
			public void handle(List<String> lines) {
				synchronized (tailBuilder) {
					try {
						for (String line: lines) {
							tailBuilder.appendLine(line);
							lineListener.handle(line, false);
							sniffIds(line);
						}
					} catch (IOException e) {
						logger.error("Error while sniffing logs", e);
					}
				}
			}
		});
	}
	
	public void startRedirecting(final DKUtils.LineSubscription lineListener) {
		startGettingQueryLog(new LogLinesHandler() {
			@Override
			public void handle(List<String> lines) {
				try {
					for (String line: lines) {
						lineListener.handle(line, false);
						sniffIds(line);
					}
				} catch (IOException e) {
					logger.error("Error while sniffing logs", e);
				}
			}
		});
	}

	public void stop() throws InterruptedException {
		if (sniffer != null) {
			sniffer.interrupt();
			// join(0) waits without a time limit until the thread has ended.
			sniffer.join(0);
			sniffer = null;
		}
	}
	
	private static Logger logger = Logger.getLogger("dip.hiveserver2.log.sniffer");

	public static boolean canSniff(Statement s, SQLConnectionProvider.SQLConnectionData connData) {
		// Impala statements are excluded up front, whether detected by connection type or by
		// dialect.
		if (connData.getConnection() instanceof ImpalaConnection || connData.getDialect() instanceof ImpalaSQLDialect) {
			return false;
		}
		
		// Look up the Hive statement class by name along the class hierarchy
		Class<?> clazz = s.getClass();
		while (clazz != null) {
			// Compares canonical names rather than classes, so the Hive JDBC class need not be
			// loaded to check.
			if ("org.apache.hive.jdbc.HiveStatement".equals(clazz.getCanonicalName())) {
				return true;
			}
			clazz = clazz.getSuperclass();
		}
		return false;		
	}
}
