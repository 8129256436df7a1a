/*
 * Base class for services that keep project bundles as zip archives; subclasses decide where each
 * bundle's directory lives. Activation extracts the archive once into an "extracted" folder beside
 * it, reuses that folder on later calls, and runs BundleActivator; when the project already has an
 * active bundle, the chosen alive policy marks the instance or the project not alive around the
 * run, after an optional delay. Asynchronous activation wraps the same method in
 * BundleActivationFutureThread, which is submitted to FutureService. Deletion removes the bundle's
 * git tag, preferring the timestamped variant built from the export manifest's date, and then
 * deletes the directory.
 */
package com.daltetra.dip.projects.importexport;

import com.daltetra.dip.export.ZipUnzipDir;
import com.daltetra.dip.futures.FuturePayload;
import com.daltetra.dip.futures.FutureProgress;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.futures.FutureThread;
import com.daltetra.dip.projects.importexport.model.BundleActivationTestResult;
import com.daltetra.dip.reports.IReflectedEventsService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.notifications.backend.ProjectBundleActivationFinishedEvent;
import com.daltetra.dip.server.notifications.backend.ReflectedEventEvent;
import com.daltetra.dip.server.services.AliveService;
import com.daltetra.dip.server.services.PubSubService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.git.jgit.GitLocalCommands;
import com.daltetra.dip.transactions.git.jgit.JGitManager;
import com.daltetra.dip.utils.DKUDateUtils;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.SmartLogTail;
import com.daltetra.dip.utils.ZipUtils;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

public abstract class AbstractBundleService {

    private static final Object DELETE_BUNDLE = new Object();
    
    @Autowired protected FutureService futureService;
    @Autowired private TransactionService transactionService;
    @Autowired private PubSubService pubSub;

    public static class BundlePreloadOptions {
        /**
         * Run async (ie on a new thread)
         */
        public boolean async;
    }

    public static class BundleActivationOptions {

        /**
         * Package-private with no default, so it stays null unless code in this package assigns
         * it.
         */
        Map<String, Boolean> meaningsToImport;
        public Map<String, Boolean> scenariosActiveOnActivation = new HashMap<>();
        public String setRunAsUser;
        /**
         * Run async (ie on a new thread)
         */
        public boolean async;

        /**
         * NONE leaves the alive state untouched during a deployment update.
         */
        public AlivePolicyOnUpdate alivePolicyOnUpdate = AlivePolicyOnUpdate.NONE;

        /**
         * Null skips the wait; zero or negative values are only logged and activation proceeds at
         * once.
         */
        public Integer updateDelaySec;

        public boolean restartWebApps;

        public AuthorizedObjectsHandling authorizedObjectsHandling = AuthorizedObjectsHandling.USE_FROM_BUNDLE;
    }

    public enum AlivePolicyOnUpdate {
        NONE,
        PROJECT,
        INSTANCE
    }

    public enum AuthorizedObjectsHandling {
        USE_FROM_BUNDLE,
        KEEP_EXISTING,
        MERGE
    }
    
    public BundleActivationTestResult checkBundleActivation(AuthCtx user, String projectKey, String bundleId, boolean forDesignRevert) throws Exception {
        File bundleArchive = getBundleArchive(projectKey, bundleId);
        // The extracted folder is created only when absent; an existing folder is reused as is,
        // without extracting the archive again.
        File unzippedBundlePath = new File(bundleArchive.getParentFile().getPath(), "extracted");
        if(!unzippedBundlePath.isDirectory()) {
            DKUFileUtils.mkdirs(unzippedBundlePath);
            ZipUnzipDir.extractFolder(bundleArchive, unzippedBundlePath, false);
        }
        // The check always uses default activation options, whatever options a later activation
        // passes.
        BundleActivator activator = new BundleActivator(user, bundleArchive, unzippedBundlePath, projectKey, new BundleActivationOptions());
        return activator.checkActivable(forDesignRevert);
    }
    
