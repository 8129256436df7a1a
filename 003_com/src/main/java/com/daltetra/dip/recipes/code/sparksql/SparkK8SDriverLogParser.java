/*
 * Scans Spark driver log lines one at a time and turns known patterns into either a remembered
 * probable fatal failure or warnings added right away to the current job activity's status. The
 * fatal causes (an aborted job with task OOM, a container OOMKilled, and a driver OOM after a
 * savePyDataFrame error) overwrite one another, so the last matching line wins. After the log is
 * consumed, a caller checks hasSomethingInterestingToSay and then getInterestingException to get a
 * coded exception built from that line. Two checks depend on the preceding non-blank line and keep
 * that context in boolean flags. handle is synchronized, so the flags and the stored failure
 * change together.
 */
package com.daltetra.dip.recipes.code.sparksql;

import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.dataflow.jobrunner.JobContext;
import com.daltetra.dip.exceptions.CodedIOException;
import com.daltetra.dip.spark.SparkCodes;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DKUtils;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

public class SparkK8SDriverLogParser implements DKUtils.LineSubscription {

    /**
     * Matches the Py4J error header for a failed savePyDataFrame call; the OutOfMemoryError detail
     * is looked for on the next non-blank line.
     */
    private final Pattern errorWhileCallingSavePyDataFrame = Pattern.compile("Py4JJavaError.*An error occurred while calling o.*savePyDataFrame");
    /**
     * Set by a line matching the savePyDataFrame error, then read and cleared by the next
     * non-blank line.
     */
    private boolean previousLineWasErrorWhileCallingSavePyDataFrame;

    /**
     * Group 1 is the token after the get... method name and group 2 is the reason up to end of
     * line; for "WARN x getDataFrame sales: Reading sales as a remote ... Computation will not be
     * distributed: too big" they are "sales" and "too big".
     */
    private final Pattern readNonDistributed = Pattern.compile("WARN.*get[A-Za-z0-9._]* ([A-Za-z0-9._-]*):.*Reading.*as\\s*a?\\s*remote.*Computation will not be distributed: (.*)$");
    private final Pattern writeNonDistributed = Pattern.compile("WARN.*saveDataFrame[A-Za-z0-9._]* ([A-Za-z0-9._-]*):.*Writing.*as\\s*a?\\s*remote.*Computation will not be distributed: (.*)$");

    /**
     * Returns the same compiled pattern that handle uses, so any other matcher applies identical
     * rules.
     */
    public Pattern getReadNonDistributed() {
        return readNonDistributed;
    }

    public Pattern getWriteNonDistributed() {
        return writeNonDistributed;
    }

    /**
     * Looser than jobFailedDueToTaskOOM: any lost-task OOM line only raises a warning, while a
     * line that also reports the job abort records a fatal failure, and one line can do both.
     */
    private final Pattern taskOOM = Pattern.compile("Lost task.*java.lang.OutOfMemoryError");
    private final Pattern jobFailedDueToTaskOOM = Pattern.compile("Job aborted due to stage failure.*Lost task.*java.lang.OutOfMemoryError");
    /**
     * Case-insensitive, so "OOMKilled" matches in any letter case.
     */
    private final Pattern containerTerminatedDueToOOM = Pattern.compile("termination reason: OOMKilled", Pattern.CASE_INSENSITIVE);

    /**
     * A connect timeout is reported only when it comes right after a line matching this
     * block-fetch exception.
     */
    private final Pattern outstandingBlocksFetchException = Pattern.compile("Exception while beginning fetch of .* outstanding blocks");
    private final Pattern connectTimeoutException = Pattern.compile("java.io.IOException: Connecting to (.*) timed out \\([0-9]+ ms\\)");

    private boolean previousLineIsOutstandingBlocksFetchException = false;
    /**
     * Keeps the ephemeral-storage warning to its first occurrence for this parser instance.
     */
    private boolean lowOnEphemeralStorageSeen = false;


    /**
     * Stays null until a fatal pattern matches; a non-null value is what makes
     * hasSomethingInterestingToSay return true.
     */
    private InfoMessage.MessageCode probableFatalFailure;
    private String fatalLine;

