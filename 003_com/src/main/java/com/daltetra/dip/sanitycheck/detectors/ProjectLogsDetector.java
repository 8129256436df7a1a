/*
 * Flags projects whose job, scenario-run or streaming log folders are too numerous or contain an
 * entry created before a configured age. runAnalysis handles the "jobs", "scenarios" and
 * "streaming-logs" data folders in turn, each holding one subfolder per project, and skips an area
 * when its code is excluded or its folder does not exist. For each area it lists the project
 * folders, filters them with that area's predicate, caps the list of names at a display limit, and
 * emits one HTML warning. Each predicate shares isTooOld and the count and age thresholds, which
 * are fields read from application params. An I/O failure in one area adds a fatal message and the
 * next area still runs.
 */
package com.daltetra.dip.sanitycheck.detectors;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.sanitycheck.SanityCheckDetectorBase;
import com.daltetra.dip.sanitycheck.SanityCheckInfoMessages;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dss.shadelib.com.google.common.html.HtmlEscapers;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import org.springframework.stereotype.Component;

/**
 * Check that the job logs, scenario runs logs and streaming logs are not too numerous nor too old.
 **/
@Component
public class ProjectLogsDetector implements SanityCheckDetectorBase {

    /**
     * The count thresholds are read once per instance, when the fields are initialised, and each
     * defaults to 1000.
     */
    private final int maxJobs = DKUApp.getParams().getIntParam(
            "dku.sanitycheck.projects.jobLogsMaxFiles", 1000);

    private final int maxScenarioLogsFiles = DKUApp.getParams().getIntParam(
            "dku.sanitycheck.projects.scenarioLogsMaxFiles", 1000);

    private final int maxStreamingLogsFiles = DKUApp.getParams().getIntParam(
            "dku.sanitycheck.projects.streamingLogsMaxFiles", 1000);

    /**
     * The age threshold is converted from days to milliseconds. With the default of 60 days: 60 *
     * 24 * 60 * 60 = 5,184,000, times 1000L = 5,184,000,000 ms.
     */
    private final long maxAgeInMillis = DKUApp.getParams().getIntParam(
            "dku.sanitycheck.projects.maxAgeInDays", 60) * 24 * 60 * 60 * 1000L;

    @Override
    public List<InfoMessage.MessageCode> getCodes() {
        return Arrays.asList(Codes.values());
    }

