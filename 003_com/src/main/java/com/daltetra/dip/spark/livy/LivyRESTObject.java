package com.daltetra.dip.spark.livy;

import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.yarn.YarnUtils;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/** Inherit to send requests to/read responses from a REST path on Livy REST server, similarly to LivyRESTClient */
public abstract class LivyRESTObject {

    /**
     * Mirrors Livy's state reply. appId stays blank until Livy reports the Yarn application.
     */
    public static class ObjectState {
        public int id;
        public String state;
        public String appId;
    }

    /**
     * One page of log lines. from is the index of the first line in the page.
     */
    public static class ObjectLog {
        public int id;
        public int from;
        public int size;
        public List<String> log = Lists.newArrayList();
    }

    /** Construct no underlying object, just point to it. */
    public LivyRESTObject(LivyRESTClient client) {
        this.client = client;
    }

    /** The root url of the path to use, eg "/batches". This path will always be prepended by the Livy url */
    protected abstract String urlRoot();

    /** The id of the object on the REST server */
    protected abstract int getId();

    /** Is the object in a finished state in which it cannot be used anymore */
    protected abstract boolean isFinished(String state);

    public ObjectState getCurrent() {
        return current;
    }

    /**
     * Eat the log since the last eaten log, optionally redirect each line of log into the callback, and sniff the
     * Yarn application id and missing DSS jars from the lines.
     */
    protected void eatLog(DKUtils.LineSubscription logTo) throws IOException {
        // Fetches pages of up to 1000 lines until a page comes back empty. lastLogLineNo moves by
        // the lines actually returned. For example, from=1000 with 250 lines leaves it at 1250,
        // and the next call resumes there.
        int readLines = 0;
        do {
            try {
                ObjectLog log = client.get(urlRoot() + "/" + getId() + "/log", ObjectLog.class, "from",
                        Integer.toString(lastLogLineNo), "size", "1000");
                readLines = log.log.size();

                logger.info("Fetched " + readLines + " lines starting at " + log.from);
                lastLogLineNo = log.from + readLines;

                for (String line : log.log) {
                    logger.info(line);
                    if (logTo != null) {
                        logTo.handle(line, false);
                    }
                    // sniff !
					if (StringUtils.isBlank(sniffedAppId)) {
						Matcher dssJarsNotFoundMatcher = dssJarsNotFoundPattern.matcher(line);
						if (dssJarsNotFoundMatcher.matches()) {
							sniffedDssJarsNotFound = true;
						}
						Matcher appIdMatcher = appIdPattern.matcher(line);
						if (appIdMatcher.matches()) {
							sniffedAppId = appIdMatcher.group(1);
						}
					}
                }
            } catch (Exception e) { // a failure to read the log does not stop the process
                logger.warn("Failed to get log", e);
                return;
            }
        } while (readLines > 0);
    }

    /**
     * Block until the Livy object is finished or its Yarn application id is known
     */
    protected ObjectState waitForYarnStart(DKUtils.LineSubscription logTo) throws IOException, InterruptedException {
        // current is reset on every call. The sleep comes before each state request, so this takes
        // at least 5 s even if the app has already started.
        current = new ObjectState();
        current.id = getId();
        do {
            eatLog(logTo);

            Thread.sleep(5000);
            ObjectState newState = client.get(urlRoot() + "/" + getId(), ObjectState.class);
            current.state = newState.state;
            // Overwritten on every poll with what Livy reports, which may still be blank.
            appId = newState.appId;
        } while (!isFinished(current.state) && StringUtils.isBlank(appId)); // keep waiting if appid is not yet
																			// available

        logger.info("Livy object running as Yarn app " + appId);

        return current;
    }

    /**
	 * Tries to kill the sniffed Yarn application if Livy did not report an application id.
	 */
    protected void killSniffedAppIdIfNeeded() {
		// Does nothing once Livy has reported an app id of its own.
		if (StringUtils.isBlank(appId) && StringUtils.isNotBlank(sniffedAppId)) {
			try {
				YarnUtils yarnUtils = new YarnUtils(client.getSparkConnection().hadoopSettings);
				yarnUtils.tryKillYarnApp(sniffedAppId);
			} catch (IOException e) {
				logger.warn("Failed to kill with sniffed yarnAppId " + sniffedAppId, e);
			} catch (InterruptedException e) {
				// Restores the interrupt flag so callers further up still see the interruption.
				Thread.currentThread().interrupt();
				logger.warn("Failed to kill with sniffed yarnAppId " + sniffedAppId, e);
			}
		}
	}

    private int lastLogLineNo = 0;
    protected ObjectState current;
    protected String appId;
	private final Pattern dssJarsNotFoundPattern = Pattern
			.compile("^.*java\\.lang\\.ClassNotFoundException:.*com\\.dataiku\\.dip\\.spark.*$");
	/**
	 * The leading greedy .* makes the group capture the last such id in a line. The id needs 13
	 * digits, then 4 digits or more, for example application_1500000000000_0042.
	 */
	private final Pattern appIdPattern = Pattern.compile("^.*(application_[0-9]{13}_[0-9]{4,}).*$");
	protected String sniffedAppId = null;
	protected boolean sniffedDssJarsNotFound = false;

    protected final LivyRESTClient client;

    private static Logger logger = Logger.getLogger("dip.livy.rest.object");

    public final static String INSTALL_LOG4J_RESOURCE = "dku-install-spark-log4j.properties";
    public static final String USER_LOG4J_RESOURCE = "dku-user-spark-log4j.properties";
}
