/*
 * Builds a project bundle archive in stages: project config, then each kind of project data, then
 * a manifest and an optional changelog, all written through one zip stream into a temporary file
 * beside the target. When project standards checks are requested, the checks run and their report
 * is added by copying the temporary archive into a second temporary file. Only after that is the
 * final temporary file moved onto the target path, so a failure before the move leaves the target
 * untouched and removes the temporary files. Progress advances through FutureProgress from 1 to
 * EXPORT_STEP_COUNT as the stages finish.
 */
package com.daltetra.dip.projects.importexport;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.DKUApp;
import com.daltetra.dip.cuspol.CustomPolicyHooksRegistry;
import com.daltetra.dip.dataflow.FlowGraph;
import com.daltetra.dip.export.output.ExportToStream;
import com.daltetra.dip.futures.FutureProgress;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.projects.importexport.model.BundleChangelog;
import com.daltetra.dip.projects.importexport.model.BundleContentSummary;
import com.daltetra.dip.projects.importexport.model.BundleExporterSettings;
import com.daltetra.dip.projects.importexport.model.ProjectExportOptions;
import com.daltetra.dip.projectstandards.ProjectStandardsRunReport;
import com.daltetra.dip.projectstandards.ProjectStandardsService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.licensing.LicenseEnforcementService;
import com.daltetra.dip.server.services.projects.ProjectSummaryService;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.fs.ZipReadFS;
import com.daltetra.dip.transactions.fs.ZipWriteFS;
import com.daltetra.dip.transactions.fs.utils.FSUtils;
import com.daltetra.dip.transactions.fs.utils.RelFileFilter;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKUDateUtils;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dss.shadelib.org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;

public class ProjectBundleExporter extends ProjectExporterBase {

    /**
     * These services are injected by the autowire call at the end of the constructor, so they are
     * null until the constructor finishes and must not be used inside it.
     */
    @Autowired private ProjectSummaryService projectSummaryService;
    @Autowired private CustomPolicyHooksRegistry customPolicyHooksRegistry;
    @Autowired private LicenseEnforcementService licenseEnforcementService;

    // Currently carries no data
    public static class BundleExportReport {
    }

    /**
     * Matches the last progress value that export() reports, so progress runs from 1 to 17 over a
     * successful export.
     */
    public static final int EXPORT_STEP_COUNT = 17;
    public static final String PROJECT_STANDARDS_REPORT_FILENAME = "project-standards-bundle-report.json";
    /**
     * Fallback for the dku.exports.projectBundle.maxSizeMB parameter, used both for the main
     * archive and for the copy that receives the project standards report.
     */
    private static final int DEFAULT_EXPORT_MAX_SIZE_MB = 20000;

    private final File targetArchive;
    private final BundleExporterSettings exporterSettings;
    private final BundleChangelog changelog;
    /**
     * Starts empty and is passed to each data export step; it is stored into the manifest as
     * actualContent just before the manifest is written.
     */
    private final BundleContentSummary contentSummary = new BundleContentSummary();
    private final String bundleId;
    private final String designNodeInstallId;
    private final String designNodeId;
    private final String designNodeUrl;
    private final ExportedProject.ExportUserInfo userInfo;
    /**
     * Decides whether export() runs the project standards checks and, when the license allows
     * them, sets the manifest's projectStandardsSkipped to its inverse.
     */
    private final boolean evaluateProjectStandardsChecks;

    public ProjectBundleExporter(AuthCtx authCtx, BundleExporterSettings exporterSettings, BundleChangelog changelog,
            ExportedProject.ExportUserInfo userInfo, String projectKey, String bundleId, String designNodeInstallId, String designNodeId,
            String designNodeUrl, File targetArchive,
            boolean evaluateProjectStandardsChecks) throws IOException {
        super(authCtx);

        this.changelog = changelog;
        this.exporterSettings = exporterSettings;
        this.userInfo = userInfo;
        this.projectKey = projectKey;
        this.designNodeInstallId = designNodeInstallId;
        this.designNodeId = designNodeId;
        this.designNodeUrl = designNodeUrl;
        this.targetArchive = targetArchive;
        this.bundleId = bundleId;
        this.evaluateProjectStandardsChecks = evaluateProjectStandardsChecks;

        SpringUtils.getInstance().autowire(this);
    }

    /**
     * Always a new, empty report; export() keeps no report state.
     */
    public BundleExportReport getReport() {
        return new BundleExportReport();
    }