    @Override
    public synchronized void handle(String line, boolean replace) throws IOException {
        logger.trace(() -> "Parsing driver log line: " + line);

        // Returns before any flag is touched, so blank lines between a savePyDataFrame error and
        // its OOM line do not break the pairing.
        if (StringUtils.isBlank(line)) {
            return;
        }
        // Placed before the savePyDataFrame match below, so the line is compared with the flag set
        // by the previous line, not by itself.
        if (previousLineWasErrorWhileCallingSavePyDataFrame) {
            logger.debugV("Checking line after the savePyDataFrame failure in log: %s", line);
            if (line.contains("OutOfMemoryError")) {
                probableFatalFailure = SparkCodes.ERR_SPARK_FAILED_DRIVER_OOM;
                fatalLine = line;
            }
            previousLineWasErrorWhileCallingSavePyDataFrame = false;
        }
        if (errorWhileCallingSavePyDataFrame.matcher(line).find()) {
            logger.debugV("Found savePyDataFrame failure in log: %s", line);
            previousLineWasErrorWhileCallingSavePyDataFrame = true;
        }
        if (jobFailedDueToTaskOOM.matcher(line).find()) {
            logger.debugV("Found task OOM in log: %s", line);
            fatalLine = line;
            probableFatalFailure = SparkCodes.ERR_SPARK_FAILED_TASK_OOM;
        }

        // Runs after the task OOM check, so a line matching both leaves the container OOM code and
        // that line as the fatal failure.
        if (containerTerminatedDueToOOM.matcher(line).find()) {
            logger.debugV("Found container OOM in log: %s", line);
            fatalLine = line;
            probableFatalFailure = SparkCodes.ERR_SPARK_FAILED_CONTAINER_OOM;
        }

        if (taskOOM.matcher(line).find()) {
            logger.warn(SparkCodes.WARN_SPARK_TASK_OOM.getCode() + " : " + SparkCodes.WARN_SPARK_TASK_OOM.getCodeTitle());
            JobContext.getCurrentActivityObj().getStatus().messages.withWarningV(SparkCodes.WARN_SPARK_TASK_OOM, line);
        }

        if (!lowOnEphemeralStorageSeen && line.contains("The node was low on resource: ephemeral-storage")) {
            logger.warn(SparkCodes.WARN_SPARK_TASK_DISKFULL.getCode() + " : " + SparkCodes.WARN_SPARK_TASK_DISKFULL.getCodeTitle());
            JobContext.getCurrentActivityObj().getStatus().messages.withWarningV(SparkCodes.WARN_SPARK_TASK_DISKFULL, line);
            lowOnEphemeralStorageSeen = true;
        }

        // Evaluated before the flag is reassigned below, so it tests whether the previous
        // non-blank line was a block-fetch exception.
        if (previousLineIsOutstandingBlocksFetchException && connectTimeoutException.matcher(line).find()) {
            logger.warn(SparkCodes.WARN_SPARK_MISSING_DRIVER_TO_EXECUTOR_CONNECTIVITY.getCode() + " : " + SparkCodes.WARN_SPARK_MISSING_DRIVER_TO_EXECUTOR_CONNECTIVITY.getCodeTitle());
            JobContext.getCurrentActivityObj().getStatus().messages.withWarningV(SparkCodes.WARN_SPARK_MISSING_DRIVER_TO_EXECUTOR_CONNECTIVITY, line);
        }
        // Reassigned on every non-blank line, so only the immediately preceding line counts.
        previousLineIsOutstandingBlocksFetchException = outstandingBlocksFetchException.matcher(line).find();

        Matcher m = readNonDistributed.matcher(line);
        if (m.find()) {
            logger.warn("Found read non distributed in driver log, dataset= " + m.group(1) + " reason=" + m.group(2));
            JobContext.getCurrentActivityObj().getStatus().messages.withWarningV(SparkCodes.WARN_SPARK_NON_DISTRIBUTED_READ, "Dataset %s, cause: %s", m.group(1), m.group(2));
        }
        Matcher m1 = writeNonDistributed.matcher(line);
        if (m1.find()) {
            logger.warn("Found write non distributed in driver log, dataset= " + m1.group(1) + " reason=" + m1.group(2));
            JobContext.getCurrentActivityObj().getStatus().messages.withWarningV(SparkCodes.WARN_SPARK_NON_DISTRIBUTED_WRITE, "Dataset %s, cause: %s", m1.group(1), m1.group(2));
        }

    }

    /**
     * Logs the current failure code, null included, on every call.
     */
    public boolean hasSomethingInterestingToSay() {

        logger.info("Driver parser log found probable failure: " + this.probableFatalFailure);

        return (this.probableFatalFailure != null);

    }

    /**
     * Wraps the last recorded failure code together with the log line that set it.
     */
    public CodedIOException getInterestingException() {
        return new CodedIOException(this.probableFatalFailure, this.fatalLine);
    }

    public void close() throws IOException {
        // Nothing to do here
    }

    private static DKULogger logger = DKULogger.getLogger("dku.spark.k8s");

}
