/*
 * Keeps a local disk cache of Hugging Face models, one folder per model key, each holding the
 * downloaded weights and a model_metadata.json file. It downloads models, answers metadata and
 * path queries, reports cache sizes, deletes models, zips them and imports them back from
 * extracted archives. A folder counts as a cached model only once its metadata file exists, so a
 * download writes the weights first and the metadata last. Work on the same key is serialised
 * through a NamedLock named after ModelStorageDefinition's key. Entry points ending in _Check also
 * verify that the caller may use the named connection before its API key is read.
 */
package com.daltetra.dip.analysis.ml.hf;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.connections.ConnectionWithBasicCredential;
import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.connections.HuggingFaceLocalConnection;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.futures.FutureAborter;
import com.daltetra.dip.partitioning.PartitioningUtils;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.model.ICredentialsService;
import com.daltetra.dip.transactions.fs.NativeFS;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.fs.ZipWriteFS;
import com.daltetra.dip.transactions.fs.utils.FSUtils;
import com.daltetra.dip.utils.AutoCloseableLock;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ImmutableValueObject;
import com.daltetra.dip.utils.NamedLock;
import com.daltetra.dss.shadelib.org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Consumer;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ModelCacheService {
    /**
     * Extends IllegalArgumentException, so callers that catch IllegalArgumentException also catch
     * a blank model key.
     */
    public static class BadModelKeyException extends IllegalArgumentException {
        public BadModelKeyException(final String message) {
            super(message);
        }
    }

    /**
     * Raised when a model does not exist on Hugging Face or is not in the local cache; it is also
     * an IllegalArgumentException.
     */
    public static class ModelNotFoundException extends IllegalArgumentException {
        public ModelNotFoundException(final String message) {
            super(message);
        }
    }

    @SuppressWarnings("unused")
    public static class ModelCacheDetails {
        /**
         * Size of the whole cache root, including folders that hold no metadata file and so are
         * not counted in modelCount.
         */
        long totalSizeInBytes;
        String totalSizeToDisplay;
        /**
         * Counts only the folders that hold a metadata file, so it can be lower than the number of
         * top-level folders.
         */
        long modelCount;
        List<ModelDetails> models;
    }

    @SuppressWarnings("unused")
    public static class ModelDetails {
        /**
         * The user-facing key without the "hf@" prefix, as returned by getModelKey.
         */
        String modelKey;
        String sizeToDisplay;
    }

    /**
     * Model storage definition
     *
     * Currently, the model key is merely "hf@" followed by what the user passed to identify the model on HF:
     * <i>"my_model"</i> or <i>"my_model@revision"</i> or <i>"my_model@commit_sha"</i>.
     */
    public static class ModelStorageDefinition extends ImmutableValueObject {
        private static final String KEY_SEPARATOR = "@";
        private static final String DEFAULT_REVISION = "main";
        /**
         * Always starts with "hf@" when built by the constructor; each getter below re-splits it
         * on "@" rather than storing the parts.
         */
        final String key;

        /**
         * Only blank keys are rejected here; any other text is accepted as is and only split
         * later.
         */
        public ModelStorageDefinition(final String modelKey) {
            if (StringUtils.isBlank(modelKey)) {
                throw new BadModelKeyException("blank model key");
            }
            key = "hf@" + modelKey;
        }

        public String toPrettyMessageFormat() {
            return "model '" + getModelName() + "'; revision '" + getRevision() + "'; model key '" + getModelKey() + "'";
        }

        public String getModelKey() {
            // A limit of 2 keeps every "@" after the prefix, so "hf@org/m@v1" gives back
            // "org/m@v1", the same text that was passed to the constructor.
            var chunks = key.split(KEY_SEPARATOR, 2);
            if (chunks.length < 2) {
                throw new RuntimeException(getKeyFormatError());
            }
            return chunks[1];
        }

        /**
         * Built from the full key, so "m" and "m@main" get different locks even though both
         * resolve to revision main.
         */
        public String getLockName() {
            return "analysis.ml.model.cache." + key;
        }

        public String getModelName() {
            // With a limit of 3, index 1 is the name alone: "hf@org/m@v1" splits into ["hf",
            // "org/m", "v1"] and gives "org/m".
            var chunks = key.split(KEY_SEPARATOR, 3);
            if (chunks.length < 2) {
                throw new RuntimeException(getKeyFormatError());
            }
            return chunks[1];
        }

        private String getKeyFormatError() {
            return "Model key " + key + " is incorrect. It must be hf@<model>(@<revision>) instead";
        }

        /**
         * Anything after the second "@" is the revision, including further "@" characters:
         * "hf@a@b@c" gives "b@c"; a key without a revision gives "main".
         */
        public String getRevision() {
            final String[] modelIdentifiers = key.split(KEY_SEPARATOR, 3);
            if (modelIdentifiers.length == 3) {
                return modelIdentifiers[2];
            } else {
                return DEFAULT_REVISION;
            }
        }

        /**
         * Name and revision are each encoded on their own and joined by a raw "@": "org/m@v1"
         * gives encode("org/m") + "@" + encode("v1"). A key without a revision yields only the
         * encoded name, so "m" and "m@main" live in different folders.
         */
        public String getFolderName() {
            return PartitioningUtils.encode(getModelName(), true) + (
                hasRevision() ?
                    KEY_SEPARATOR + PartitioningUtils.encode(getRevision(), true) :
                    "");
        }

        /**
         * True only when the key holds a second "@", meaning the user named a revision explicitly;
         * the default "main" does not count.
         */
        public boolean hasRevision() {
            return key.split(KEY_SEPARATOR, 3).length == 3;
        }
    }

    @SuppressWarnings("unused")
    public static class ModelMetadata {
        public int version;
        public ModelStorageDefinition modelDefinition;
        /**
         * Set only when Hugging Face reports a base model; it is read when libraryName is "peft"
         * to fetch the base model too.
         */
        public ModelStorageDefinition baseModelDefinition;
        public String libraryName;
        public long sizeInBytes;
        public String pipelineName;
        public List<String> tags;
        public Set<String> taggedLanguages;
        public String url;
        public String lastModified;
        public String commitHash;
        /**
         * Identifier of the user who triggered the download or import; downloadDate is in epoch
         * milliseconds.
         */
        public String downloadedBy;
        public long downloadDate;
        /**
         * Updated by updateModelLastUsage and on import; lastDssUsage is in epoch milliseconds.
         */
        public String lastUsedBy;
        public long lastDssUsage;
        /**
         * Set to true only by importSingleModel; downloads leave it false.
         */
        public boolean manuallyImported;

        /**
         * Size text comes from commons-io byteCountToDisplaySize, which rounds down to whole
         * units, such as "1 GB" for 1.9 GiB.
         */
        ModelDetails getDisplayDetails() {
            ModelDetails modelDetails = new ModelDetails();
            modelDetails.modelKey = modelDefinition.getModelKey();
            modelDetails.sizeToDisplay = FileUtils.byteCountToDisplaySize(sizeInBytes);
            return modelDetails;
        }
    }

    /**
     * Message codes attached to the InfoMessages of an import, one per model folder outcome, plus
     * ERR_MODEL_UNKNOWN for a failure of the whole archive.
     */
    public enum ModelImportCode implements InfoMessage.MessageCode {
        INFO_MODEL_IMPORTED("Import succeeded", InfoMessage.FixabilityCategory.IRRELEVANT),
        WARN_MODEL_EXISTING_MODEL("Model already exists", InfoMessage.FixabilityCategory.IRRELEVANT),
        ERR_MODEL_MISSING_METADATA("Missing metadata file", InfoMessage.FixabilityCategory.IRRELEVANT),
        ERR_MODEL_UNKNOWN("Unknown error while importing archive", InfoMessage.FixabilityCategory.UNKNOWN)
        ;

        private final String title;
        private final InfoMessage.FixabilityCategory fixability;

        ModelImportCode(String title, InfoMessage.FixabilityCategory fixability) {
            this.title = title;
            this.fixability = fixability;
        }

        @Override
        public String getCode() {
            // The code is the enum constant's own name, such as "WARN_MODEL_EXISTING_MODEL".
            return name();
        }

        @Override
        public String getCodeTitle() {
            return title;
        }

        public InfoMessage.FixabilityCategory getFixability() {
            return fixability;
        }
    }

    /**
     * Messages accumulate across all model folders of one archive, so a single import can carry
     * infos, warnings and errors together.
     */
    public static class ModelImportResult {
        public InfoMessage.InfoMessages messages = new InfoMessage.InfoMessages();
    }

    /**
     * Used by the entry points that take no progress consumer, so logDownloadProgress can always
     * call accept without a null check.
     */
    private static final Consumer<String> NO_PROGRESS_APPENDER = t -> {};
    /**
     * Its presence inside a model folder is what modelIsDownloaded tests, and what marks an
     * extracted folder as importable.
     */
    private static final String METADATA_FILENAME = "model_metadata.json";
    private static final DKULogger logger = DKULogger.getLogger("dku.modelcache");
    /**
     * Compared by exact string, revision included, so these models may be downloaded by any user
     * without an enabled connection; the same model with another revision or none does not match.
     */
    private static final List<String> ALLOWED_MODELS = List.of("DaltetraNLP/TabICL-clf@d2bb371378702e06a6da989c1b1e358b28e485a4", "DaltetraNLP/TabICL@762353d8541602e47302abdaf557c11d513a8667");

    /**
     * Field-injected, unlike the two constructor-injected collaborators below, so it is null when
     * the class is built by hand through the constructor.
     */
    @Autowired
    ConnectionsDAO connectionsDAO;

    private static final String ADAPTER_LIBRARY_NAME = "peft";
    private final HuggingFaceClientFactory clientFactory;
    private final ModelCacheDataProvider cacheDataProvider;

    @Autowired
    public ModelCacheService(final HuggingFaceClientFactory clientFactory, final ModelCacheDataProvider cacheDataProvider) {
        this.clientFactory = clientFactory;
        this.cacheDataProvider = cacheDataProvider;
    }

    /**
     * Checks the caller's right to use the connection before resolving its key, then returns
     * cached metadata or fetches it live from Hugging Face.
     */
    public ModelMetadata getModelMetadata_Check(final String modelKey, final AuthCtx authCtx, @Nullable final String connectionName) throws IOException, DKUSecurityException {
        final String hfApiKey = getHfApiKeyFromConnectionName_Check(authCtx, connectionName);

        return this.getModelMetadata(new ModelStorageDefinition(modelKey), hfApiKey);
    }

    /**
     * A cache hit reads the stored file under the key's lock; a miss builds fresh metadata from
     * Hugging Face after the lock is released, and that result is not written to the cache.
     */
    private ModelMetadata getModelMetadata(final ModelStorageDefinition modelDefinition, final String hfApiKey) throws IOException {
        try(AutoCloseableLock lock = NamedLock.acquire(modelDefinition.getLockName())) {
            var cacheData = cacheDataProvider.getCacheData();
            var metadataFile = metadataFile(modelDefinition);
            if(cacheData.exists(metadataFile)) {
                logger.info("Retrieving " + modelDefinition.toPrettyMessageFormat() + " metadata from cache.");
                return cacheData.readObject(metadataFile, ModelMetadata.class);
            }
        }

        // Reached only when no metadata file was found while the lock was held.
        logger.info("Retrieving " + modelDefinition.toPrettyMessageFormat() + " metadata from HuggingFace.");
        return buildMetadataFromHF(modelDefinition, hfApiKey);

    }

    /**
     * Fails with ModelNotFoundException unless the metadata file exists, then returns the absolute
     * path of the model's root folder, which holds both the "model" subfolder and the metadata
     * file.
     */
    public String getLocalModelPath(final String modelKey) throws IOException {
        var modelStorageDefinition = new ModelStorageDefinition(modelKey);
        throwIfModelNotDownloaded(modelStorageDefinition);
        return this.cacheDataProvider.getCacheData().resolve(modelRootFolder(modelStorageDefinition)).getPath();
    }

    /**
     * Returns only the base model's name, without its revision: a stored base key "org/base@v2"
     * gives "org/base"; it returns null when the model has no base.
     */
    public String getBaseModelKey(final String modelKey) throws IOException {
        var modelStorageDefinition = new ModelStorageDefinition(modelKey);
        throwIfModelNotDownloaded(modelStorageDefinition);
        var metadata = getModelMetadata(metadataFile(modelRootFolder(modelStorageDefinition)));
        if (metadata.baseModelDefinition == null) {
            return null;
        } else {
            return metadata.baseModelDefinition.getModelName();
        }
    }

    /**
     * A null connection yields a null API key; otherwise the password of the connection's resolved
     * basic credential is used as the Hugging Face token. Unlike the _Check variant, it does not
     * test whether the caller may freely use the connection.
     */
    private String getHfApiKeyFromConnectionName(final AuthCtx authCtx, @Nullable final String connectionName) throws IOException, DKUSecurityException {
        if (connectionName == null) {
            return null;
        } else {
            HuggingFaceLocalConnection hfConnection = this.connectionsDAO.getMandatoryConnectionAs(authCtx, connectionName, HuggingFaceLocalConnection.class);
            // Credentials are resolved with a "none" auth context, so the caller's identity plays
            // no part in which credential is picked.
            ICredentialsService.BasicCredential creds = hfConnection.getFullyResolvedCredentials_fsLike(
                    new ConnectionWithBasicCredential.CredentialResolutionContext(DSSAuthCtx.newNone(), null),
                    ICredentialsService.BasicCredential.class
            );

            return creds.password;
        }
    }

    /**
     * Same as getHfApiKeyFromConnectionName, plus an UnauthorizedException when the connection is
     * not freely usable by the caller.
     */
    private String getHfApiKeyFromConnectionName_Check(final AuthCtx authCtx, @Nullable final String connectionName) throws IOException, DKUSecurityException {
        if (connectionName == null) {
            return null;
        } else {
            HuggingFaceLocalConnection hfConnection = this.connectionsDAO.getMandatoryConnectionAs(authCtx, connectionName, HuggingFaceLocalConnection.class);
            if (!hfConnection.isFreelyUsableBy(authCtx)) {
                throw new UnauthorizedException("You may not use this connection", "denied");
            }

            ICredentialsService.BasicCredential creds = hfConnection.getFullyResolvedCredentials_fsLike(
                    new ConnectionWithBasicCredential.CredentialResolutionContext(DSSAuthCtx.newNone(), null),
                    ICredentialsService.BasicCredential.class
            );

            return creds.password;
        }
    }

    /**
     * Admins and allow-listed keys may always download. Any other user needs the model enabled on
     * the named connection, or on at least one Hugging Face connection when none is named.
     * Otherwise a DKUSecurityException is thrown.
     */
    public void downloadEnabledModel(final String modelKey, final AuthCtx authCtx, @Nullable final String connectionName) throws IOException, DKUSecurityException {

        boolean canDownloadModel = false;

        if(authCtx.isAdmin() || ALLOWED_MODELS.contains(modelKey)) {
            canDownloadModel = true;
        } else {
            // With no connection named, every HuggingFaceLocal connection is tried in turn, and
            // the first one that enables the model grants the download.
            if(connectionName == null) {
                // Get all Hugging Face connections
                List<ConnectionsDAO.ConnectionTypeAndName> hfConnections = connectionsDAO.getConnectionTypesAndNames("HuggingFaceLocal", null, false);
                for (ConnectionsDAO.ConnectionTypeAndName connectionTypeAndName: hfConnections) {
                    if(this.canDownloadModelInConnection(modelKey, authCtx, connectionTypeAndName.name)) {
                        canDownloadModel = true;
                        break;
                    }
                }
            } else {
                // A failure from getMandatoryConnectionAs, such as for an unknown name, propagates
                // instead of counting as a refusal.
                canDownloadModel = this.canDownloadModelInConnection(modelKey, authCtx, connectionName);
            }
        }

        if(canDownloadModel) {
            ModelStorageDefinition modelStorageDefinition = new ModelStorageDefinition(modelKey);
            // Uses the connection passed in, not the one that granted permission, so a download
            // granted by scanning connections runs with a null API key.
            String hfApiKey = getHfApiKeyFromConnectionName_Check(authCtx, connectionName);

            downloadModelIfNeeded(modelStorageDefinition, authCtx, hfApiKey, NO_PROGRESS_APPENDER);
        } else {
            throw new DKUSecurityException("The requested model is not set within a connection please ask your admin to activate it to download it");
        }
    }

    /**
     * True when the named connection, looked up with the caller's context, reports the model as
     * enabled for that caller.
     */
    private boolean canDownloadModelInConnection(String modelKey, AuthCtx authCtx, String connectionName) throws IOException, DKUSecurityException {

        HuggingFaceLocalConnection hfConnection = this.connectionsDAO.getMandatoryConnectionAs(
                authCtx,
                connectionName,
                HuggingFaceLocalConnection.class
        );

        return hfConnection.isModelEnabled(authCtx, modelKey);

    }

    /**
     * Resolves the connection's key without the free-usage check of the _Check variant.
     */
    public void downloadModelIfNeeded(final String modelKey, final AuthCtx authCtx, @Nullable final String connectionName) throws IOException, DKUSecurityException {
        ModelStorageDefinition modelStorageDefinition = new ModelStorageDefinition(modelKey);
        String hfApiKey = getHfApiKeyFromConnectionName(authCtx, connectionName);
        downloadModelIfNeeded(modelStorageDefinition, authCtx, hfApiKey, NO_PROGRESS_APPENDER);
    }

    public void downloadModelIfNeeded_Check(final String modelKey, final AuthCtx authCtx, @Nullable final String connectionName) throws IOException, DKUSecurityException {
        downloadModelIfNeeded_Check(modelKey, authCtx, connectionName, NO_PROGRESS_APPENDER);
    }

    /**
     * The progress consumer receives each message that is also logged, including the final
     * download statistics.
     */
    public void downloadModelIfNeeded_Check(final String modelKey, final AuthCtx authCtx, @Nullable final String connectionName, Consumer<String> progressAppender ) throws IOException, DKUSecurityException {
        ModelStorageDefinition modelStorageDefinition = new ModelStorageDefinition(modelKey);
        String hfApiKey = getHfApiKeyFromConnectionName_Check(authCtx, connectionName);
        downloadModelIfNeeded(modelStorageDefinition, authCtx, hfApiKey, progressAppender);
    }

    /**
     * Holds the model's lock for the whole operation, so two concurrent requests for one key
     * download once and the second sees the model already present. The base-model step runs while
     * this lock is still held and takes the base model's own lock.
     */
    private void downloadModelIfNeeded(final ModelStorageDefinition modelDefinition, final AuthCtx authCtx, @Nullable final String hfApiKey, Consumer<String> progressAppender) throws IOException {
        try(AutoCloseableLock lock = NamedLock.acquire(modelDefinition.getLockName())) {
            var cacheData = cacheDataProvider.getCacheData();
            // Even a cached model goes through the base-model check, so an adapter whose base is
            // missing gets it fetched.
            if(modelIsDownloaded(modelDefinition)) {
                logDownloadProgress(progressAppender, modelDefinition.toPrettyMessageFormat() + " already available.");
                downloadBaseModelIfNeeded(modelDefinition, authCtx, hfApiKey, progressAppender);
            } else {
                // The abort hook closes the client if the surrounding future is aborted; both
                // resources are closed when the block exits.
                try (
                        HuggingFaceClient client = clientFactory.getClient(hfApiKey, progressAppender);
                        @SuppressWarnings("unused") FutureAborter.AutoCloseableAbortHook abortHook = FutureAborter.pushAutoCloseableHook(client::close)
                ) {
                    // Checked before any metadata or file work, so an unknown model leaves no
                    // folder or metadata behind.
                    if(!client.modelExists(modelDefinition)) {
                        throw new ModelNotFoundException("Model: " + modelDefinition.getModelName() + " not found.");
                    }
                    // Opens its own client, without the progress consumer, to read details, total
                    // size, commit info and base model.
                    var metadata = buildMetadataFromHF(modelDefinition, hfApiKey);
                    metadata.downloadedBy = authCtx.getIdentifier();
                    metadata.downloadDate = System.currentTimeMillis();
                    var dstModelFilesFolder = modelFilesFolder(modelDefinition);

                    final long downloadStartNanos = System.nanoTime();

                    logDownloadProgress(progressAppender, "User '" + metadata.downloadedBy + "' initiated download of weights from '" + metadata.url + "' to '" + cacheData.resolve(dstModelFilesFolder).getPath() + "'.");

                    // Number of concurrent file transfers; it comes from the
                    // dku.ml.modelCache.downloadModelParallelism parameter and defaults to 8.
                    final int parallelism = DKUApp.getParams().getIntParam("dku.ml.modelCache.downloadModelParallelism", 8);
                    // Copies the repository's files that pass the weights filter into
                    // "<folder>/model", with at most one retry per failure; a thrown error leaves
                    // no metadata file, so the model is not treated as downloaded.
                    FSUtils.newRecursiveSync()
                            .parallelism(parallelism)
                            .maxRetry(1)
                            .from(client.getModelRepo(modelDefinition.getModelName(), modelDefinition.getRevision()))
                            .to(cacheData, dstModelFilesFolder)
                            .filter(new HuggingFaceClient.HuggingFaceWeightsFilter())
                            .run();

                    final long downloadElapsedNanos = System.nanoTime() - downloadStartNanos;

                    // Written only after the sync succeeds, which makes the model visible as
                    // downloaded to modelIsDownloaded and to later calls.
                    cacheData.writeObject(metadataFile(modelDefinition), metadata);

                    try {
                        // Sizes the folder on disk rather than trusting metadata.sizeInBytes. For
                        // example, 512 MiB in 4.0 s reports 128.00 MiB/s, and an elapsed time of
                        // zero reports 0.0 instead of dividing by it.
                        final long downloadedBytes = FSUtils.calculateSize(cacheData, dstModelFilesFolder);
                        final double downloadedMiB = downloadedBytes / (1024.0 * 1024.0);
                        final double downloadElapsedSeconds = downloadElapsedNanos / 1_000_000_000.0;
                        final double downloadSpeedMiBPerSecond = downloadElapsedSeconds > 0 ? downloadedMiB / downloadElapsedSeconds : 0.0;

                        logDownloadProgress(
                                progressAppender,
                                String.format(Locale.ROOT,
                                        "Completed download of model: %s (%.2f MiB in %.2f s, %.2f MiB/s, with parallelism %d)",
                                        metadata.modelDefinition.key,
                                        downloadedMiB,
                                        downloadElapsedSeconds,
                                        downloadSpeedMiBPerSecond,
                                        parallelism
                                )
                        );
                    } catch (IOException e) {
                        // A failure to size the folder only loses the statistics; the download
                        // itself still counts as complete.
                        logger.info("Completed download of model: " + metadata.modelDefinition.key + " (download statistics unavailable)");
                        logger.warn("Unable to calculate downloaded size for model " + metadata.modelDefinition.key, e);
                    }

                    // Follows adapter chains: if the base model is itself a "peft" adapter, its
                    // own base is fetched in turn.
                    downloadBaseModelIfNeeded(modelDefinition, authCtx, hfApiKey, progressAppender);
                }
            }
        }
    }

    /**
     * Fails with ModelNotFoundException if the model's metadata is missing; otherwise it re-reads
     * the stored metadata and, for "peft" adapters only, downloads the recorded base model.
     */
    private void downloadBaseModelIfNeeded(final ModelStorageDefinition modelDefinition, final AuthCtx authCtx, @Nullable final String hfApiKey, Consumer<String> progressAppender) throws IOException {
        // Rebuilds the definition from the user-facing key, which gives the same key, folder and
        // metadata file as modelDefinition.
        var modelStorageDefinition = new ModelStorageDefinition(modelDefinition.getModelKey());
        throwIfModelNotDownloaded(modelStorageDefinition);
        var metadata = getModelMetadata(metadataFile(modelRootFolder(modelStorageDefinition)));
        if(ADAPTER_LIBRARY_NAME.equals(metadata.libraryName)) {
            logDownloadProgress(progressAppender, "Model is an adapter. Downloading base model if needed: " + metadata.baseModelDefinition.toPrettyMessageFormat());
            downloadModelIfNeeded(metadata.baseModelDefinition, authCtx, hfApiKey, progressAppender);
        }
    }

    /**
     * Each message goes to the service log and to the caller's consumer, in that order.
     */
    private static void logDownloadProgress(final Consumer<String> progressAppender, final String message) {
        logger.info(message);
        progressAppender.accept(message);
    }

    /**
     * Takes no lock, so the answer can change right after it returns while another thread
     * downloads, imports or deletes the same key.
     */
    public boolean modelIsDownloaded(final ModelStorageDefinition modelDefinition) throws IOException {
        var cacheData = cacheDataProvider.getCacheData();
        return cacheData.exists(metadataFile(modelDefinition));
    }

    /**
     * Read-modify-write of the metadata file under the key's lock, so concurrent updates for one
     * model do not interleave; the metadata file must already exist.
     */
    public void updateModelLastUsage(final ModelStorageDefinition modelStorageDefinition, final AuthCtx authCtx) throws IOException {
        try(AutoCloseableLock lock = NamedLock.acquire(modelStorageDefinition.getLockName())) {
            var cacheData = cacheDataProvider.getCacheData();
            var metadata = cacheData.readObject(metadataFile(modelStorageDefinition), ModelMetadata.class);

            metadata.lastUsedBy = authCtx.getIdentifier();
            metadata.lastDssUsage = System.currentTimeMillis();

            cacheData.writeObject(metadataFile(modelStorageDefinition), metadata);
        }

    }

    /**
     * Walks the top-level cache folders without taking any model lock; folders without a metadata
     * file add to the total size but not to the model list.
     */
    public ModelCacheDetails getCacheDetails() throws IOException {
        var cacheData = cacheDataProvider.getCacheData();
        var cacheDetails = new ModelCacheDetails();

        cacheDetails.modelCount = 0;
        cacheDetails.totalSizeInBytes = FSUtils.calculateSize(cacheData, RelFile.root());
        cacheDetails.totalSizeToDisplay = FileUtils.byteCountToDisplaySize(cacheDetails.totalSizeInBytes);
        cacheDetails.models = new ArrayList<>();

        // Each top-level entry is treated as a model root, matching the one-folder-per-key layout
        // given by getFolderName.
        for(var modelFolder: cacheData.listFiles("/")) {
            var modelMetadataFile = metadataFile(modelFolder);
            if(!cacheData.exists(modelMetadataFile)) {
                continue;
            }
            var modelMetadata = getModelMetadata(modelMetadataFile);
            cacheDetails.models.add(modelMetadata.getDisplayDetails());
            cacheDetails.modelCount += 1;
        }

        return cacheDetails;
    }

    /**
     * Deletes every top-level folder, metadata or not, without taking any model lock.
     */
    public void clear() throws IOException {
        var cacheData = cacheDataProvider.getCacheData();
        for(var modelFolder: cacheData.listFiles("/")) {
            cacheData.deleteDirectory(modelFolder);
        }
    }

    /**
     * Throws IllegalArgumentException when the metadata file is absent. A failed delete is only
     * logged, so callers get no error for it.
     */
    public void deleteModel(final ModelStorageDefinition modelDefinition) throws IOException {
        if(!modelIsDownloaded(modelDefinition)) {
            throw new IllegalArgumentException("No model '" + modelDefinition.getModelKey() + "' to delete.");
        }

        var cacheData = cacheDataProvider.getCacheData();
        // The whole model folder is removed, weights and metadata file together.
        if (cacheData.deleteDirectory(modelDefinition.getFolderName())) {
            logger.info("Deleted: " + cacheData.resolve(new RelFile(modelDefinition.getFolderName())).getAbsolutePath());
        } else {
            logger.info("Failed to delete: " + cacheData.resolve(new RelFile(modelDefinition.getFolderName())).getAbsolutePath());
        }
    }

    /**
     * Streams the model's root folder, including its metadata file, into a zip under the same
     * relative folder name. importModel expects that layout: one top-level folder per model, each
     * holding model_metadata.json.
     */
    public void zipModelToStream(final ModelStorageDefinition modelDefinition, final OutputStream outputStream) throws IOException {
        try(AutoCloseableLock lock = NamedLock.acquire(modelDefinition.getLockName())) {
            // Closing the zip file system before the lock is released finishes the archive while
            // no import or download for this key can touch the folder.
            try(ZipWriteFS zipWriteFS = new ZipWriteFS(outputStream, 0)) {
                var cacheData = cacheDataProvider.getCacheData();
                var modelFolder = modelRootFolder(modelDefinition);
                FSUtils.newRecursiveCopy()
                        .from(cacheData, modelFolder)
                        .to(zipWriteFS, modelFolder)
                        .run();
            }
        }
    }

    /**
     * Imports every top-level folder of an already-extracted archive as a separate model. Any
     * exception stops the loop and is recorded as ERR_MODEL_UNKNOWN, while models moved before the
     * failure stay in the cache.
     */
    public void importModel(final AuthCtx authCtx, final File modelToImport, final ModelImportResult importResult) {
        try {
            // model root is one level above the actual model
            final NativeFS extractedTmpModelDir = NativeFS.from(modelToImport)
                    .skipFileTypeCheck(false)
                    .atomicWrite(true)
                    .build();

            // Each folder is wrapped in its own file system so that importSingleModel can read its
            // metadata file by bare name.
            for(var modelFolder: extractedTmpModelDir.listFiles("/")) {
                importSingleModel(
                        NativeFS.from(extractedTmpModelDir.resolve(modelFolder))
                                .skipFileTypeCheck(false)
                                .atomicWrite(true)
                                .build(),
                        importResult.messages,
                        authCtx);
            }
        } catch (Exception e) {
            importResult.messages.withError(ModelImportCode.ERR_MODEL_UNKNOWN, "Unexpected error while importing archive " + e.getMessage());
            logger.error("Error occurred while importing archive", e);
        }
    }

    /**
     * Skips a folder without metadata, with an error message. It warns and skips when the key is
     * already cached; otherwise it moves the folder into the cache and stamps the metadata as
     * imported by the caller.
     */
    private void importSingleModel(final NativeFS modelToImportFolder, InfoMessage.InfoMessages messages, final AuthCtx authCtx) throws IOException {
        if(!modelToImportFolder.exists(METADATA_FILENAME)) {
            String message = "Folder: '" + modelToImportFolder.getRoot().getPath() + "' contains no model metadata, skipping.";
            logger.error(message);
            messages.withError(ModelImportCode.ERR_MODEL_MISSING_METADATA, message);
            return;
        }

        // The target location and lock come from the metadata's key, not from the name of the
        // archive folder.
        final ModelMetadata modelMetadata = modelToImportFolder.readObject(METADATA_FILENAME, ModelMetadata.class);
        // Holding the key's lock makes the existence check and the move atomic with respect to
        // downloads and other imports of the same key.
        try(AutoCloseableLock lock = NamedLock.acquire(modelMetadata.modelDefinition.getLockName())) {
            if(modelIsDownloaded(modelMetadata.modelDefinition)) {
                String message = "Model '" + modelMetadata.modelDefinition.getModelName() + "' already in cache. Not importing this model.";
                logger.info(message);
                messages.withWarning(ModelImportCode.WARN_MODEL_EXISTING_MODEL, message);
                return;
            }

            final File dstDir = cacheDataProvider.getCacheData().resolve(new RelFile(modelMetadata.modelDefinition.getFolderName()));
            // The folder is moved, not copied, so the extracted source no longer holds it
            // afterwards; commons-io refuses to move onto an existing destination.
            FileUtils.moveDirectory(modelToImportFolder.getRoot(), dstDir);
            messages.withInfo(ModelImportCode.INFO_MODEL_IMPORTED, "Imported '" + modelMetadata.modelDefinition.getModelName() + "' successfully.");

            var cacheData = cacheDataProvider.getCacheData();
            // Re-read from its new place in the cache; the success message above is already
            // recorded even if this rewrite then fails.
            var metadata = cacheData.readObject(metadataFile(modelMetadata.modelDefinition), ModelMetadata.class);
            metadata.downloadedBy = authCtx.getIdentifier();
            metadata.downloadDate = System.currentTimeMillis();

            metadata.lastUsedBy = authCtx.getIdentifier();
            metadata.lastDssUsage = System.currentTimeMillis();

            metadata.manuallyImported = true;

            cacheData.writeObject(metadataFile(modelMetadata.modelDefinition), metadata);
        }
    }

    /**
     * Opens a short-lived client and combines model details, filtered repository size, commit info
     * and base model into metadata with version 0; nothing is written to the cache here.
     */
    private ModelMetadata buildMetadataFromHF(final ModelStorageDefinition modelStorageDefinition, @Nullable final String hfApiKey) throws IOException {
        try (
                var client = clientFactory.getClient(hfApiKey)
        ) {
            var hfDetails = client.getModelDetails(modelStorageDefinition);

            // Uses the same weights filter as the download, so sizeInBytes counts the files that
            // the sync would copy.
            long totalSize = FSUtils.calculateSize(client.getModelRepo(modelStorageDefinition.getModelName(), modelStorageDefinition.getRevision()), RelFile.root(), new HuggingFaceClient.HuggingFaceWeightsFilter());

            var commitInfo = client.getCommitInfos(modelStorageDefinition.getModelName(), modelStorageDefinition.getRevision());

            var metadata = new ModelMetadata();
            metadata.version = 0;
            metadata.libraryName = hfDetails.library_name;
            metadata.pipelineName = hfDetails.pipeline_tag;
            metadata.modelDefinition = modelStorageDefinition;
            metadata.tags = hfDetails.tags;
            metadata.sizeInBytes = totalSize;
            metadata.url = client.getModelUrl(modelStorageDefinition.getModelName(), modelStorageDefinition.getRevision());
            metadata.lastModified = commitInfo.date;
            metadata.commitHash = commitInfo.id;
            metadata.taggedLanguages = getTaggedLanguages(metadata.tags);

            // A base key, when present, becomes a full definition with the "hf@" prefix, like any
            // user-supplied key.
            String baseModelKey = client.getBaseModelKey(modelStorageDefinition.getModelName(), modelStorageDefinition.getRevision());
            if (baseModelKey != null) {
                metadata.baseModelDefinition = new ModelStorageDefinition(baseModelKey);
            }

            return metadata;
        }
    }

    /**
     * Shared precondition for paths and metadata reads; it throws ModelNotFoundException naming
     * the model, revision and key.
     */
    private void throwIfModelNotDownloaded(final ModelStorageDefinition modelStorageDefinition) throws IOException {
        if(!modelIsDownloaded(modelStorageDefinition)) {
            throw new ModelCacheService.ModelNotFoundException("Model " + modelStorageDefinition.toPrettyMessageFormat() + " not downloaded.");
        }
    }

    private static RelFile modelRootFolder(final ModelStorageDefinition modelStorageDefinition) {
        return new RelFile(modelStorageDefinition.getFolderName());
    }

    /**
     * Sits beside the "model" subfolder, directly in the model's root folder:
     * "<folder>/model_metadata.json".
     */
    private static RelFile metadataFile(final ModelStorageDefinition modelStorageDefinition) {
        return new RelFile(modelStorageDefinition.getFolderName(), METADATA_FILENAME);
    }

    private static RelFile metadataFile(RelFile modelRootFolder) {
        return new RelFile(modelRootFolder, METADATA_FILENAME);
    }

    /**
     * Reads the file without taking the key's lock, unlike the definition-based getModelMetadata.
     */
    private ModelCacheService.ModelMetadata getModelMetadata(final RelFile metadataFile) throws IOException {
        var cacheData = cacheDataProvider.getCacheData();
        return cacheData.readObject(metadataFile, ModelCacheService.ModelMetadata.class);
    }

    /**
     * Destination of the weights sync, kept apart from the metadata file in the same root folder.
     */
    private static RelFile modelFilesFolder(final ModelStorageDefinition modelStorageDefinition) {
        return new RelFile(modelStorageDefinition.getFolderName(), "model");
    }

    /**
     * Keeps only tags that equal an ISO 639 code exactly as listed by Locale, such as "en" or
     * "fr": tags ["en", "fr", "pytorch"] give {"en", "fr"}.
     */
    private static Set<String> getTaggedLanguages(final List<String> tags) {
        Set<String> taggedLanguages = new HashSet<>();
        for(String tag: tags) {
            if(isoLanguages.contains(tag)) {
                taggedLanguages.add(tag);
            }
        }

        return taggedLanguages;
    }

    /**
     * Built once at class initialisation from Locale.getISOLanguages, which lists two-letter
     * lowercase codes, and wrapped so it cannot be modified.
     */
    private static final Set<String> isoLanguages = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(Locale.getISOLanguages())));
}