    /**
     * When a userInfo was given, export() writes exportedOn into that same object, so after an
     * export this returns the export timestamp; without a userInfo, export() uses a fresh object
     * and this stays null.
     */
    public @Nullable String getExportedOn() {
        return this.userInfo == null ? null : this.userInfo.exportedOn;
    }

    public void export() throws Exception {
        // Works on a copy so the git and code studio changes below do not alter the options held
        // in exporterSettings.
        ProjectExportOptions exportOptions = JSON.deepCopy(this.exporterSettings.exportOptions);
        // set export git repository option from general settings
        exportOptions.exportGitRepository = ApplicationConfigurator.getGeneralSettings().git.exportGitRepositoryInBundles;

        // let custom policy hooks check the export options before exporting
        try (Transaction t = transactionService.beginRead()) {
            // Hooks see the options after the git override; if a hook throws, the export stops
            // before any archive file is created.
            customPolicyHooksRegistry.onPreProjectExport(authCtx, projectKey, exportOptions);
        }

        ExportedProject ep = new ExportedProject();
        ep.originalProjectKey = projectKey;
        ep.designNodeInstallId = designNodeInstallId;
        ep.designNodeId = designNodeId;
        ep.designNodeUrl = designNodeUrl;
        ep.bundleId = this.bundleId;
        ep.exportedWithOptions = exportOptions;
        ep.generatedWithDSSVersion = ApplicationConfigurator.getDSSVersion().product_version;
        ep.generatedWithDSSConfVersion = ApplicationConfigurator.getDSSVersion().conf_version;
        if (this.userInfo == null) {
            ep.exportUserInfo = new ExportedProject.ExportUserInfo();
        } else {
            ep.exportUserInfo = this.userInfo;
        }
        // Set even when the caller supplied userInfo, overwriting any exportedBy or exportedOn it
        // carried.
        ep.exportUserInfo.exportedBy = this.authCtx.getIdentifier();
        ep.exportUserInfo.exportedOn = DKUDateUtils.isoFormatLocalNow();
        // Without the license feature projectStandardsSkipped stays null; with it,
        // evaluateProjectStandardsChecks=false gives true and true gives false.
        if (licenseEnforcementService.getFeaturesStatus().projectStandardsAllowed) {
            ep.projectStandardsSkipped = !evaluateProjectStandardsChecks;
        }

        long maxFileSizeMB = DKUApp.getParams().getLongParam("dku.exports.projectBundle.maxSizeMB", DEFAULT_EXPORT_MAX_SIZE_MB);
        // Kept in the target's directory so the final move stays within one folder; for a target
        // bundle.zip this is bundle.zip.tmp, opened with append off so any leftover file is
        // truncated.
        File archiveWithoutProjectStandardsTmp = new File(targetArchive.getParent(), targetArchive.getName() + ".tmp");

        // The zip writer writes through a stream monitored against maxFileSizeMB into the temp
        // file; all three close before the catch block runs, so the temp file is no longer open
        // when it is deleted there.
        try (FileOutputStream fileOutputStream = new FileOutputStream(archiveWithoutProjectStandardsTmp, false);
                ExportToStream.MonitoredOutputStream monitoredStream = new ExportToStream.MonitoredOutputStream(fileOutputStream, maxFileSizeMB);
                ZipWriteFS zipWriteFS = new ZipWriteFS(monitoredStream)) {

            logger.info("Exporting config ...");
            // The inherited export helpers write through targetZipFS, so it must point at this zip
            // before the first export step runs.
            this.targetZipFS = zipWriteFS;

            // Config copy, content summary and the first gathering calls share one read
            // transaction; the three gathering calls after this block run outside it.
            try (Transaction t = transactionService.beginRead();
                    FutureProgress.AutocloseableFutureProgressState f = FutureProgress.pushAutoCloseableState("Exporting config")) {
                // Code studios used by webapps are added before the filter is built, so both the
                // config filter and the later code studio data step include them.
                ep.exportedWithOptions.includedCodeStudios.addAll(gatherIncludedCodeStudiosUsedByWebapps_T());

                // A config file is copied only when all three filters accept it.
                RelFileFilter filter = makeConfigCopyFilter(ep.exportedWithOptions.includedCodeStudios).and(makeConfigCopyExcludeEditableDatasetsFilter())
                        .and(makeConfigCopyIncludeNotebook(ep.exportedWithOptions.exportNotebooks));
                // The flag is true only when notebooks are exported without outputs, e.g.
                // exportNotebooks=true and exportNotebooksWithOutputs=false; with both true it is
                // false, and the step that exports notebooks with outputs runs later.
                exportConfig(filter, ep.exportedWithOptions.exportNotebooks && !ep.exportedWithOptions.exportNotebooksWithOutputs, ep.exportedWithOptions.exportGitRepository,
                        false);
                exportUserDefinedMeanings();

                // Computed after the config copy, from the project key rather than from the zip.
                contentSummary.configContent = projectSummaryService.computeConfigContent(projectKey);
                gatherUsedConnections(ep, null);
                gatherInstalledPlugins(ep);
                gatherCodeStudioTemplates_T(ep);

                FlowGraph projectGraph = graphService.getProjectGraphWithOrphansUnsafe(projectKey, false);
                gatherUsedForeignObjects(projectGraph, ep);
            }

            gatherUsedCodeEnvs_NT(ep, null, ep.exportedWithOptions.exportNotebooks);
            gatherUsedConnections_NT(ep, null);
            gatherUsedContainerExecConfs_NT(ep, null);

            // Each finished stage reports the next whole step number; stages skipped by an option
            // still advance the count.
            FutureProgress.updateState(1.);

            exportSavedModelsData(ep.exportedWithOptions.includedSavedModels, contentSummary, null,
                    ep.exportedWithOptions.exportSavedModelsRequiredVersions);
            FutureProgress.updateState(2.);
            exportModelEvaluationStoresData(ep.exportedWithOptions.includedModelEvaluationStores, contentSummary, null);
            FutureProgress.updateState(3.);

            exportDatasetsData(ep.exportedWithOptions.includedDatasetsData, ep.exportedWithOptions.exportDatasetResources, contentSummary, null);
            FutureProgress.updateState(4.);

            exportManagedFoldersData(ep.exportedWithOptions.includedManagedFolders, contentSummary, null);

            FutureProgress.updateState(5.);

            exportCodeStudiosData(ep.exportedWithOptions.includedCodeStudios, contentSummary, null);
            FutureProgress.updateState(6.);

            exportKnowledgeBankData(ep.exportedWithOptions.includedKnowledgeBanks, contentSummary, null);
            FutureProgress.updateState(7.);

            exportLabelingTasksData(ep.exportedWithOptions.includedLabelingTasks, contentSummary, null);
            FutureProgress.updateState(8.);

            exportTimelines();
            FutureProgress.updateState(9.);

            exportWikiData();

            FutureProgress.updateState(10.);

            if (ep.exportedWithOptions.exportProjectResources) {
                exportProjectResources();
            }

            FutureProgress.updateState(11.);

            if (ep.exportedWithOptions.exportNotebooks && ep.exportedWithOptions.exportNotebooksWithOutputs) {
                exportNotebooksWithOutputs();
            }

            FutureProgress.updateState(12.);

            exportCodeEnvs(ep);

            if (ep.exportedWithOptions.exportInsightsData) {
                contentSummary.insightsData = true;
                exportInsightsData();
            }

            FutureProgress.updateState(13.);

            exportPromptStudioHistories(ep.exportedWithOptions.includedPromptStudiosHistories, contentSummary, null);

            FutureProgress.updateState(14.);

            if (ep.exportedWithOptions.exportAgentReviews) {
                exportAgentReviewsTestsData();
            }

            FutureProgress.updateState(15.);

            try (FutureProgress.AutocloseableFutureProgressState f = FutureProgress.pushAutoCloseableState("Creating export archive")) {
                logger.info("Finalizing bundle export ...");
                // The manifest is written last inside the zip, after all data steps, so
                // actualContent reflects everything they recorded; the changelog is added only
                // when one was given.
                ep.actualContent = contentSummary;
                targetZipFS.writeObject("export-manifest.json", ep);

                if (this.changelog != null) {
                    targetZipFS.writeObject("changelog.json", this.changelog);
                }
            }

        } catch (Exception e) {
            // Removes the partial temp archive; throwIfExportTooLarge gets the first chance to
            // throw its own exception for an oversized export, otherwise the original exception is
            // rethrown.
            DKUFileUtils.delete(archiveWithoutProjectStandardsTmp);
            throwIfExportTooLarge(e);
            throw e;
        }

        File targetArchiveTmp;
        // With checks, the archive is rewritten with the report into a second temp file and the
        // first one is deleted; without them, the first temp file is moved as is.
        if (evaluateProjectStandardsChecks) {
            targetArchiveTmp = runProjectStandards(archiveWithoutProjectStandardsTmp);
        } else {
            logger.info("Not computing Project Standards Check on bundle.");
            targetArchiveTmp = archiveWithoutProjectStandardsTmp;
        }

        FutureProgress.updateState(16.);

        boolean targetExistedBeforeMove = this.targetArchive.exists();
        try {
            FileUtils.moveFile(targetArchiveTmp, this.targetArchive);
        } catch (Exception e) { // clean up partial output before rethrowing
            // Removes the temp archive, and the target only if it did not exist before the move,
            // so no partial bundle remains after a failed move.
            DKUFileUtils.delete(targetArchiveTmp);
            if (!targetExistedBeforeMove) {
                DKUFileUtils.delete(this.targetArchive);
            }
            throw e;
        }

        // Reached only after the move succeeds; equals EXPORT_STEP_COUNT.
        FutureProgress.updateState(17.);
    }