    public BundleActivator.BundleActivationReport activateBundle_NT(AuthCtx user, String projectKey, File bundleArchive, BundleActivationOptions options, DKUtils.SmartLogTailBuilder logTail) throws Exception {
        AliveService aliveService = SpringUtils.getBean(AliveService.class);
        File unzippedBundlePath = new File(bundleArchive.getParentFile().getPath(), "extracted");
        
        if(!unzippedBundlePath.isDirectory()) {
            DKUFileUtils.mkdirs(unzippedBundlePath);
            ZipUnzipDir.extractFolder(bundleArchive, unzippedBundlePath, false);
        }

        BundleActivator activator = new BundleActivator(user, bundleArchive, unzippedBundlePath, projectKey, options);

        // Evaluated before the run, so it reflects whether an older bundle was active; it controls
        // both the alive policy and the delay.
        boolean isDeploymentUpdate = CommonBundleUtils.hasActiveBundle(projectKey);
        BundleActivator.BundleActivationReport report;
        try {
            if (isDeploymentUpdate) { // This is a deployment update, i.e. the bundle is replacing an active bundle
                switch (options.alivePolicyOnUpdate) {
                    case INSTANCE:
                        aliveService.setNotAlive();
                        break;
                    case PROJECT:
                        aliveService.setProjectNotAlive(projectKey);
                        break;
                    case NONE:
                        break;
                }
                if (options.updateDelaySec != null) {
                    if (options.updateDelaySec > 0) {
                        logger.infoV("Waiting an update delay of %s seconds...", options.updateDelaySec);
                        logTail.appendLine(String.format("Waiting an update delay of %s seconds...", options.updateDelaySec));
                        // Example: updateDelaySec 30 sleeps 30000 ms; the long literal keeps the
                        // multiplication from overflowing int for large delays.
                        Thread.sleep(1000L * options.updateDelaySec);
                    } else {
                        logger.info("The update delay is <= 0 second: will proceed directly to the bundle activation");
                    }
                }
            }

            report = activator.run();
        } finally {
            if (isDeploymentUpdate) { // This is a deployment update, i.e. the bundle is replacing an active bundle
                switch (options.alivePolicyOnUpdate) {
                    case INSTANCE:
                        aliveService.setAlive();
                        break;
                    case PROJECT:
                        aliveService.setProjectAlive(projectKey);
                        break;
                    case NONE:
                        break;
                }
            }
        }

        // Reached only on success, since any exception from the run has already propagated after
        // the finally block.
        logTail.appendLine("Bundle activation succeeded");

        // TODO : move to finally
        if(report.neededAMigration) {
            logger.warn("Bundle needed a migration, removing the extracted folder: " + unzippedBundlePath);
            // Deleting the folder makes the next activation or check extract the archive afresh
            // instead of reusing migrated content.
            DKUFileUtils.deleteDirectory(unzippedBundlePath);
        }

        final IReflectedEventsService.ReflectedEvent evt = new IReflectedEventsService.ReflectedEvent("bundle-activate");
        // Both events are published only after a successful activation.
        pubSub.publish(new ReflectedEventEvent(evt));

        ProjectBundleActivationFinishedEvent finishedEvt = new ProjectBundleActivationFinishedEvent(projectKey);
        pubSub.publish(finishedEvt);

        return report;
    }

    public FutureResponse<BundleActivator.BundleActivationReport> startActivateBundle_NT(AuthCtx user, String projectKey, String bundleId) throws Exception {
        // Uses default options: synchronous flag off, alive policy NONE, no delay, and authorized
        // objects taken from the bundle.
        return startActivateBundle_NT(user, projectKey, bundleId, new BundleActivationOptions());
    }

    public FutureResponse<BundleActivator.BundleActivationReport> startActivateBundle_NT(AuthCtx user, String projectKey, String bundleId, BundleActivationOptions importOptions) throws Exception {
        // The archive path is resolved now, on the caller's thread; the user must be a DSSAuthCtx
        // or the cast throws before anything is submitted.
        BundleActivationFutureThread baft = new BundleActivationFutureThread((DSSAuthCtx) user, projectKey, getBundleArchive(projectKey, bundleId), importOptions);
        return futureService.runFuture(baft, 0L, new TypeToken<FutureResponse<BundleActivator.BundleActivationReport>>() {
        });
    }

    /**
     * Example: project "P" and bundle name "v1" give the display name "Activate bundle P/v1", with
     * one BUNDLE target.
     */
    public static FuturePayload buildFuturePayload(String projectKey, String bundleName) {
        FuturePayload fp = new FuturePayload();
        fp.action = "activate";
        fp.targets.add(new FuturePayload.FuturePayloadTarget(projectKey, bundleName, bundleName, "BUNDLE"));
        fp.displayName = "Activate bundle " + projectKey + "/" + bundleName;
        return fp;
    }

    /**
     * Inner class, so execute calls the enclosing service's activateBundle_NT and its subclass's
     * bundle layout.
     */
    public class BundleActivationFutureThread extends FutureThread<BundleActivator.BundleActivationReport> {

        private String projectKey;
        private File bundleArchive;
        private BundleActivationOptions activationOptions;

        /**
         * Stays null until execute completes, and also if activation throws.
         */
        private BundleActivator.BundleActivationReport result;

        private final FuturePayload futurePayload;
        private final DKUtils.SmartLogTailBuilder logTailBuilder = new DKUtils.SmartLogTailBuilder();