    @Override
    public SanityCheckInfoMessages runAnalysis(AuthCtx authCtx, Set<String> exclusionList) {

        SanityCheckInfoMessages messages = new SanityCheckInfoMessages();
        // Unlike the thresholds, the display limit is read again on every run.
        int maxNbOfProjectsToDisplay = DKUApp.getParams().getIntParam(
                "dku.sanitycheck.projects.maxNbOfProjectsToDisplay", 25);
        // Converts the age back to whole days for the message text: 5,184,000,000 / 86,400,000 =
        // 60.
        long maxAgeInDays = maxAgeInMillis / (24L * 60L * 60L * 1000L);

        // Ensure job logs are not too high
        if (!exclusionList.contains(Codes.WARN_PROJECT_LARGE_JOB_HISTORY.getCode()) && DKUApp.exists("jobs")) {
            // Files.list returns only the direct children of "jobs" and must be closed, which
            // try-with-resources does. The stream is lazy, so the filter only runs for entries the
            // loop pulls, and breaking out stops scanning the remaining project folders.
            try (Stream<Path> projects = Files.list(DKUApp.getFile("jobs").toPath())) {
                List<String> foundProjects = new ArrayList<>();
                Iterator<File> iterator = projects.map(Path::toFile).filter(this::hasOldOrTooManyJobLogs).iterator();
                while (iterator.hasNext()) {
                    File projectFolder = iterator.next();
                    foundProjects.add(projectFolder.getName());
                    // Stop listing projects once the display limit is exceeded
                    if (foundProjects.size() > maxNbOfProjectsToDisplay) {
                        logger.debug("Job logs detector - Too many projects found, stopping execution.");
                        foundProjects.add("...");
                        break;
                    }
                }

                if (!foundProjects.isEmpty()) {
                    // Job history is reported with a MEDIUM warning severity, whereas the scenario
                    // and streaming sections call withHTMLAndExtraInfo with Severity.WARNING.
                    messages.withWarningAndExtraInfo(Codes.WARN_PROJECT_LARGE_JOB_HISTORY, InfoMessage.InfoMessageWarningSeverity.MEDIUM,
                            String.format("<p>There are projects in your instance that contain job logs older than <b>%d days</b> or with more than <b>%d job log folders</b>.<br>" +
                                    "Consider running the <strong>'Clear job logs'</strong> macro on your projects.</p>", maxAgeInDays, maxJobs), "List of the projects",
                            String.format("<pre>%s</pre>", HtmlEscapers.htmlEscaper().escape(String.join("\n", foundProjects))));
                }
            } catch (IOException e) {
                // A failure while listing the folder adds a fatal message, and the scenario and
                // streaming sections still run.
                logger.error("Error while parsing job logs", e);
                messages.addMessage(createFatalMessage(e));
            }
        }

        // Ensure scenario runs directories are not too high
        if (!exclusionList.contains(Codes.WARN_PROJECT_LARGE_SCENARIO_HISTORY.getCode()) && DKUApp.exists("scenarios")) {
            // Same listing, cap and reporting as the job section, but over "scenarios" with the
            // scenario-run predicate.
            try (Stream<Path> projects = Files.list(DKUApp.getFile("scenarios").toPath())) {
                List<String> foundProjects = new ArrayList<>();
                Iterator<File> iterator = projects.map(Path::toFile).filter(this::hasOldOrTooManyScenarioLogs).iterator();
                while (iterator.hasNext()) {
                    File projectFolder = iterator.next();
                    foundProjects.add(projectFolder.getName());
                    // Stop listing projects once the display limit is exceeded
                    if (foundProjects.size() > maxNbOfProjectsToDisplay) {
                        logger.debug("Scenario run logs detector - Too many projects found, stopping execution.");
                        foundProjects.add("...");
                        break;
                    }
                }

                if (!foundProjects.isEmpty()) {
                    messages.withHTMLAndExtraInfo(InfoMessage.Severity.WARNING, Codes.WARN_PROJECT_LARGE_SCENARIO_HISTORY,
                            String.format("<p>There are projects in your instance that contain scenario run logs older than <b>%d days</b> or with more than <b>%d scenario run log folders</b>.<br>" +
                                    "Consider running the <strong>'Clear scenario run logs'</strong> macro on your projects.</p>", maxAgeInDays, maxScenarioLogsFiles), "List of the projects",
                            String.format("<pre>%s</pre>", HtmlEscapers.htmlEscaper().escape(String.join("\n", foundProjects))));
                }
            } catch (IOException e) {
                logger.error("Error while parsing scenario runs logs", e);
                messages.addMessage(createFatalMessage(e));
            }
        }

        // Ensure streaming logs are not too high
        if (!exclusionList.contains(Codes.WARN_PROJECT_LARGE_STREAMING_HISTORY.getCode()) && DKUApp.exists("streaming-logs")) {
            // Same listing, cap and reporting again, over "streaming-logs" with the
            // continuous-activity predicate.
            try (Stream<Path> projects = Files.list(DKUApp.getFile("streaming-logs").toPath())) {
                List<String> foundProjects = new ArrayList<>();
                Iterator<File> iterator = projects.map(Path::toFile).filter(this::hasOldOrTooManyContinuousJobLogs).iterator();
                while (iterator.hasNext()) {
                    File projectFolder = iterator.next();
                    foundProjects.add(projectFolder.getName());
                    // Stop listing projects once the display limit is exceeded
                    if (foundProjects.size() > maxNbOfProjectsToDisplay) {
                        logger.debug("Streaming logs detector - Too many projects found, stopping execution.");
                        foundProjects.add("...");
                        break;
                    }
                }

                if (!foundProjects.isEmpty()) {
                    messages.withHTMLAndExtraInfo(InfoMessage.Severity.WARNING, Codes.WARN_PROJECT_LARGE_STREAMING_HISTORY,
                            String.format("<p>There are projects in your instance that contain streaming logs older than <b>%d days</b> or with more than <b>%d log folders</b>.<br>" +
                                    "Consider running the <strong>'Clear continuous activities logs'</strong> macro on your projects.</p>", maxAgeInDays, maxStreamingLogsFiles), "List of the projects",
                            String.format("<pre>%s</pre>", HtmlEscapers.htmlEscaper().escape(String.join("\n", foundProjects))));
                }
            } catch (IOException e) {
                logger.error("Error while parsing streaming logs", e);
                messages.addMessage(createFatalMessage(e));
            }
        }

        return messages;
    }

