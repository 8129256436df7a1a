/*
 * Brings each project's git repository up to the current product version on a design node.
 * Projects whose version tag differs have their uncommitted dataset changes reformatted and any
 * remaining real changes committed, then get a new version tag. execute sets up a mini git service
 * context, lists project keys and runs migrateProject for each on a fixed thread pool. A dry run
 * only logs the projects that would be updated. A project that fails migration is logged and left
 * untagged without stopping the others.
 */
package com.daltetra.dip.cli.internalcmd;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.DKUApp;
import com.daltetra.dip.cli.CLICommand;
import com.daltetra.dip.cli.CLISetup;
import com.daltetra.dip.cli.DKU;
import com.daltetra.dip.logging.MainLoggingConfigurator;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.DKUNoGitTransactionService;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.exceptions.TransactionFailedException;
import com.daltetra.dip.transactions.git.DSSGitModel;
import com.daltetra.dip.transactions.git.GitModel;
import com.daltetra.dip.transactions.git.TransactionGitException;
import com.daltetra.dip.transactions.git.jgit.ProjectsJGitService;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ExceptionUtils;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Options;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

public class SetupDSSVersionInProjectsGitTagCommand extends CLICommand {

    /**
     * Batch size for dataset rewrites: 25000 affected datasets split into partitions of 10000,
     * 10000 and 5000, each committed separately.
     */
    public static final int DATASETS_PARTITION_SIZE = 10000;

    /**
     * Worker count key, read through DKUApp.getParams with 4 as the default.
     */
    private static final String PROJECT_MIGRATION_THREAD_COUNT_CONFIG_KEY = "dku.migrate.projectsGitTag.threadCount";
    private static final int DEFAULT_PROJECT_MIGRATION_THREAD_COUNT = 4;

    @Override
    public String usageString() {
        return "__setup_dss_version_in_projects_git [--dry-run]";
    }

    @Override
    public String description() {
        return "Rewrite uncommitted datasets and add a git tag wit the current DSS version if changes were found.";
    }

    @Override
    public Options opts() {
        Options options = new Options();
        DKU.addGlobalOptions(options);
        options.addOption("n", "dry-run", false, "Dry run. Only log projects that need a version Git tag and a dataset rewrite.");
        return options;
    }

    @Override
    public int execute(String[] args) throws Exception {
        CommandLine cmdLine = parseAndMiniSetup(args, "__setup_dss_version_in_projects_git", true);
        boolean dryRun = cmdLine.hasOption("dry-run");
        ApplicationConfigurator.setProcessType(MainLoggingConfigurator.ProcessType.DKU);

        // Other node types return 0 before any Spring context exists, so nothing needs closing.
        if (ApplicationConfigurator.getNodeType() != ApplicationConfigurator.DSSNodeType.DESIGN) {
            logger.info("not a design node, projects git tag migration skipped");
            return 0;
        }

        // The context is closed in the outer finally on every path after this point, including the
        // normal return.
        AnnotationConfigApplicationContext ctx = CLISetup.doMiniJGitManagerServicesSetup();
        try {

        logger.info("Starting DSS version in projects git tag migration" + (dryRun ? " (dry run)" : ""));

        ProjectsJGitService projectsJGitService = SpringUtils.getBean(ProjectsJGitService.class);
        String productVersion = DKUApp.getDSSVersion().product_version;

        List<String> projectKeys = CLISetup.listProjectKeys();
        // One auth context and one non-git transaction service are shared by all worker tasks.
        AuthCtx authCtx = DSSAuthCtx.migrationProcess();
        TransactionService transactionService = new DKUNoGitTransactionService();
        // With no projects the pool is never built, since Executors.newFixedThreadPool rejects a
        // size of 0.
        if (!projectKeys.isEmpty()) {
            // A configured count below 1 is raised to 1, and global git mode forces one worker.
            // The pool never exceeds the project count: for example, 2 projects with 4 threads
            // give 2 workers.
            int projectMigrationThreadCount = Math.max(1, DKUApp.getParams().getIntParam(PROJECT_MIGRATION_THREAD_COUNT_CONFIG_KEY, DEFAULT_PROJECT_MIGRATION_THREAD_COUNT));
            if (ApplicationConfigurator.getGitMode() == DSSGitModel.GitMode.GLOBAL) {
                logger.info("DSS Git is in global mode, running project migration with a single worker");
                projectMigrationThreadCount = 1;
            }
            ExecutorService executor = Executors.newFixedThreadPool(Math.min(projectKeys.size(), projectMigrationThreadCount));
            try {
                List<Callable<Void>> tasks = new ArrayList<>();
                for (String projectKey : projectKeys) {
                    // Tagging runs only when migrateProject returns true, which happens after any
                    // migration commit for that project.
                    tasks.add(() -> {
                        boolean shouldTagProject = migrateProject(projectKey, projectsJGitService, productVersion, authCtx, transactionService, dryRun);
                        if (shouldTagProject) {
                            projectsJGitService.addProjectVersionTag_NT(authCtx, projectKey);
                            logger.info("Successfully updated version tag for project " + projectKey);
                        }
                        return null;
                    });
                }
                // invokeAll waits for every task to finish. Because migrateProject catches its own
                // exceptions, future.get can only rethrow a tagging failure, wrapped in
                // ExecutionException; the first such failure ends the command.
                for (Future<Void> future : executor.invokeAll(tasks)) {
                    future.get();
                }
            } finally {
                // By this point invokeAll has returned, so every task has already finished.
                executor.shutdown();
            }
        }

        return 0;
        } finally {
            ctx.close();
        }
    }