    /**
     * Runs the checks on the project identified by projectKey, stores the report in a copy of the
     * temp archive, then saves it as the project's last report. The input temp file is deleted
     * whatever happens; on failure the copy is deleted too, so on return only the returned file
     * remains.
     */
    private @NonNull File runProjectStandards(File archiveWithoutProjectStandardsTmp) throws Exception {
        logger.infoV("Running project standards checks on project %s", projectKey);
        // For a target bundle.zip this is bundle.zip.with-report.tmp, beside the target.
        File targetArchiveTmp = new File(targetArchive.getParent(), targetArchive.getName() + ".with-report.tmp");
        try {
            ProjectStandardsService projectStandardsService = SpringUtils.getBean(ProjectStandardsService.class);
            FutureResponse<ProjectStandardsRunReport> finalResponse = projectStandardsService.runAndWait_NT(this.authCtx, this.projectKey, null);
            ProjectStandardsRunReport report = finalResponse.result;
            logger.traceV("Project standards run report: %s", JSON.prettyLog(report));
            addProjectStandardsReport(archiveWithoutProjectStandardsTmp, report, targetArchiveTmp);
            logger.debugV("Added project standards report to tmp archive at %s", targetArchiveTmp.getAbsolutePath());

            // Reached only after the report has been added to the archive copy; if that step
            // fails, no report is saved.
            projectStandardsService.saveLastReport(report);
            logger.debugV("Report from bundle has also been saved in project %s", report.projectKey);
        } catch (Exception e) {
            DKUFileUtils.delete(targetArchiveTmp);
            throw e;
        } finally {
            DKUFileUtils.delete(archiveWithoutProjectStandardsTmp);
        }
        return targetArchiveTmp;
    }