        public BundleActivationFutureThread(DSSAuthCtx user, String projectKey, File bundleArchive, BundleActivationOptions activationOptions) {
            super(user);
            this.projectKey = projectKey;
            this.bundleArchive = bundleArchive;
            this.activationOptions = activationOptions;
            // The payload uses the archive file name, e.g. "dss-bundle-P-v1.zip", not the bundle
            // id.
            this.futurePayload = AbstractBundleService.buildFuturePayload(projectKey, bundleArchive.getName());
        }

        @Override
        public FuturePayload getPayload() {
            return futurePayload;
        }
        
        @Override
        public double getDangerosity() {
            return 0d;
        }

        @Override
        public BundleActivator.BundleActivationReport getResult() {
            return result;
        }

        @Override
        public SmartLogTail getLog() {
            return logTailBuilder.get();
        }

        public void execute() throws Exception {
            // Pushes a progress state for the duration of the activation; it is closed when the
            // block exits, whether or not activation throws.
            try(FutureProgress.AutocloseableFutureProgressState f = FutureProgress.pushAutoCloseableState("Activating bundle")) {
                result = activateBundle_NT(owner, projectKey, bundleArchive, activationOptions, logTailBuilder);
            }
        }

    }

    public void deleteBundle(String projectKey, String bundleId) throws Exception {
        File bundleDirectory = getBundleDirectory(projectKey, bundleId);

        // Fails before touching git when the bundle directory does not exist.
        if (!bundleDirectory.isDirectory()) {
            throw ErrorContext.iaef("Can't find bundle %s in project %s", bundleId, projectKey);
        }

        JGitManager gitManager = (JGitManager) transactionService.getGitManager();
        GitLocalCommands gitLocalCommands = new GitLocalCommands(gitManager.getSubGit(projectKey).git);
        try {
            String tagToDelete = getBundleTag(projectKey, bundleId);
            // Prefers the timestamped tag when it exists in the repository; otherwise the plain
            // tag is removed.
            String timestampedTag = resolveTimestampedBundleTag(projectKey, bundleId);
            if (timestampedTag != null && gitLocalCommands.tagExists(timestampedTag)) {
                tagToDelete = timestampedTag;
            }
            gitLocalCommands.removeTag(tagToDelete); // Remove associated Git Tag
        } catch (Exception e) {
            // Tag removal errors, including a failing manifest read, are logged and the directory
            // is still deleted.
            logger.warnV(e, "An error occurred while deleting the bundle tag for bundle %s in project %s, continuing with bundle directory deletion", bundleId, projectKey);
        }

        DKUFileUtils.forceDelete(bundleDirectory);
    }
    
    public abstract File getBundleDirectory(String projectKey, String bundleId);

    public File getBundleArchive(String projectKey, String bundleId) {
        // Example: project "P", bundle "v1" gives "dss-bundle-P-v1.zip" inside the bundle
        // directory, resolved through DKUFileUtils.getWithin.
        return DKUFileUtils.getWithin(getBundleDirectory(projectKey, bundleId), new String[]{getBundleTag(projectKey, bundleId) + ".zip"});
    }

    public String getBundleTag(String projectKey, String bundleId) {
        // Example: project "P", bundle "v1" gives "dss-bundle-P-v1".
        return "dss-bundle-" + projectKey + "-" + bundleId;
    }

    protected String getTimestampedBundleTag(String projectKey, String bundleId, String exportedOn) {
        // A blank export date cannot produce a timestamped tag, so it is rejected instead of
        // yielding the plain tag plus "-".
        if (StringUtils.isBlank(exportedOn)) {
            throw new IllegalArgumentException("Missing exportedOn for bundle tag generation");
        }
        // The plain tag, a hyphen, then the export date rewritten by DKUDateUtils into its
        // file-friendly local form.
        return getBundleTag(projectKey, bundleId) + "-" + DKUDateUtils.isoLocalToFileFriendlyLocal(exportedOn);
    }

    protected String resolveTimestampedBundleTag(String projectKey, String bundleId) throws Exception {
        File bundleArchive = getBundleArchive(projectKey, bundleId);
        // Returns null when the archive is missing or the manifest lacks an export date, so
        // deleteBundle falls back to the plain tag.
        if (!bundleArchive.isFile()) {
            return null;
        }

        ExportedProject exportManifest = ZipUtils.readFileContentJSON(bundleArchive, "export-manifest.json", ExportedProject.class);
        if (exportManifest == null || exportManifest.exportUserInfo == null || StringUtils.isBlank(exportManifest.exportUserInfo.exportedOn)) {
            return null;
        }

        return getTimestampedBundleTag(projectKey, bundleId, exportManifest.exportUserInfo.exportedOn);
    }
    
    private static DKULogger logger = DKULogger.getLogger("dku.automation.bundles");

}