    /**
     * Returns true only when the tag is outdated, the run is not a dry run and no exception
     * occurred; true tells the caller to add the tag.
     */
    private boolean migrateProject(String projectKey, ProjectsJGitService projectsJGitService, String productVersion, AuthCtx authCtx, TransactionService transactionService, boolean dryRun) {
        logger.info("Migrating " + projectKey);

        try {
            String projectVersion = projectsJGitService.getProjectVersion(projectKey);
            // A null version, meaning no tag yet, counts as outdated.
            if (projectVersion != null && projectVersion.equals(productVersion)) {
                logger.info("Tag version of project " + projectKey + " is up-to-date (" + projectVersion + ")");
                return false;
            }
            if (dryRun) {
                logger.info("Project " + projectKey + " version tag needs to be updated from " + projectVersion + " to " + productVersion);
                return false;
            }

            GitModel.GitWorkingTreeStatus workingTreeStatus = projectsJGitService.getWorkingCopyStatus_NT(projectKey);
            // A clean working tree skips noise removal and goes straight to tagging.
            if (workingTreeStatus.hasUncommittedChanges) {
                // Rewrite affected datasets to drop serialization-only differences
                removeDiffNoiseInPartitions(projectKey, projectsJGitService, workingTreeStatus, transactionService);

                // Changes still present are real ones => commit them
                workingTreeStatus = projectsJGitService.getWorkingCopyStatus_NT(projectKey);
                if (workingTreeStatus.hasUncommittedChanges) {
                    TaggableObjectsService.TaggableObjectRef projectTagRef = new TaggableObjectsService.TaggableObjectRef(projectKey, ITaggingService.TaggableType.PROJECT, projectKey);
                    projectsJGitService.commitObject(projectTagRef, authCtx, "Migration to DSS version " + productVersion);
                } else {
                    logger.info("No changes to commit after noise removal - files reformatted to original state");
                }
            }

            logger.info("Project " + projectKey + " migration completed.");

            return true;
        } catch (Exception ex) {
            logger.errorV("Failed to migrate project %s: %s", projectKey, ExceptionUtils.getMessageWithCauses(ex));
            return false;
        }
    }

    /**
     * Each partition of affected datasets gets its own transaction, and the transaction cache is
     * cleared after each commit. An exception in a later partition therefore leaves earlier
     * partitions committed.
     */
    private void removeDiffNoiseInPartitions(String projectKey, ProjectsJGitService projectsJGitService, GitModel.GitWorkingTreeStatus workingTreeStatus, TransactionService transactionService) throws TransactionGitException, TransactionFailedException {
        List<String> affectedDatasets = projectsJGitService.getAffectedDatasets(workingTreeStatus);
        List<List<String>> datasetsPartitions = Lists.partition(affectedDatasets, DATASETS_PARTITION_SIZE);
        for (int i = 0; i < datasetsPartitions.size(); i++) {
            List<String> datasetNamesPartition = datasetsPartitions.get(i);
            try (RWTransaction transaction = transactionService.beginWriteAsDSS()) {
                projectsJGitService.removeDiffNoiseFromSerialization(projectKey, datasetNamesPartition);
                // The message counts from 1, for example "Reformatting datasets 2 / 3".
                transaction.commit("Reformatting datasets " + (i + 1) + " / " + datasetsPartitions.size());
            }
            transactionService.clearCache();
        }
    }

    private final static DKULogger logger = DKULogger.getLogger("dku.cli.migration.projects-version-tag");
}
