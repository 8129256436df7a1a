/*
 * Scheduled Quartz job that prunes storage under the knowledge-banks data folder, walking one
 * directory per project and, inside each, one directory per knowledge bank. For a bank whose
 * versions.json names a current version and which has a versions folder, it first deletes every
 * other entry beside those two. It then deletes version directories other than the current one
 * that either lack version_info.json or were built before a cutoff, which is now minus a
 * configurable delay. A failed deletion of a single entry is logged and skipped, while any other
 * failure aborts the run and is rethrown to the scheduler.
 */
package com.daltetra.dip.maintainance;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.DKUApp;
import com.daltetra.dip.llm.retrieval.RetrievableKnowledge;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dss.shadelib.org.apache.commons.io.FileUtils;

import java.io.File;
import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;
import org.quartz.DisallowConcurrentExecution;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

/**
 * Quartz does not start a second run of this job definition while one is still executing, so two
 * passes do not delete in the same folders at the same time.
 */
@DisallowConcurrentExecution
public class CleanOutdatedKnowledgeBanks implements Job {
    private static DKULogger dkuLogger = DKULogger.getLogger(CleanOutdatedKnowledgeBanks.class);

    public CleanOutdatedKnowledgeBanks() {
        SpringUtils.getInstance().autowire(this);
    }

    @Override
    public void execute(JobExecutionContext jec) throws JobExecutionException {
        DKULogger.startCurrentCall();
        // The delay defaults to 86400 seconds, one day, so versions built more recently than that
        // are kept even when they are not current.
        long cleanDelayTimeInSec = ApplicationConfigurator.getParams().getLongParam("dku.maintenance.cleanOutdatedKb.cleanDelayTimeInSec", 86400L);
        // Example: with the default delay and a run at noon, fromTime is noon the day before, so a
        // version built at 11:00 that day is removed and one built at 13:00 is kept.
        long fromTime = System.currentTimeMillis() - TimeUnit.SECONDS.toMillis(cleanDelayTimeInSec);
        try {
            dkuLogger.info("Begin cleaning outdated versions of knowledge banks since : " + DateTimeFormatter.ISO_INSTANT.format(Instant.ofEpochMilli(fromTime)));
            File baseFolder = DKUApp.getFile("knowledge-banks");
            if (baseFolder.isDirectory()) {
                for (File projectFolder : baseFolder.listFiles()) {
                    String projectKey = projectFolder.getName();
                    if (projectFolder.isDirectory()) {
                        for (File rkFolder : projectFolder.listFiles()) {
                            if (rkFolder.isDirectory()) {
                                String rkId = rkFolder.getName();
                                File versionsFile = DKUApp.getFile(rkFolder, "versions.json");
                                // A bank with no versions.json, or a blank one, is left untouched.
                                if (versionsFile.exists()) {
                                    String versionContent = DKUFileUtils.readFileToStringUTF8(versionsFile);
                                    if(!StringUtils.isBlank(versionContent)) {
                                        // A read or parse failure here has no per-bank catch, so
                                        // it reaches the outer catch and ends the whole run, and
                                        // the remaining banks are not visited.
                                        String latestVersion = JSON.parse(versionContent, RetrievableKnowledge.RetrievableKnowledgeVersions.class).currentVersion;
                                        if (!StringUtils.isBlank(latestVersion)) {
                                            File versionsFolder = DKUApp.getFile(rkFolder, "versions");
                                            // Nothing is deleted in this bank unless the versions
                                            // folder exists.
                                            if (versionsFolder.exists() && versionsFolder.isDirectory()) {
                                                for (File f : rkFolder.listFiles()) {
                                                    // Entries are compared by absolute path so that only
                                                    // versions.json and the versions folder survive, and
                                                    // any other file or directory at bank level is
                                                    // treated as leftover.
                                                    if (!f.getAbsolutePath().equals(versionsFolder.getAbsolutePath()) && !f.getAbsolutePath().equals(versionsFile.getAbsolutePath())) {
                                                        // Each entry has its own try, so one failed deletion
                                                        // does not stop the rest.
                                                        try {
                                                            dkuLogger.info("Found old knowledge bank file to clean: " + f.getAbsolutePath());
                                                            if (f.isDirectory()) {
                                                                DKUFileUtils.deleteDirectory(f);
                                                            } else {
                                                                DKUFileUtils.delete(f);
                                                            }
                                                        } catch (Exception e) {
                                                            dkuLogger.error("Error while deleting old knowledge base file: " + projectKey + "." + rkId + "." + f.getName() + " with error: " + ExceptionUtils.getMessageWithCauses(e));
                                                        }
                                                    }
                                                }
                                                for (File f : versionsFolder.listFiles()) {
                                                    try {
                                                        // Plain files inside versions are kept, and the
                                                        // current version is kept whatever its age.
                                                        if (f.isDirectory() && !f.getName().equals(latestVersion)) {
                                                            File versionInfo = DKUApp.getFile(f, "version_info.json");
                                                            // A version directory without version_info.json
                                                            // counts as an unfinished build and is removed at
                                                            // once, with no age check.
                                                            if (!versionInfo.exists()) {
                                                                dkuLogger.info("Found incomplete knowledge bank version to clean : " + f.getAbsolutePath());
                                                                FileUtils.deleteDirectory(f);
                                                            } else {
                                                                // buildAt is read as epoch milliseconds, the same
                                                                // unit as fromTime.
                                                                long buildTime = JSON.parse(DKUFileUtils.readFileToStringUTF8(versionInfo), RetrievableKnowledge.RetrievableKnowledgeVersionInfo.class).buildAt;
                                                                if (Instant.ofEpochMilli(buildTime).isBefore(Instant.ofEpochMilli(fromTime))) {
                                                                    dkuLogger.info("Found knowledge bank version to clean : " + f.getAbsolutePath());
                                                                    FileUtils.deleteDirectory(f);
                                                                }
                                                            }
                                                        }
                                                    } catch (Exception e) {
                                                        dkuLogger.error("Error while deleting knowledge base version: " + projectKey + "." + rkId + "." + f.getName() + " with error: " + ExceptionUtils.getMessageWithCauses(e));
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Failures outside the per-entry try blocks, such as listing folders or reading
            // versions.json, land here and are handed to Quartz as a JobExecutionException.
            dkuLogger.error("Cleanup failed", e);
            throw new JobExecutionException("Cleanup failed", e);
        } finally {
            // Runs on success and on failure, so the logging call opened at the start is always
            // closed.
            dkuLogger.info("Finished cleaning outdated versions of knowledge banks");
            DKULogger.endCurrentCall();
        }

    }

}
