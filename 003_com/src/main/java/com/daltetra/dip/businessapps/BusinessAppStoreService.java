/*
 * Keeps the list of business applications offered by the store, merges it with the installed
 * applications, and installs applications either from the store or from an uploaded archive. The
 * store list is fetched by the RepeatingListFetcher base class. When that fetch fails, `fetchNow`
 * replaces it with a list bundled in the resources. `fetchedList` and `fetchException` are shared
 * with the fetching code and are guarded by this instance's monitor: readers copy the reference
 * under the lock and iterate outside it. Both install paths end in `installAndActivate`, which
 * records success or failure in an `InstallationResult` instead of throwing, so the future always
 * yields a result object.
 */
package com.daltetra.dip.businessapps;

import com.daltetra.common.server.SerializedError;
import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.DKUApp;
import com.daltetra.dip.DSSTempUtils;
import com.daltetra.dip.ProxySettings;
import com.daltetra.dip.businessapps.model.BusinessApp;
import com.daltetra.dip.businessapps.model.StoreBusinessAppsList;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.futures.FuturePayload;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.futures.FutureThread;
import com.daltetra.dip.futures.SimpleFutureThread;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.PermissionsService;
import com.daltetra.dip.server.DSSUpdateServiceUtils;
import com.daltetra.dip.util.AutoDelete;
import com.daltetra.dip.util.HTTPClientUtils;
import com.daltetra.dip.util.RepeatingListFetcher;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.SmartLogTail;
import com.daltetra.j2ts.annotations.UIModel;
import com.google.common.collect.Maps;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Manages the store-based lifecycle of business applications.
 */
@Service
public class BusinessAppStoreService extends RepeatingListFetcher<StoreBusinessAppsList> {

	/** Not used by default. If set, it can be used to not fetch on instance some business apps */
    public static final String EXCLUDES_CONFIG = "dku.businessapps.excludes";

    @Autowired private BusinessAppsService businessAppsService;
    @Autowired private BusinessAppInstallService businessAppInstallService;
    @Autowired private FutureService futureService;
    @Autowired private PermissionsService permissionsService;

    // Installation result
    public static class InstallationResult {
        /**
         * `success` stays false unless `installAndActivate` completes. `installationError` and
         * `errorMessage` are set only on failure, and `businessApp` only on success.
         */
        public boolean success;
        public SerializedError installationError;
        public String errorMessage;
        public BusinessApp businessApp;

        /**
         * Created eagerly so that `installAndActivate` can call `withSuccess` without a null
         * check.
         */
        public InfoMessage.InfoMessages messages = new InfoMessage.InfoMessages();
    }

    /** Represents the state of a Business Application, including as much as we could find in its store descriptor and in its installed descriptor. */
    public static class BusinessAppStateInfo {
        public final String id;

        /**
         * Mutable, unlike `installed`, because `addStoreData` can mark an installed entry as also
         * present in the store after it was built.
         */
        public boolean inStore;
        public StoreBusinessAppsList.StoreBusinessApp storeDesc;
        public final boolean installed;
        public final BusinessApp installedDesc;

        private BusinessAppStateInfo(String id, boolean installed, boolean inStore, BusinessApp installedDesc, StoreBusinessAppsList.StoreBusinessApp storeDesc) {
            this.id = id;
            this.installed = installed;
            this.inStore = inStore;
            this.installedDesc = installedDesc;
            this.storeDesc = storeDesc;
        }

        /**
         * Used for store items that match no installed application, so `installedDesc` is null and
         * `installed` is false.
         */
        public static BusinessAppStateInfo fromStoreData(StoreBusinessAppsList.StoreBusinessApp storeDesc) {
            return new BusinessAppStateInfo(storeDesc.id, false, true, null, storeDesc);
        }

        /**
         * The id comes from the installed descriptor's `desc.id`. Store fields stay empty until
         * `addStoreData` is called.
         */
        public static BusinessAppStateInfo fromInstalled(BusinessApp installedBusinessAppDesc) {
            return new BusinessAppStateInfo(installedBusinessAppDesc.desc.id, true, false, installedBusinessAppDesc, null);
        }

        /**
         * Attaches store data to an entry built by `fromInstalled`. The installed fields are final
         * and remain as they were.
         */
        public void addStoreData(StoreBusinessAppsList.StoreBusinessApp storeAppDesc) {
            this.storeDesc = storeAppDesc;
            this.inStore = true;
        }
    }

