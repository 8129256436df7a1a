/*
 * Detector that loads every project once inside a read transaction, then runs two independent Git
 * checks over that list. The first lists auto-commit projects whose repository has pending
 * changes. The second lists projects whose repository config does not point core.excludesFile at
 * the shared gitignore under the config folder. Each check honors its own exclusion code, stops
 * collecting at a configurable display limit and emits one warning holding an escaped pre listing.
 * Per-project I/O failures are logged and added as fatal messages without stopping the loop.
 */
package com.daltetra.dip.sanitycheck.detectors;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.git.IProjectCommitModeService;
import com.daltetra.dip.sanitycheck.SanityCheckDetectorBase;
import com.daltetra.dip.sanitycheck.SanityCheckInfoMessages;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.ProjectsDAO;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.git.DSSGitModel;
import com.daltetra.dip.transactions.git.jgit.ProjectsJGitService;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dss.shadelib.com.google.common.html.HtmlEscapers;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.eclipse.jgit.errors.ConfigInvalidException;
import org.eclipse.jgit.storage.file.FileBasedConfig;
import org.eclipse.jgit.util.FS;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class GitDetector implements SanityCheckDetectorBase {
    
    /**
     * Used only inside a read transaction to list every project.
     */
    @Autowired
    private ProjectsDAO projectsDAO;
    
    @Autowired
    private TransactionService transactionService;
    
    /**
     * Computes the pending diff of an auto-commit project.
     */
    @Autowired
    private ProjectsJGitService projectsJGitService;
    
    private static final DKULogger logger = DKULogger.getLogger("dip.sanitycheck.gitdetector");
    
    /**
     * Constant names double as the exclusion-list strings checked by each sub-check.
     */
    public enum Codes implements InfoMessage.MessageCode {
        WARN_GIT_NO_UNCOMMITTED_CHANGES("GIT - Uncommitted changes detected", InfoMessage.FixabilityCategory.ADMIN_TROUBLESHOOTING),
        WARN_GIT_EXCLUDES_FILE_NOT_SET("GIT - Missing or incorrect excludesFile setting", InfoMessage.FixabilityCategory.ADMIN_TROUBLESHOOTING);

        private final String title;
        private final InfoMessage.FixabilityCategory fixability;

        Codes(String title, InfoMessage.FixabilityCategory fixability) {
            this.title = title;
            this.fixability = fixability;
        }

        @Override
        public String getCode() {
            return this.name();
        }

        @Override
        public String getCodeTitle() {
            return title;
        }

        public InfoMessage.FixabilityCategory getFixability() {
            return fixability;
        }
    }
    
    @Override
    public List<InfoMessage.MessageCode> getCodes() {
        return Arrays.asList(Codes.values());
    }
    
    @Override
    public SanityCheckInfoMessages runAnalysis(AuthCtx authCtx, Set<String> exclusionList) {
        final var messages = new SanityCheckInfoMessages();
        
        // Run such a check only if skipping every category of SanityCheckDetectorBase is not requested
        if (exclusionList.containsAll(
                Arrays.stream(Codes.values()).map(InfoMessage.MessageCode::getCode).toList())) {
            return messages;
        }
        
        // Get all projects
        final List<SerializedProject> projects;
        // try-with-resources closes the read transaction as soon as the list is fetched, so both
        // checks below run outside it.
        try(final var t = transactionService.beginRead()) {
            projects = projectsDAO.listAllUnsafe();
        } catch (IOException e) {
            logger.error("Failed to fetch all projects", e);
            // If listing fails, neither check runs and only the fatal message is returned.
            messages.addMessage(createFatalMessage(e));
            return messages;
        }
        
        // Perform both Git checks using the retrieved list of projects
        int maxProjectsToDisplay = DKUApp.getParams().getIntParam("dku.sanitycheck.projects.maxNbOfProjectsToDisplay", 25);
        checkUncommittedChanges(projects, exclusionList, messages, maxProjectsToDisplay);
        checkGitExcludesFile(projects, exclusionList, messages, maxProjectsToDisplay);
        
        return messages;
    }
    
    private void checkUncommittedChanges(List<SerializedProject> projects, Set<String> exclusionList, SanityCheckInfoMessages messages, int maxDisplay) {
        
        //First check if this code is in the exclusion list:
        if (exclusionList.contains(Codes.WARN_GIT_NO_UNCOMMITTED_CHANGES.getCode())) {
            return;
        }
        
        var projectsWithChanges = new ArrayList<String>();
        // The loop stops once maxDisplay projects have been collected, so with a limit of 25 the
        // remaining projects are never diffed. Unlike the excludesFile check, no marker line is
        // added for them.
        for (int i = 0, size = projects.size(); i < size && projectsWithChanges.size() < maxDisplay; i++) {
            SerializedProject project = projects.get(i);
            // Only projects in AUTO commit mode are diffed; projects in other modes are never
            // reported here.
            if (project.settings.gitCommitMode == IProjectCommitModeService.ProjectCommitMode.AUTO) {
                try {
                    var projectRef = new TaggableObjectsService.TaggableObjectRef(project.projectKey, ITaggingService.TaggableType.PROJECT, project.projectKey);
                    // The diffEntries of the returned diff are treated as the project's
                    // uncommitted changes.
                    DSSGitModel.ObjectDiff diff = projectsJGitService.prepareObjectCommit(projectRef);

                    if (!diff.diffEntries.isEmpty()) {
                        String reportItem =  project.projectKey;
                        // Shows at most 10 entries, but the count covers them all. For example, 14
                        // changes give "KEY (14 changes: M:a, A:b, ...)" with 10 items, each
                        // prefixed by the first letter of its change type name.
                        var entriesToDisplay = diff.diffEntries.stream().limit(10).toList();
                        reportItem += String.format(
                            " (%d changes: %s)",
                            diff.diffEntries.size(),
                            entriesToDisplay.stream()
                                .map(entry -> entry.changeType.name().charAt(0) + ":" + entry.newPath)
                                .collect(Collectors.joining(", "))
                        );
                        projectsWithChanges.add(reportItem);
                    }
                } catch (IOException e) {
                    logger.error("Error while analyzing uncommitted changes for project '" + project.projectKey + "'", e);
                    // A failing project adds its own fatal message and the loop moves on to the
                    // next one.
                    messages.addMessage(createFatalMessage(e));
                }
            }
        }
        
        // if we found project with not commited changes create a nice warning
        if (!projectsWithChanges.isEmpty()) {
            messages.withHTMLAndExtraInfo(
                InfoMessage.Severity.WARNING,
                Codes.WARN_GIT_NO_UNCOMMITTED_CHANGES,
                "<p>Some projects have uncommitted changes. Please commit or discard them to ensure consistency.</p>",
                "Projects with uncommitted changes",
                String.format("<pre>%s</pre>", HtmlEscapers.htmlEscaper().escape(String.join("\n", projectsWithChanges)))
            );
        }
    }
    
    private void checkGitExcludesFile(List<SerializedProject> projects, Set<String> exclusionList, SanityCheckInfoMessages messages, int maxDisplay) {
        
        // First, confirm if this code is in the exclusion list:
        if (exclusionList.contains(Codes.WARN_GIT_EXCLUDES_FILE_NOT_SET.getCode())) {
            return;
        }
        
        // The expected path is built once as an absolute path and compared as a plain string
        // against each project's setting.
        File baseFolder = DKUApp.getBaseFolderF();
        String expectedExcludesFilePath = DKUFileUtils.getWithin(baseFolder, "config", ".dku-projects-gitignore").getAbsolutePath();
        
        var projectsWithInvalidExcludes = new ArrayList<String>();
        // Uses the same display cap as the uncommitted-changes loop; here a marker line is also
        // appended when the cap is hit.
        for (int i = 0, size = projects.size(); i < size && projectsWithInvalidExcludes.size() < maxDisplay; i++) {
            SerializedProject project = projects.get(i);
            try {
                File gitConfig = DKUFileUtils.getWithin(baseFolder, "config", "projects", project.projectKey, ".git", "config");
                if (gitConfig.exists()) {
                    // FS.detect selects the filesystem handling for the current platform; load
                    // reads and parses the file and may throw ConfigInvalidException.
                    FileBasedConfig config = new FileBasedConfig(gitConfig, FS.detect());
                    config.load();
                    
                    // A null subsection reads the [core] excludesFile key; the result is null when
                    // the key is unset, which is reported as incorrect.
                    String configuredPath = config.getString("core", null, "excludesFile");
                    // A relative setting is resolved against the JVM working directory before
                    // comparing. No symlink resolution is done, so only an exactly matching
                    // absolute path passes.
                    if (configuredPath == null || !new File(configuredPath).getAbsolutePath().equals(expectedExcludesFilePath)) {
                        projectsWithInvalidExcludes.add(project.projectKey);
                        // stop verification if we have too much project to print for the user
                        if (projectsWithInvalidExcludes.size() >= maxDisplay) {
                            int skipped = size - (i + 1);
                            logger.info("Too many projects with incorrect excludesFile. Stopping check. Skipped " + skipped);
                            projectsWithInvalidExcludes.add("... (" + skipped +" more)");
                        }
                    }
                }
                // Projects without a Git config are not reported.
            } catch (IOException | ConfigInvalidException e) {
                 // A failing config adds its own fatal message and the loop continues.
                 logger.error("Error reading Git config for project '" + project.projectKey + "'", e);
                 messages.addMessage(createFatalMessage(e));
            }
        }
        if (!projectsWithInvalidExcludes.isEmpty()) {
             messages.withHTMLAndExtraInfo(
                InfoMessage.Severity.WARNING,
                Codes.WARN_GIT_EXCLUDES_FILE_NOT_SET,
                "<p>Some projects have a misconfigured Git <code>excludesFile</code>. Please reach out to Daltetra Support.</p>",
                "Projects with incorrect excludesFile",
                String.format("<pre>%s</pre>", HtmlEscapers.htmlEscaper().escape(String.join("\n", projectsWithInvalidExcludes)))
            );
        }
    }
}