    /**
     * Every entry directly under the project folder counts as one job log. More than maxJobs
     * entries returns true without checking any ages, e.g. 1001 entries with the default limit.
     * Otherwise the result is true if any entry is too old. A null listing, such as for a plain
     * file, yields false.
     */
    private boolean hasOldOrTooManyJobLogs(File project) {
        File[] jobs = project.listFiles();
        if (jobs == null) return false;
        if (jobs.length > maxJobs) {
            return true;
        }
        return Arrays.stream(jobs).anyMatch(this::isTooOld);
    }

    /**
     * Runs live two levels down, as project/scenario/run, and the count accumulates across
     * scenarios. The checks run after each scenario, so the result is true as soon as the running
     * total exceeds the limit, e.g. 600 then 500 runs makes 1100 > 1000. It is also true when any
     * run of the current scenario is too old. Unlistable entries are skipped.
     */
    private boolean hasOldOrTooManyScenarioLogs(File project) {
        int count = 0;
        File[] scenarios = project.listFiles();
        if (scenarios == null) return false;
        for (File scenario : scenarios) {
            File[] runs = scenario.listFiles();
            if (runs == null) continue;
            count += runs.length;
            if (count > maxScenarioLogsFiles) {
                return true;
            } else if (Arrays.stream(runs).anyMatch(this::isTooOld)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Attempts live under project/recipe/runs/run/attempt. The count accumulates over all runs of
     * all recipes, and each run's attempts are checked for age as soon as they are counted. A
     * recipe without a listable "runs" folder is skipped.
     */
    private boolean hasOldOrTooManyContinuousJobLogs(File project) {
        int count = 0;
        File[] recipes = project.listFiles();
        if (recipes == null) return false;
        for (File recipe : recipes) {
            File r = new File(recipe, "runs");
            File[] runs = r.listFiles();
            if (runs == null) continue;
            for (File run : runs) {
                File[] attempts = run.listFiles();
                if (attempts == null) continue;
                count += attempts.length;
                if (count > maxStreamingLogsFiles) {
                    return true;
                } else if (Arrays.stream(attempts).anyMatch(this::isTooOld)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Age is based on the creation time reported by BasicFileAttributes. When the attributes
     * cannot be read, the error is logged and the folder is treated as not too old.
     */
    private boolean isTooOld(File folder) {
        try {
            BasicFileAttributes fileAttributes = Files.readAttributes(folder.toPath(), BasicFileAttributes.class);
            long creationTime = fileAttributes.creationTime().toMillis();
            // A folder created exactly at the cutoff, now minus maxAgeInMillis, still counts as
            // within the allowed age.
            if (creationTime >= System.currentTimeMillis() - maxAgeInMillis) {
                // Created within the allowed age -> folder is not too old
                return false;
            }
            // The folder is too old
            return true;
        } catch (IOException e) {
            logger.errorV(e, "Unable to read attributes of folder '%s'", folder.getAbsolutePath());
        }
        return false;
    }

    private static final DKULogger logger = DKULogger.getLogger("dip.sanitycheck.jobhistorydetector");

    /**
     * Codes emitted by this detector. getCode() returns the constant name, which is matched
     * against the exclusion list to skip the corresponding section.
     */
    public enum Codes implements InfoMessage.MessageCode {
        WARN_PROJECT_LARGE_JOB_HISTORY("Projects - Too old or too many job logs", InfoMessage.FixabilityCategory.ADMIN_TROUBLESHOOTING),
        WARN_PROJECT_LARGE_SCENARIO_HISTORY("Projects - Too old or too many scenario run logs", InfoMessage.FixabilityCategory.ADMIN_TROUBLESHOOTING),
        WARN_PROJECT_LARGE_STREAMING_HISTORY("Projects - Too old or too many continuous activities logs", InfoMessage.FixabilityCategory.ADMIN_TROUBLESHOOTING);

        private final String title;
        private final InfoMessage.FixabilityCategory fixability;

        private Codes(String title, InfoMessage.FixabilityCategory category) {
            this.title = title;
            this.fixability = category;
        }

        @Override
        public String getCode() {
            return this.name();
        }

        @Override
        public String getCodeTitle() {
            return this.title;
        }

        public InfoMessage.FixabilityCategory getFixability() {
            return this.fixability;
        }
    }
}