    /** Representation for the list of state. */
    public static class BusinessAppsStateList {
        public List<BusinessAppStateInfo> businessApps = new ArrayList<>();
        /**
         * True only when a list is held and no fetch exception is recorded. After a failed fetch
         * replaced by the bundled list, this is false and `fetchError` is set, even though store
         * items are returned.
         */
        public boolean couldFetch;
        public SerializedError fetchError;

        /**
         * Counts every store item, including those that are also installed. With store items B and
         * C and installed app B, it is 2.
         */
        public int businessAppsNumberInStore;
    }

    /**
     * The upload path reads the archive from this fixed name inside the temporary directory. The
     * uploaded file must therefore be stored under this name.
     */
    public static File getBusinessAppArchive(File tmpDir) {
        return new File(tmpDir, "business-application.zip");
    }

    public BusinessAppStoreService() {
        // The base class receives the store list URL, the logger and the target type for parsing.
        // `logger` is a static field, so it is already initialised when this constructor runs.
        super(DSSUpdateServiceUtils.getBusinessApplicationsListURL(), logger, StoreBusinessAppsList.class);
    }

    @Override
    protected void fetchNow(Map<String, String> specialHeaders) {
        // The base class first tries the remote fetch. The recorded exception is then read under
        // the lock, because other threads read and write it.
        super.fetchNow(specialHeaders);
        SerializedError localFetchException;
        synchronized (this) {
            localFetchException = this.fetchException;
        }
        // Fall back to the list bundled in the resources when the remote fetch failed
        StoreBusinessAppsList localFetchedList = null;
        // On a failed remote fetch, the bundled `business-apps-list.json` is used with the same
        // exclusions applied. If parsing it throws, `fetchedList` becomes null, so the store looks
        // empty. `fetchException` is left as it was, so callers still see the fetch as failed.
        if(localFetchException != null) {
            try {
                localFetchedList = JSON.parseFile(DKUApp.getResourceFile("business-apps-list.json"),
                                                  StoreBusinessAppsList.class);
                filterListItems(localFetchedList);
            } catch (IOException e) {
                logger.warn("Cannot parse Business Applications configuration", e);
            }
            synchronized (this) {
                fetchedList = localFetchedList;
            }
        }
    }

    @Override
    public void filterListItems(StoreBusinessAppsList fetchedList) {
        // The property is read again on each fetch. If it is absent or blank, the list is kept
        // unchanged.
        String excludes = DKUApp.getProperty(EXCLUDES_CONFIG, null);
        if (StringUtils.isBlank(excludes))
            return;
        filterList(fetchedList, excludes);
    }

    private static void filterList(StoreBusinessAppsList fetchedList, String excludes) {
        // Ids are matched exactly and spaces are not trimmed, so "app1, app2" hides "app1" but not
        // "app2". An id listed twice counts once.
        Set<String> names = Set.copyOf(Arrays.asList(excludes.split(",")));
        // Replaces `items` with a new filtered list, keeping the original order. Items with a null
        // id can never match an exclusion, so they are kept.
        fetchedList.items = fetchedList.items.stream()
                                             .filter((item) -> {
                                                 if (item.id == null)
                                                     return true;
                                                 return !names.contains(item.id);
                                             }).collect(Collectors.toList());
    }

    /**
     * Runs a fetch now, on the calling thread, sending the tracking headers for the given user.
     */
    public void forceFetch(AuthCtx authCtx) {
        fetchNow(settingsService.getCustomHeadersForTracking(authCtx));
    }

    @UIModel
    public static class BusinessAppInfo {
        public String id;
        public String name;

