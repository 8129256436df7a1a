/*
 * Reads Hive console output one line at a time and turns job-launch and map/reduce stage lines
 * into an overall progress fraction for a listener. It also remembers the last line seen, the last
 * decimal cast error line, and a coded error for one recognized UNION parse failure, which callers
 * can read afterwards. Every method that touches this state is synchronized, so lines can be fed
 * from one thread and read from another.
 */
package com.daltetra.dip.hive;

import com.daltetra.dip.utils.DKUtils;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HiveLogParser implements DKUtils.LineSubscription {

    /**
     * Matches lines such as "Launching Job 2 out of 5", capturing the current job number and the
     * total.
     */
    private static final Pattern launchingJobPattern = Pattern.compile("^Launching Job ([0-9]+) out of ([0-9]+)\\s*$");
    /**
     * Matches stage lines that carry "map = N%, reduce = M%", capturing both percentages.
     */
    private static final Pattern mapredProgressPattern = Pattern.compile("^[0-9\\-\\s,:]+Stage-[0-9]+\\s*map\\s*=\\s*([0-9]+)%,\\s*reduce\\s*=\\s*([0-9]+)%.+$");
    private static final Pattern decimalErrorPattern = Pattern.compile("^.*ClassCastException.+(HiveDecimalWritable|DoubleColumnVector).+(DoubleWritable|DecimalColumnVector).*$");
    private static final Pattern hiveLegacyUnionSupportPattern = Pattern.compile("^FAILED: ParseException line \\d+:\\d+ missing ALL at 'SELECT' near '<EOF>'$");

    private final HiveProgressListener listener;
    /**
     * Overwritten by every line, so it holds the last output line whether or not that line reports
     * an error.
     */
    private String lastDetectedError = "";
    private String lastDecimalError = "";
    private HiveCodes lastExplainableError;
    
    /**
     * -1 means no launch line has been seen yet; computeGlobalProgress reports 0 until both job
     * counters are set.
     */
    private int nbJobs = -1;
    private int currentJob = -1;
    private int mapProgress = 0;
    private int reduceProgress = 0;
    
    public HiveLogParser(final HiveProgressListener listener) {
        this.listener = Preconditions.checkNotNull(listener);
    }

    @Override
    public synchronized void handle(final String line, final boolean replace) {
        lastDetectedError = line;
        
        Matcher m = launchingJobPattern.matcher(line);
        boolean triggerProgressChange = false;
        if (m.matches()) {
            // The total is taken only from the first launch line; later totals are ignored.
            if (nbJobs == -1) {
                nbJobs = Integer.parseInt(m.group(2));
            }
            // Hive numbers jobs from 1; currentJob counts from 0, so it equals the number of jobs
            // already finished.
            currentJob = Integer.parseInt(m.group(1)) - 1;
            mapProgress = 0;
            reduceProgress = 0;
            
            listener.jobChanged(currentJob, nbJobs);
            triggerProgressChange = true;
        }
        m = mapredProgressPattern.matcher(line);
        if (m.matches()) {
            mapProgress = Integer.parseInt(m.group(1));
            reduceProgress = Integer.parseInt(m.group(2));
            triggerProgressChange = true;
        }
        // Progress is reported at most once per line, even when one line matches both patterns.
        if (triggerProgressChange) {
            listener.progressChanged(computeGlobalProgress());
        }
        m = decimalErrorPattern.matcher(line);
        if (m.matches()) {
            lastDecimalError = line;
        }
        m = hiveLegacyUnionSupportPattern.matcher(line);
        if (m.matches()) {
            lastExplainableError = HiveCodes.ERR_HIVE_LEGACY_UNION_SUPPORT;
        }
    }
    
    private synchronized double computeGlobalProgress() {
        if (currentJob == -1 || nbJobs == -1) {
            return 0;
        }
        // Each job is half map and half reduce. Example: job 2 of 4 with map 100 and reduce 50
        // gives (1 + 150/200) / 4 = 0.4375.
        return (double) (currentJob + (mapProgress + reduceProgress) / 200.0) / (double) nbJobs;
    }

    public synchronized String getLastError() {
        return lastDetectedError;
    }
    
    public synchronized String getLastDecimalError() {
        return lastDecimalError;
    }
    
    public synchronized HiveCodes getLastExplainableError() {
        return lastExplainableError;
    }
    
    /**
     * Nothing to release; the parser holds no resources.
     */
    public void close() throws IOException {
    }
    
}