    /**
     * Copies every entry of the given archive into a new zip at tmpArchiveWithReport, under the
     * same size limit as the main export, and adds the report as
     * PROJECT_STANDARDS_REPORT_FILENAME. On failure only the output file is removed; the input
     * archive is left for the caller to delete.
     */
    public void addProjectStandardsReport(File archiveWithoutProjectStandardsTmp, ProjectStandardsRunReport report, @NonNull File tmpArchiveWithReport) throws Exception {
        long maxFileSizeMB = DKUApp.getParams().getLongParam("dku.exports.projectBundle.maxSizeMB", DEFAULT_EXPORT_MAX_SIZE_MB);

        try (ZipReadFS zipReadFS = new ZipReadFS(archiveWithoutProjectStandardsTmp);
                FileOutputStream targetArchiveOutputStream = new FileOutputStream(tmpArchiveWithReport);
                ExportToStream.MonitoredOutputStream monitoredStream = new ExportToStream.MonitoredOutputStream(targetArchiveOutputStream, maxFileSizeMB);
                ZipWriteFS zipWriteFS = new ZipWriteFS(monitoredStream)) {

            logger.info("Adding project standards run report to bundle archive...");
            FSUtils.newRecursiveCopy()
                .from(zipReadFS)
                .to(zipWriteFS)
                .run();
            zipWriteFS.writeObject(PROJECT_STANDARDS_REPORT_FILENAME, report);
        } catch (Exception e) {
            DKUFileUtils.delete(tmpArchiveWithReport);
            throwIfExportTooLarge(e);
            throw e;
        }
    }

    /**
     * Copies config/meanings from the data directory to meanings in the zip; when the source
     * directory is missing, an empty meanings directory is created instead, so the archive always
     * has that entry. Returns the size computed over the copied entry, or 0.
     */
    private long exportUserDefinedMeanings() throws IOException {
        RelFile src = new RelFile("config", "meanings");
        RelFile tgt = new RelFile("meanings");
        if (this.dataDirFS.isDirectory(src)) {
            this.zipDirectory(src, tgt);
            return FSUtils.calculateSize(targetZipFS, tgt);
        } else {
            targetZipFS.makeDirectory(tgt);
            return 0;
        }
    }

    private static final DKULogger logger = DKULogger.getLogger("dip.projects.export");
}
