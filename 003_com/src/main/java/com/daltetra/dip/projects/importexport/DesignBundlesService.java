/*
 * Manages project bundles on a design node: building them into zip archives under
 * prepared_bundles/<projectKey>/<bundleId>, listing and deleting them, and publishing them to a
 * Project Deployer. Exports run as background futures; each start method registers the running
 * export in the future history under a key built from project and bundle ID, and the export thread
 * removes that entry only after a successful export, so a remaining entry marks a bundle still
 * building, failed or aborted. Listing and the existence check merge the folders on disk with
 * those entries, and every access to the history is guarded by synchronizing on the service
 * instance. Publishing writes a publish-info.json next to the archive, which listing reads back.
 */
package com.daltetra.dip.projects.importexport;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.DKUApp;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.dao.GeneralSettingsDAO.DeployerRef;
import com.daltetra.dip.deployer.common.datamodel.actual.PublishedPackageInfo;
import com.daltetra.dip.deployer.projectdeployer.published.PublishedProjectsService;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.futures.FutureHistoryService;
import com.daltetra.dip.futures.FuturePayload;
import com.daltetra.dip.futures.FuturePayload.FuturePayloadTarget;
import com.daltetra.dip.futures.FutureProgress;
import com.daltetra.dip.futures.FutureProgress.AutocloseableFutureProgressState;
import com.daltetra.dip.futures.FutureProgressState.StateUnit;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.SimpleFutureThread;
import com.daltetra.dip.license.LicenseRestrictionException;
import com.daltetra.dip.nodeclients.ProjectDeployerClientProxyUser;
import com.daltetra.dip.projects.importexport.BundlePreparator.BundlePreparationResult;
import com.daltetra.dip.projects.importexport.CommonBundleUtils.BundleDetails;
import com.daltetra.dip.projects.importexport.CommonBundleUtils.BundleInfoList;
import com.daltetra.dip.projects.importexport.CommonBundleUtils.BundleState;
import com.daltetra.dip.projects.importexport.CommonBundleUtils.ExportedBundleSummary;
import com.daltetra.dip.projects.importexport.CommonBundleUtils.PublishedBundleState;
import com.daltetra.dip.projects.importexport.ProjectBundleExporter.BundleExportReport;
import com.daltetra.dip.projects.importexport.model.BundleExporterSettings;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.notifications.backend.ProjectBundleCreatedEvent;
import com.daltetra.dip.server.notifications.backend.TaggableObjectChangedEvent.ProjectEditSubtype;
import com.daltetra.dip.server.services.ITaggingService.TaggableType;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.PubSubService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.licensing.AbstractLicenseFeaturesStatusBuilder.LicenseFeaturesStatus;
import com.daltetra.dip.server.services.licensing.LicenseEnforcementService;
import com.daltetra.dip.transactions.git.jgit.ProjectsJGitService;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.JSON;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import static com.daltetra.dip.utils.JSON.jsonEquals;

/**
 * Spring service extending AbstractBundleService; it supplies the folder and archive locations the
 * base class works with and adds history cleanup to deleteBundle.
 */
@Service
public class DesignBundlesService extends AbstractBundleService {

	@Autowired
	private ProjectsService projectsService;

    @Autowired
    private TransactionService transactionService;

    @Autowired
    private FutureHistoryService futureHistoryService;

    /**
     * Used to gate bundle creation itself; the same license service type is injected again below
     * as licenseEnforcementService, which gates project standards checks.
     */
    @Autowired
    private LicenseEnforcementService licenseService;

    @Autowired
    private PubSubService pubSub;

    @Autowired
    private ProjectsJGitService projectsGitService;

    @Autowired
    private LicenseEnforcementService licenseEnforcementService;

