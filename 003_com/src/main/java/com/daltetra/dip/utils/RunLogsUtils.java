package com.daltetra.dip.utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * Lists the log files of the runs of a backend (webapp, code studio): the working folder holds one
 * folder per run, named by the run id, which holds the log files of that run.
 */
public class RunLogsUtils {
    /** The run id of the first run, before any run id is recorded */
    public static final String INITIAL_RUN_ID = "initial";

    public static class RunLogFile {
        public String filename;
        public long size;
        public long lastModified;
    }

    public static class RunLogs {
        public String runId;
        public long lastModified;
        public List<RunLogFile> logFiles = new ArrayList<>();
    }

    public static class RunLogsList {
        public String activeRunId;
        public int runsCount;
        /** The runs, the most recent first */
        public List<RunLogs> runs = new ArrayList<>();
    }

    private static boolean isLogFile(String name) {
        return name.endsWith(".log") || name.endsWith(".log.gz") || name.matches(".*\\.log\\.\\d+(\\.gz)?");
    }

    public static RunLogsList listLogs(File workingDir, String activeRunId) {
        RunLogsList ret = new RunLogsList();
        ret.activeRunId = activeRunId;
        File[] runDirs = workingDir.listFiles(File::isDirectory);
        if (runDirs == null) {
            return ret;
        }
        for (File runDir : runDirs) {
            RunLogs run = new RunLogs();
            run.runId = runDir.getName();
            run.lastModified = runDir.lastModified();
            File[] files = runDir.listFiles(f -> f.isFile() && isLogFile(f.getName()));
            if (files != null) {
                Arrays.sort(files, Comparator.comparing(File::getName));
                for (File f : files) {
                    RunLogFile lf = new RunLogFile();
                    lf.filename = f.getName();
                    lf.size = f.length();
                    lf.lastModified = f.lastModified();
                    run.logFiles.add(lf);
                    run.lastModified = Math.max(run.lastModified, lf.lastModified);
                }
            }
            ret.runs.add(run);
        }
        ret.runs.sort(Comparator.comparingLong((RunLogs r) -> r.lastModified).reversed());
        ret.runsCount = ret.runs.size();
        return ret;
    }
}