        public BusinessAppInfo(String id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    /**
     * Returns an empty list when business apps are not allowed. Otherwise it returns the installed
     * apps, with descriptor and settings read, on which the user holds the USE privilege. The
     * result of `toList()` cannot be modified.
     */
    public List<BusinessAppInfo> getUsableList(AuthCtx authCtx) throws CodedException, IOException {
        if (!businessAppsService.areBusinessAppsAllowed()) {
            return new ArrayList<>();
        }

        List<BusinessAppInfo> usableBusinessApps = businessAppsService.list(BusinessAppsDAO.ReadOption.READ_DESCRIPTOR, BusinessAppsDAO.ReadOption.READ_SETTINGS).stream()
                                                                      .filter(businessApp -> permissionsService.hasBusinessAppPrivilege(authCtx, businessApp, BusinessAppsService.BusinessAppPrivilegeType.USE))
                                                                      .map(businessApp -> new BusinessAppInfo(businessApp.desc.id, businessApp.desc.name))
                                                                      .toList();

        return usableBusinessApps;
    }

    /**
     * Example: installed A and B, store B and C. The result is A (installed only), B (installed,
     * with its store data attached) and C (store only), with `businessAppsNumberInStore` equal to
     * 2. Installed entries come first, then store-only ones in store order. Each store item is
     * compared with every entry already in the list.
     */
    public BusinessAppsStateList getStateList() throws CodedException, IOException {
        BusinessAppsStateList ret = new BusinessAppsStateList();
        // Add installed apps
        for (BusinessApp installedApp : businessAppsService.list()) {
            ret.businessApps.add(BusinessAppStateInfo.fromInstalled(installedApp));
        }
        // Add apps from store list
        StoreBusinessAppsList localFetchList = null;
        synchronized (this) {
            // The three values are read in one locked block so that they describe the same fetch.
            ret.couldFetch = this.fetchedList != null && this.fetchException == null;
            localFetchList = this.fetchedList;
            ret.fetchError = this.fetchException;
        }
        if (localFetchList != null) {
            for (StoreBusinessAppsList.StoreBusinessApp fetchedApp : localFetchList.items) {
                boolean isInstalled = false;
                ret.businessAppsNumberInStore++;
                for (BusinessAppStateInfo stateInfo : ret.businessApps) {
                    // The loop does not stop at the first match, so any entries sharing this id
                    // all receive the store data. Because store-only entries are appended to the
                    // same list, a later store item with a repeated id also attaches to them.
                    if (stateInfo.id.equals(fetchedApp.id)) {
                        stateInfo.addStoreData(fetchedApp);
                        isInstalled = true;
                    }
                }
                if (!isInstalled) {
                    ret.businessApps.add(BusinessAppStateInfo.fromStoreData(fetchedApp));
                }
            }
        }
        return ret;
    }

    /**
     * Requires the app to be installed, since the result always comes from `fromInstalled`. Store
     * data is attached only when the current store list contains the id.
     */
    public BusinessAppStateInfo getMandatory(String businessAppId) throws Exception {
        Optional<StoreBusinessAppsList.StoreBusinessApp> storeBusinessAppDesc = getStoreBusinessAppDesc(businessAppId);
        BusinessApp installedApp = businessAppsService.getMandatory(businessAppId);
        BusinessAppStateInfo businessAppInfo = BusinessAppStateInfo.fromInstalled(installedApp);
        storeBusinessAppDesc.ifPresent(businessAppInfo::addStoreData);
        return businessAppInfo;
    }

    public boolean exists(String businessAppId) {
        StoreBusinessAppsList localFetchList = null;
        synchronized (this) {
            localFetchList = this.fetchedList;
        }
        if (localFetchList != null) {
            // Returns false until a list has been fetched, or after the fallback list failed to
            // parse.
            return localFetchList.items.stream().anyMatch(item -> item.id.equals(businessAppId));
        }
        return false;
    }

    public Optional<StoreBusinessAppsList.StoreBusinessApp> getStoreBusinessAppDesc(String businessAppId) {
        StoreBusinessAppsList localFetchList = null;
        synchronized (this) {
            localFetchList = this.fetchedList;
        }
        if (localFetchList != null) {
            // Returns the first store item with this id. It is empty when no list is held or no
            // item matches.
            return localFetchList.items.stream().filter(item -> item.id.equals(businessAppId)).findFirst();
        }
        return Optional.empty();
    }

    /**
     * The same payload shape is used for install, update and upload. The upload path passes a null
     * id, because the id is known only after the archive is installed.
     */
    public static FuturePayload buildFutureInstallPayload(String businessAppId, boolean update) {
        FuturePayload fp = new FuturePayload();
        fp.action = "business_app_install";
        fp.targets.add(new FuturePayload.FuturePayloadTarget(businessAppId, "BUSINESS_APP"));
        fp.withExtra("update", update);
        fp.displayName = (update ? "Updating" : "Installing") + " Business Application";
        return fp;
    }

    /**
     * Installs from the store in a future. `getResult` returns the same `result` object that
     * `execute` fills in, so callers see whatever state it has reached.
     */
    private class InstallFromStoreFutureThread extends FutureThread<InstallationResult> {
        private final InstallationResult result = new InstallationResult();
        private final String businessAppId;
        private final boolean update;
        private final ProxySettings proxySettings;
        private final FuturePayload futurePayload;
        final DKUtils.SmartLogTailBuilder logTailBuilder = new DKUtils.SmartLogTailBuilder();

        public InstallFromStoreFutureThread(String businessAppId, DSSAuthCtx authCtx, boolean update) {
            super(authCtx);
            this.businessAppId = businessAppId;
            this.update = update;
            this.proxySettings = ApplicationConfigurator.getProxySettings();
            this.futurePayload = buildFutureInstallPayload(businessAppId, update);
        }

        @Override
        public FuturePayload getPayload() {
            return futurePayload;
        }

        @Override
        public InstallationResult getResult() {
            return result;
        }

        @Override
        public SmartLogTail getLog() {
            return logTailBuilder.get();
        }

        @Override
        public double getDangerosity() {
            return 0.0;
        }

        public void execute() {
            // `ret` is the shared `result`. Each failure branch sets its fields and returns early,
            // except that install failures are recorded by `installAndActivate`.
            InstallationResult ret = result;

            // The store list is captured once at the start, so the checks and the download URL
            // come from the same snapshot.
            final Map<String, StoreBusinessAppsList.StoreBusinessApp> latestFetchedBusinessApps = getFetchedAsMap();
            File tempFile;
            try {
                boolean preExisting = businessAppsService.exists(businessAppId);
                // Example: with update=true on an app that is not installed, this throws. The
                // catch below then returns this exact message, because the exception is an
                // IllegalStateException.
                if (update && !preExisting) {
                    throw new IllegalStateException("Cannot upgrade Business Application '" + businessAppId + "': it is not installed");
                }
                if (!update && preExisting) {
                    throw new IllegalStateException("Cannot install Business Application '" + businessAppId + "': it is already installed");
                }
                // The id may have been listed when the user started, but may be gone from a later
                // fetch.
                if (!latestFetchedBusinessApps.containsKey(businessAppId)) {
                    throw new CodedException(BusinessAppCodes.ERR_BUSINESS_APP_NOT_INSTALLED,
                                             "Business Application has since been removed from the store.");
                }
                logger.info("Installing from Business Application store: " + businessAppId);
                StoreBusinessAppsList.StoreBusinessApp storeBusinessApp = latestFetchedBusinessApps.get(businessAppId);

                logger.info("Downloading from " + storeBusinessApp.downloadURL);
                // The download goes to a temporary zip whose name is built from a fixed prefix and
                // the app id.
                tempFile = DSSTempUtils.getTempFile("business-app-download", businessAppId, "zip");
                HTTPClientUtils.downloadToFile(storeBusinessApp.downloadURL,
                                               tempFile, settingsService.getCustomHeadersForTracking(owner), proxySettings);
                logger.info("Download complete");
            } catch (Exception e) {
                ret.success = false;
                ret.installationError = new SerializedError(e,
                                                            !ApplicationConfigurator.hideErrorStacks(),
                                                            !ApplicationConfigurator.hideErrorStacks(),
                                                            !ApplicationConfigurator.hideLogTails());
                // Messages from the precondition checks are passed on as they are. Any other
                // exception, such as a failed download, gets a generic message, while the full
                // error stays in `installationError`.
                ret.errorMessage = (e instanceof IllegalStateException || e instanceof CodedException) ?
                        e.getMessage()
                        : "Could not fetch the Business Application";
                logger.error(ret.errorMessage, e);
                return;
            }
            // `installAndActivate` records its own success or failure. The downloaded file is then
            // deleted whatever the outcome. A failed deletion is only logged and does not change
            // the result.
            installAndActivate(tempFile, owner, ret);
            try {
                if (tempFile.exists()) {
                    DKUFileUtils.forceDelete(tempFile);
                }
            } catch (Exception e) {
                logger.warn("Failed to delete the downloaded Business Application file", e);
            }
        }

        /**
         * Builds an id-to-descriptor map from the current list. If ids are repeated, the last item
         * wins. The lock is taken on the outer service, because that is the monitor that guards
         * `fetchedList`, not the thread object.
         */
        private Map<String, StoreBusinessAppsList.StoreBusinessApp> getFetchedAsMap() {
            StoreBusinessAppsList localFetchedList;
            synchronized (BusinessAppStoreService.this) {
                localFetchedList = BusinessAppStoreService.this.fetchedList;
            }
            Map<String, StoreBusinessAppsList.StoreBusinessApp> map = Maps.newHashMap();
            if (localFetchedList != null) {
                for (StoreBusinessAppsList.StoreBusinessApp fetchedBusinessApp : localFetchedList.items) {
                    map.put(fetchedBusinessApp.id, fetchedBusinessApp);
                }
            }
            return map;
        }
    }

    /**
     * Installs an archive that was already uploaded into `tmpDir`. The thread owns `tmpDir` and
     * closes it in `postRunCleanup` after the run.
     */
    private class InstallFromUploadSimpleFutureThread extends SimpleFutureThread<InstallationResult> {
        private final AutoDelete tmpDir;
        private final FuturePayload futurePayload;
        private final DKUtils.SmartLogTailBuilder logTailBuilder = new DKUtils.SmartLogTailBuilder();

        InstallFromUploadSimpleFutureThread(AutoDelete tmpDir, AuthCtx authCtx) {
            super(authCtx);
            this.tmpDir = tmpDir;
            this.futurePayload = buildFutureInstallPayload(null, false);
        }

        @Override
        protected InstallationResult compute() {
            // Runs the same synchronous install as `installUploaded`, on the archive at the fixed
            // name inside `tmpDir`.
            return installUploaded(this.owner, getBusinessAppArchive(this.tmpDir));
        }

        @Override
        public FuturePayload getPayload() {
            return futurePayload;
        }

        @Override
        public SmartLogTail getLog() {
            return this.logTailBuilder.get();
        }

        @Override
        public void postRunCleanup() {
            this.tmpDir.close();
        }
    }

    /**
     * A directory is rejected before installing. On success, the app id returned by the zip
     * install is used to reload the installed app into the result. Any exception, including the
     * directory check, marks the result as failed with a generic message. Stacks and log tails are
     * included unless the configuration hides them.
     */
    private void installAndActivate(File file, AuthCtx user, InstallationResult ret) {
        try {
            if(file.isDirectory()) {
                throw new IOException("Expected a zip file but got a directory: " + file.getAbsolutePath());
            }
            String businessAppId = businessAppInstallService.installFromZip(file, user);
            logger.debug("Installation done");

            ret.businessApp = businessAppsService.getMandatory(businessAppId);
            ret.success = true;

            logger.info("Business Application installation completed: " + businessAppId);

            ret.messages.withSuccess(BusinessAppCodes.INFO_BUSINESS_APP_INSTALL_OK, "Business Application installation complete " + businessAppId);
        } catch (Exception ex) {
            logger.error("Business Application installation failed", ex);
            ret.success = false;
            ret.installationError = new SerializedError(ex,
                                                        !ApplicationConfigurator.hideErrorStacks(),
                                                        !ApplicationConfigurator.hideErrorStacks(),
                                                        !ApplicationConfigurator.hideLogTails());
            ret.errorMessage = "Could not install the Business Application";
        }
    }

    /**
     * A synchronous variant that returns a new result. It never throws for install failures.
     */
    public InstallationResult installUploaded(AuthCtx user, File file) {
        InstallationResult result = new InstallationResult();
        installAndActivate(file, user, result);
        return result;
    }

    /**
     * Checks first that business apps are allowed, and throws otherwise. The context is cast to
     * `DSSAuthCtx` because the store thread requires it.
     */
    public FutureResponse<InstallationResult> downloadAndInstall(String businessAppId, AuthCtx authCtx, boolean update) throws Exception {
        businessAppsService.checkBusinessAppsAllowedOrThrow();
        InstallFromStoreFutureThread ft = new InstallFromStoreFutureThread(businessAppId, (DSSAuthCtx) authCtx, update);
        return futureService.runFuture(ft, 50, new TypeToken<FutureResponse<InstallationResult>>(){});
    }

    /**
     * Ownership of `tmpDir` passes to the future thread, which closes it once the run ends.
     */
    public FutureResponse<InstallationResult> startUploadAndInstall(AutoDelete tmpDir, AuthCtx authCtx) throws Exception {
        businessAppsService.checkBusinessAppsAllowedOrThrow();
        InstallFromUploadSimpleFutureThread ft = new InstallFromUploadSimpleFutureThread(tmpDir, authCtx);
        return futureService.runFuture(ft, 0, new TypeToken<FutureResponse<InstallationResult>>(){});
    }

    private static final Logger logger = Logger.getLogger("dku.businessapp.store");
}