    /**
     * A bundle ID counts as taken when its folder holds at least one file, or when a history entry
     * for it has neither a stored error nor an aborted response, meaning an export is still
     * running. An empty folder on its own does not count, matching deleteEmptyBundleFolder, which
     * the export paths call before creating the folder.
     */
    public boolean validBundleIdExists(String projectKey, String bundleId) {
        File bundleFolder = getBundleDirectory(projectKey, bundleId);
        if (bundleFolder.isDirectory() && bundleFolder.list().length > 0) return true;

        // check if future for valid (non-aborted, non-failed) bundle still exists
        synchronized (this) {
            // Walks all entries of the project and compares the bundleId stored in each entry's
            // context, so only the entry for this exact bundle can make the result true.
            for (FutureHistoryService.FutureHistoryItem fhi : futureHistoryService.getAllByPrefix(futureHistoryPrefix(projectKey))) {
                if (bundleId.equals(fhi.context.get("bundleId")) && fhi.storedError == null && !fhi.lastResponse.aborted) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Builds the list in two passes: finished archives on disk first, then history entries for
     * bundles that have no finished archive yet. A project without a prepared_bundles folder
     * yields an empty list, and its history is not consulted at all.
     */
    public BundleInfoList listAvailable(String projectKey) throws IOException {
        BundleInfoList ret = new BundleInfoList();

        // add prepared bundles
        File bundlesFolder = ApplicationConfigurator.getFile("prepared_bundles", projectKey);
        if (!bundlesFolder.isDirectory()) {
            return ret;
        }
        Set<String> bundleIds = new HashSet<>(); // keep track of current bundleID, so we don't have to look at futureHistory
        for (File candidate : bundlesFolder.listFiles()) {
            if (!candidate.isDirectory()) {
                continue;
            }
            // Only a folder holding an archive named after the project and the folder itself
            // counts as built; for project P and folder v1 the file must be dss-bundle-P-v1.zip,
            // otherwise the folder is skipped and may still show up from the history pass.
            File bundleFile = DKUFileUtils.getWithin(candidate, "dss-bundle-" + projectKey + "-" + candidate.getName() + ".zip");
            if (!bundleFile.isFile()) {
                continue;
            }

            ExportedBundleSummary eb = new ExportedBundleSummary();
            eb.state = BundleState.BUILT;
            // summarizeFromArchive fills in the bundle ID and export manifest, which
            // addPublishedBundleState and the bundleIds set rely on on the next lines.
            new CommonBundleUtils().summarizeFromArchive(bundleFile, eb);
            addPublishedBundleState(eb);
            ret.bundles.add(eb);
            bundleIds.add(eb.bundleId);
        }

        // add running and failed export
        synchronized (this) {
            for (FutureHistoryService.FutureHistoryItem fhi : futureHistoryService.getAllByPrefix(futureHistoryPrefix(projectKey))) {
                // Entries whose bundle already has a built archive are skipped, so a bundle never
                // appears twice; a stored error takes precedence over an aborted flag when
                // choosing the state.
                if (!bundleIds.contains(fhi.context.get("bundleId"))) {
                    ExportedBundleSummary ab = new ExportedBundleSummary();
                    ab.bundleId = fhi.context.get("bundleId");
                    ab.futureItem = fhi;
                    if (fhi.storedError != null) {
                        ab.state = BundleState.FAILED;
                    } else if (fhi.lastResponse.aborted) {
                        ab.state = BundleState.ABORTED;
                    } else {
                        ab.state = BundleState.BUILDING;
                    }
                    ret.bundles.add(ab);
                }
            }
        }

        return ret;
    }

    /**
     * Reads the details straight from the archive found by getBundleArchive, so the bundle must
     * already be built.
     */
    public BundleDetails getBundleDetails(String projectKey, String bundleId) throws Exception {
        File bundleFile = getBundleArchive(projectKey, bundleId);
        return CommonBundleUtils.getDetailsFromArchive(bundleFile);
    }

    @Override
    public File getBundleArchive(String projectKey, String bundleId) {
    	// The file name comes from getBundleTag, while the export paths write
    	// dss-bundle-<projectKey>-<bundleId>.zip; lookups here, in getBundleDetails and in
    	// publishBundle find the archive only when both names agree.
    	return DKUFileUtils.getWithin(getBundleDirectory(projectKey, bundleId), getBundleTag(projectKey, bundleId) + ".zip");
    }

    @Override
    public File getBundleDirectory(String projectKey, String bundleId) {
        // Folder prepared_bundles/<projectKey>/<bundleId>; listAvailable and deleteAllForProject
        // use its parent prepared_bundles/<projectKey>.
        return ApplicationConfigurator.getFile("prepared_bundles", projectKey, bundleId);
    }

    /**
     * Returns the BundleExporterSettings of project projectKey
     */
    public BundleExporterSettings getBundleExporterSettings(String projectKey) throws IOException {
        SerializedProject sp = projectsService.getMandatory(projectKey);
        // The default settings returned when none are stored are not saved back to the project.
        if (sp.bundleExporterSettings == null) {
            return new BundleExporterSettings();
        }
        return sp.bundleExporterSettings;
    }

    /**
     * Saves settings in project projectKey
     * @param projectKey the project for which the BundleExporterSettings must be saved
     * @param settings the BundleExportSettings to save
     * @throws Exception
     */
    public void saveBundleExporterSettings(String projectKey, BundleExporterSettings settings) throws Exception {
        SerializedProject sp = projectsService.getMandatory(projectKey);
        // Replaces the stored settings as a whole and saves them as a local-settings-only project
        // edit.
        sp.bundleExporterSettings = settings;
        projectsService.save(sp, ProjectEditSubtype.LOCAL_SETTINGS_ONLY);
    }

    /**
     * Prepares a bundle for projectKey
     */
    public BundlePreparationResult prepareBundle_NT(String projectKey) throws Exception {
        // Runs the preparation on the calling thread; startPrepareBundle_NT wraps this same call
        // in a future.
        BundlePreparator preparator = new BundlePreparator(projectKey);
        return preparator.run();
    }

    /**
     * Preparation futures are not registered in the future history, so they never appear in
     * listAvailable or block a bundle ID.
     */
    public FutureResponse<BundlePreparationResult> startPrepareBundle_NT(AuthCtx user, String projectKey) throws Exception {
        PreparationFutureThread pft = new PreparationFutureThread(user, projectKey);
        return futureService.runFuture(pft, 1000, new TypeToken<FutureResponse<BundlePreparationResult>>(){});
    }

    /**
     * Targets the project's "bundles" part with the "prepare" action; the export payloads below
     * use the same target part with a different action.
     */
    public static FuturePayload buildPrepareFuturePayload(String projectKey) {
        FuturePayload fp = new FuturePayload();
        fp.action = "prepare";
        fp.targets.add(new FuturePayloadTarget(projectKey, TaggableType.PROJECT.name()).withPart("bundles"));
        fp.displayName = "Prepare bundle export of " + projectKey;
        return fp;
    }

    /**
     * Inner, non-static class so compute can call prepareBundle_NT on the enclosing service.
     */
    private class PreparationFutureThread extends SimpleFutureThread<BundlePreparationResult> {
        private String projectKey;
        private final FuturePayload futurePayload;

        public PreparationFutureThread(AuthCtx owner, String projectKey) {
            super(owner);
            this.projectKey = projectKey;
            futurePayload = buildPrepareFuturePayload(projectKey);
        }

        @Override
        public FuturePayload getPayload() {
            return futurePayload;
        }

        @Override
        public BundlePreparationResult compute() throws Exception {
            return prepareBundle_NT(projectKey);
        }
    }

    /**
     * Exports a bundle of project projectKey
     * @param projectKey project key
     * @param bundleId bundle ID
     * @throws Exception
     */
    private void exportBundle_NT(String projectKey, String bundleId, String designNodeInstallId, String designNodeId, String designNodeUrl,
                ExportedProject.ExportUserInfo userInfo, boolean evaluateProjectStandardsChecks, AuthCtx user) throws Exception {
        SerializedProject sp;
        // The project is read inside a read transaction that closes before the long export, which
        // then works from this in-memory copy.
        try (Transaction t = transactionService.beginRead()) {
            sp = projectsService.getMandatory(projectKey);
        }
        // The license is checked before the folder is created, so a refused export leaves nothing
        // on disk.
        LicenseFeaturesStatus features = licenseService.getFeaturesStatus();
        if (!features.bundlesAllowed) {
            throw new LicenseRestrictionException("Bundles are not enabled in your license");
        }
        // Missing exporter settings are defaulted in memory only; nothing is saved to the project
        // here.
        if (sp.bundleExporterSettings == null) {
            sp.bundleExporterSettings = new BundleExporterSettings();
        }

        // Removing an empty folder first lets an ID be reused after an aborted attempt left one
        // behind; a folder that still holds files makes the next check throw instead.
        deleteEmptyBundleFolder(projectKey, bundleId);

        File bundleFolder = getBundleDirectory(projectKey, bundleId);
        if (bundleFolder.isDirectory()) {
            throw ErrorContext.iaef("Bundle %s already exists for project %s", bundleId, projectKey);
        }
        DKUFileUtils.mkdirs(bundleFolder);

        // A check the license does not allow is switched off with a warning rather than failing
        // the whole export.
        if (evaluateProjectStandardsChecks && !licenseEnforcementService.getFeaturesStatus().projectStandardsAllowed) {
            evaluateProjectStandardsChecks = false;
            logger.warn("Project standards check requested, but this feature is not permitted by your current license. Disabling functionality.");
        }

        // Same archive name that listAvailable looks for, so the finished bundle is picked up as
        // BUILT.
        File targetArchive =  DKUFileUtils.getWithin(bundleFolder, "dss-bundle-" + projectKey + "-" + bundleId + ".zip");
        // The direct path passes no changelog (null), whereas exportBundleWithPreparation_NT
        // passes the one from the preparation result.
        ProjectBundleExporter bundleExporter = new ProjectBundleExporter(user, sp.bundleExporterSettings, null, userInfo, projectKey, bundleId, designNodeInstallId, designNodeId, designNodeUrl, targetArchive, evaluateProjectStandardsChecks);

        bundleExporter.export();
        logger.info("done");

        // Tag the project Git repository
        String tag = getTimestampedBundleTag(projectKey, bundleId, bundleExporter.getExportedOn());
        String message = "Created Bundle for project " + projectKey + ": " + bundleId;
        projectsGitService.addProjectTag_NT(user, projectKey, tag, message, null);
        pubSub.publish(new ProjectBundleCreatedEvent(projectKey, bundleId));
    }

    public FutureResponse<BundleExportReport> startExportBundle_NT(
            String projectKey,
            String bundleId,
            String designNodeInstallId,
            String designNodeId,
            String designNodeUrl,
            ExportedProject.ExportUserInfo userInfo,
            boolean evaluateProjectStandardsChecks,
            AuthCtx user) throws Exception {
        // Restricts the ID to letters, digits, underscore and hyphen because it becomes a folder
        // name, part of the archive name and part of the history key; "v1_2-rc" passes, while
        // "v1.2" or "../x" is rejected before any work starts.
        if (!bundleId.matches("^[a-zA-Z0-9_-]+$")) {
            throw ErrorContext.iaef("Bundle ID is invalid: %s", bundleId);
        }
        DirectExportFutureThread pft = new DirectExportFutureThread(user, projectKey, bundleId, designNodeInstallId,
            designNodeId, designNodeUrl, userInfo, evaluateProjectStandardsChecks);
        final FutureResponse<BundleExportReport> futureResponse;
        // The check for a running export and the registration of the new one happen under the same
        // monitor, so two concurrent requests for the same bundle cannot both pass; a finished
        // entry, such as a failed or aborted one, does not block a restart.
        synchronized (this) {
            FutureHistoryService.FutureHistoryItem historyItem = futureHistoryService.getExactMatchOrNull(futureHistoryKey(projectKey, bundleId));
            if (historyItem != null && !historyItem.finished()) {
                throw ErrorContext.iaef("Bundling project %s with id %s has already been started", projectKey, bundleId);
            }
            futureResponse = futureService.runFuture(pft, 0, new TypeToken<FutureResponse<BundleExportReport>>(){});
            // The entry is registered only when a job ID came back; its bundleId context value is
            // what listAvailable, validBundleIdExists and the other history scans compare.
            if (futureResponse.jobId != null) {
                futureHistoryService.register(futureHistoryKey(projectKey, bundleId), futureResponse, "bundleId", bundleId);
            }
        }
        return futureResponse;
    }

    /**
     * The "direct" extra tells direct exports (true) apart from exports that follow a preparation
     * step (false).
     */
    private static FuturePayload buildExportFuturePayload(String projectKey, String bundleId, boolean direct) {
        FuturePayload fp = new FuturePayload();
        fp.action = "export_bundle";
        fp.targets.add(new FuturePayloadTarget(projectKey, bundleId, TaggableType.PROJECT.name(), null).withPart("bundles"));
        fp.withExtra("direct", direct);
        fp.displayName = "Export bundle " + projectKey + "/" + bundleId;
        return fp;
    }

    /**
     * Future that runs exportBundle_NT under the requesting user; all export inputs are captured
     * at construction time.
     */
    public class DirectExportFutureThread extends SimpleFutureThread<BundleExportReport> {
        private String projectKey;
        private String bundleId;
        private String designNodeInstallId;
        private String designNodeId;
        private String designNodeUrl;
        private final FuturePayload futurePayload;

        private final ExportedProject.ExportUserInfo userInfo;
        private final boolean evaluateProjectStandardsChecks;

        DirectExportFutureThread(AuthCtx user, String projectKey, String bundleId,
                String designNodeInstallId, String designNodeId, String designNodeUrl,
                ExportedProject.ExportUserInfo userInfo, boolean evaluateProjectStandardsChecks) {
            super(user);
            this.projectKey = projectKey;
            this.bundleId = bundleId;
            this.designNodeInstallId = designNodeInstallId;
            this.designNodeId = designNodeId;
            this.designNodeUrl = designNodeUrl;
            futurePayload = buildExportFuturePayload(projectKey, bundleId, true);
            this.userInfo = userInfo;
            this.evaluateProjectStandardsChecks = evaluateProjectStandardsChecks;
        }

        @Override
        public FuturePayload getPayload() {
            return futurePayload;
        }

        @Override
        public BundleExportReport compute() throws Exception {
            // The progress state is popped when the block closes, whether or not the export
            // succeeds.
            try (AutocloseableFutureProgressState f = FutureProgress.pushAutoCloseableState("Building bundle", 17d, StateUnit.NONE)) {
                exportBundle_NT(projectKey, bundleId, designNodeInstallId, designNodeId, designNodeUrl, userInfo,
                        evaluateProjectStandardsChecks, owner);
                // The history entry is removed only on success, so a failed export keeps its
                // entry, where listAvailable can show it and deleteFailedBundle can remove it.
                futureHistoryService.removeExactMatch(futureHistoryKey(projectKey, bundleId));
            }
            // The report returned is freshly constructed and carries no data from this export.
            return new ProjectBundleExporter.BundleExportReport();
        }
    }

    private void exportBundleWithPreparation_NT(String projectKey, String bundleId, String designNodeInstallId,
            String designNodeId, String designNodeUrl, BundlePreparationResult result, boolean evaluateProjectStandardsChecks, AuthCtx user) throws Exception {
        // The preparation result must carry exporter settings; they are written to the project
        // below.
        Validate.notNull(result.exporterSettings);

        // The license is checked before the project's settings are touched, so a refused export
        // changes nothing.
        LicenseFeaturesStatus features = licenseService.getFeaturesStatus();
        if (!features.bundlesAllowed) {
            throw new LicenseRestrictionException("Bundles are not enabled in your license");
        }

        SerializedProject sp;
        // The settings from the preparation are saved as the user, and committed only when the
        // project has none or they differ by JSON comparison; when nothing changed, the
        // transaction closes without a commit.
        try(RWTransaction rwt = transactionService.beginWriteAsLoggedInUser(user)) {
            sp = projectsService.getMandatory(projectKey);
            if (sp.bundleExporterSettings == null || !jsonEquals(sp.bundleExporterSettings, result.exporterSettings)) {
                sp.bundleExporterSettings = result.exporterSettings;
                projectsService.save(sp, ProjectEditSubtype.LOCAL_SETTINGS_ONLY);
                rwt.commit("Updated bundle exporter settings");
            }
        }

        deleteEmptyBundleFolder(projectKey, bundleId);

        File bundleFolder = getBundleDirectory(projectKey, bundleId);
        if (bundleFolder.isDirectory()) {
            throw ErrorContext.iaef("Bundle %s already exists for project %s", bundleId, projectKey);
        }
        DKUFileUtils.mkdirs(bundleFolder);

        if (evaluateProjectStandardsChecks && !licenseEnforcementService.getFeaturesStatus().projectStandardsAllowed) {
            evaluateProjectStandardsChecks = false;
            logger.warn("Project standards check requested, but this feature is not permitted by your current license. Disabling functionality.");
        }

        File targetArchive =  DKUFileUtils.getWithin(bundleFolder, "dss-bundle-" + projectKey + "-" + bundleId + ".zip");
        // sp.bundleExporterSettings now holds the preparation's settings; the changelog and user
        // info also come from the preparation result.
        ProjectBundleExporter bundleExporter = new ProjectBundleExporter(user, sp.bundleExporterSettings, result.changelog, result.exportUserInfo, projectKey, bundleId, designNodeInstallId, designNodeId, designNodeUrl, targetArchive, evaluateProjectStandardsChecks);
        bundleExporter.export();

        logger.info("done");

        // Tag the project Git repository
        String tag = getTimestampedBundleTag(projectKey, bundleId, bundleExporter.getExportedOn());
        String message = "Created Bundle for project " + projectKey + ": " + bundleId;
        projectsGitService.addProjectTag_NT(user, projectKey, tag, message, null);
        pubSub.publish(new ProjectBundleCreatedEvent(projectKey, bundleId));
    }

    public FutureResponse<BundleExportReport> startExportBundleWithPreparation_NT(
            String projectKey,
            String bundleId,
            String designNodeInstallId,
            String designNodeId,
            String designNodeUrl,
            BundlePreparationResult result,
            boolean evaluateProjectStandardsChecks,
            AuthCtx user) throws Exception {
        // Same ID rule as startExportBundle_NT, since this ID also names the folder, archive and
        // history key.
        if (!bundleId.matches("^[a-zA-Z0-9_-]+$")) {
            throw ErrorContext.iaef("Bundle ID is invalid: %s", bundleId);
        }
        BundleExportFutureThread pft = new BundleExportFutureThread(user, projectKey, bundleId, designNodeInstallId, designNodeId, designNodeUrl, result, evaluateProjectStandardsChecks);
        final FutureResponse<BundleExportReport> futureResponse;
        // Same guarded check-then-start as startExportBundle_NT, sharing the same history key, so
        // a direct export and a prepared export of the same bundle block each other.
        synchronized (this) {
            FutureHistoryService.FutureHistoryItem historyItem = futureHistoryService.getExactMatchOrNull(futureHistoryKey(projectKey, bundleId));
            if (historyItem != null && !historyItem.finished()) {
                throw ErrorContext.iaef("Bundling of project %s with id %s has already been started", projectKey, bundleId);
            }
            futureResponse = futureService.runFuture(pft, 0, new TypeToken<FutureResponse<BundleExportReport>>(){});
            if (futureResponse.jobId != null) {
                futureHistoryService.register(futureHistoryKey(projectKey, bundleId), futureResponse, "bundleId", bundleId);
            }
        }
        return futureResponse;
    }

    /**
     * Future that runs exportBundleWithPreparation_NT, using the preparation result supplied when
     * it was created.
     */
    public class BundleExportFutureThread extends SimpleFutureThread<BundleExportReport> {
        private String projectKey;
        private String bundleId;
        private String designNodeInstallId;
        private String designNodeId;
        private String designNodeUrl;
        private BundlePreparationResult preparationResult;
        private boolean evaluateProjectStandardsChecks;
        private final FuturePayload futurePayload;

        BundleExportFutureThread(AuthCtx user, String projectKey, String bundleId, String designNodeInstallId,
                String designNodeId, String designNodeUrl, BundlePreparationResult preparationResult, boolean evaluateProjectStandardsChecks) {
            super(user);
            this.projectKey = projectKey;
            this.bundleId = bundleId;
            this.designNodeInstallId = designNodeInstallId;
            this.designNodeId = designNodeId;
            this.designNodeUrl = designNodeUrl;
            this.preparationResult = preparationResult;
            this.evaluateProjectStandardsChecks = evaluateProjectStandardsChecks;
            futurePayload = buildExportFuturePayload(projectKey, bundleId, false);
        }

        @Override
        public FuturePayload getPayload() {
            return futurePayload;
        }

        @Override
        public BundleExportReport compute() throws Exception {
            try (AutocloseableFutureProgressState f = FutureProgress.pushAutoCloseableState("Building bundle", 17d, StateUnit.NONE)) {
                exportBundleWithPreparation_NT(projectKey, bundleId, designNodeInstallId, designNodeId, designNodeUrl, preparationResult, evaluateProjectStandardsChecks, owner);
                // As in the direct thread, the history entry is cleared only after a successful
                // export.
                futureHistoryService.removeExactMatch(futureHistoryKey(projectKey, bundleId));
            }
            return new ProjectBundleExporter.BundleExportReport();
        }
    }

    /**
     * Removes every history entry of the project, including those of running exports, and then the
     * whole prepared_bundles folder of the project.
     */
    public void deleteAllForProject(String projectKey) throws IOException {
        synchronized (this) {
            futureHistoryService.removeWithPrefix(futureHistoryPrefix(projectKey));
        }
        File folder = ApplicationConfigurator.getFile("prepared_bundles", projectKey);
        if (folder.isDirectory()) {
        	DKUFileUtils.forceDelete(folder);
        }
	}

    public void deleteFailedBundle(String projectKey, String bundleId) throws Exception {
        synchronized (this) {
            FutureHistoryService.FutureHistoryItem fhi = futureHistoryService.getExactMatchOrNull(futureHistoryKey(projectKey, bundleId));
            // Only failed or aborted entries are removed; a running export's entry, or a missing
            // one, is left untouched.
            if (fhi != null && (fhi.storedError != null || fhi.lastResponse.aborted)) {
                futureHistoryService.removeExactMatch(futureHistoryKey(projectKey, bundleId));
            }
        }
        // The folder goes only if it is empty, so a failed bundle that left partial files keeps
        // its folder, and the ID stays blocked for new exports.
        deleteEmptyBundleFolder(projectKey, bundleId);
    }

    public void deleteEmptyBundleFolder(String projectKey, String bundleId) throws IOException {
        File bundleDirectory = getBundleDirectory(projectKey, bundleId);
        // A missing folder or one with any file inside is left alone.
        if (bundleDirectory.isDirectory() && bundleDirectory.list().length == 0) {
            DKUFileUtils.forceDelete(bundleDirectory);
            logger.infoV("Delete aborted bundle %s folder in project %s", bundleId, projectKey);
        }
    }

    @Override
    public void deleteBundle(String projectKey, String bundleId) throws Exception {
        // The base class removes the bundle first; the history entry is then dropped whatever its
        // state.
        super.deleteBundle(projectKey, bundleId);
        synchronized (this) {
            futureHistoryService.removeExactMatch(futureHistoryKey(projectKey, bundleId));
        }
    }

    ///////////////////////////////
    // PUBLISHED BUNDLE STUFF

    private File getPublishInfoFile(String projectKey, String bundleId) {
        // publish-info.json lives inside the bundle folder, next to the archive.
        return DKUApp.getFile(getBundleDirectory(projectKey, bundleId), "publish-info.json");
    }

    private void addPublishedBundleState(ExportedBundleSummary ret) throws IOException {
        // The folder is located through the manifest's original project key rather than a key
        // passed in; if the file is absent, publishedBundleState stays unset.
        File publishInfoFile = getPublishInfoFile(ret.exportManifest.originalProjectKey, ret.bundleId);
        if (publishInfoFile.exists()) {
            ret.publishedBundleState = JSON.parseFile(publishInfoFile, PublishedBundleState.class);
        }
    }

    /**
     * Overwrites any earlier state for the bundle: the publication time comes from the deployer's
     * answer, the publisher from the auth context, and the folder is chosen by the design project
     * key.
     */
    public PublishedBundleState writePublishedBundleState(PublishedPackageInfo publishedPackageInfo, String designProjectKey, String publishedProjectKey, String bundleId, AuthCtx authCtx) throws IOException {
        PublishedBundleState pbs = new PublishedBundleState();
        pbs.publishedOn = publishedPackageInfo.publishedOn;
        pbs.publishedBy = authCtx.getIdentifier();
        pbs.publishedProjectKey = publishedProjectKey;
        JSON.prettyToFile(pbs, getPublishInfoFile(designProjectKey, bundleId));
        return pbs;
    }

    public PublishedBundleState publishBundle(String designProjectKey, @Nullable String publishedProjectKey, String bundleId, AuthCtx authCtx) throws IOException, UnauthorizedException {
        GeneralSettingsDAO.GeneralSettings gs = ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN();
        // Deployer client settings are checked before any work; publishing then goes in-process or
        // over the network depending on the configured mode.
        gs.deployerClientSettings.check();

        // A null or blank target key falls back to the design key; publishing bundle v1 of project
        // P with key "  " targets project P on the deployer.
        publishedProjectKey = StringUtils.isNotBlank(publishedProjectKey) ? publishedProjectKey : designProjectKey;
        logger.infoV("Publishing bundle %s to project %s on Project Deployer (Design node project %s)", bundleId, publishedProjectKey, designProjectKey);

        File bundleArchive = getBundleArchive(designProjectKey, bundleId);
        final PublishedPackageInfo packageInfo;

        DeployerRef ref = gs.deployerClientSettings.getRef();
        switch (ref.mode) {
            case DISABLED:
                throw ErrorContext.iae("Project Deployer support is disabled");
            case LOCAL:
                // In LOCAL mode the archive is streamed to the in-process published projects
                // service, and the stream is closed once that call returns.
                try (InputStream is = new FileInputStream(bundleArchive)) {
                    packageInfo = SpringUtils.getBean(PublishedProjectsService.class).publishBundleFromStream_NT_Check(authCtx, publishedProjectKey, is);
                }
                break;
            case REMOTE:
                // In REMOTE mode the archive is uploaded through a client bound to the caller's
                // auth context, which is closed after the upload.
                try (ProjectDeployerClientProxyUser client = new ProjectDeployerClientProxyUser(ref, authCtx)) {
                    packageInfo = client.publishBundle(publishedProjectKey, bundleArchive);
                }
                break;
            default:
                throw ErrorContext.iaef("Invalid mode for Project Deployer: %s", ref.mode);
        }
        // The publish state is written only after the deployer accepted the bundle; any failure
        // above leaves the previous publish-info.json untouched.
        return writePublishedBundleState(packageInfo, designProjectKey, publishedProjectKey, bundleId, authCtx);
    }

    // END PUBLISH BUNDLE STUFF
    ///////////////////////////////

    private static String futureHistoryPrefix(String projectKey) {
        // Shared start of every history key of one project; validBundleIdExists, listAvailable and
        // deleteAllForProject select a project's entries with it.
        return "dku.bundles.export." + projectKey + ".";
    }

    /**
     * The key is the prefix, which ends with ".", plus the bundle ID; project "P" with bundle
     * "v1" gives "dku.bundles.export.P.v1".
     */
    private static String futureHistoryKey(String projectKey, String bundleId) {
        return "dku.bundles.export." + projectKey + "." + bundleId;
    }

    /**
     * Static logger shared by all methods and inner threads of this service.
     */
    private static DKULogger logger = DKULogger.getLogger("dku.projects.import");
}
