/*
 * Creates, saves and deletes a project's streaming endpoints, and runs connection tests, record
 * sampling and Kafka schema fetches for them. Creation goes through StreamingEndpointsRegistry
 * metadata: it builds the endpoint from a proto, fills parameters managed by a connection, checks
 * usability, then saves through the DAO, attaches the endpoint to a flow zone and publishes a
 * change event. create_NT opens its own transactions, while create_T, prepare_T, the save
 * overloads and performDeletion open none and run inside the caller's. Deletion first computes
 * which connected recipes go too, then removes them, the endpoint and its explore capture.
 */
package com.daltetra.dip.streaming.endpoints;

import com.daltetra.dip.ProxySettings;
import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.connections.DSSConnection;
import com.daltetra.dip.connections.KafkaConnection;
import com.daltetra.dip.connections.SQSConnection;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.coremodel.SimpleKeyValue;
import com.daltetra.dip.coremodel.VersionTag;
import com.daltetra.dip.cuspol.CustomPolicyHooksRegistry;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.dao.RecipesDAO;
import com.daltetra.dip.dao.StreamingEndpointsDAO;
import com.daltetra.dip.dataflow.FlowGraphService;
import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalayer.memimpl.MemTable;
import com.daltetra.dip.datasets.SchemaDetection;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.futures.FuturePayload;
import com.daltetra.dip.futures.FutureProgress;
import com.daltetra.dip.futures.FutureProgressState;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.futures.SimpleFutureThread;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.DefaultRedirectStrategyWithIPBlacklist;
import com.daltetra.dip.security.IPBlacklistVerifier;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.connections.ConnectionCodes;
import com.daltetra.dip.server.notifications.backend.TaggableObjectChangedEvent;
import com.daltetra.dip.server.recipes.RecipeSaveService;
import com.daltetra.dip.server.services.ConnectionsTestService;
import com.daltetra.dip.server.services.ExploresService;
import com.daltetra.dip.server.services.FlowZonesService;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.PubSubService;
import com.daltetra.dip.server.services.TaggableObjectDiffService;
import com.daltetra.dip.server.services.TaggableObjectsDeletionService;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.server.services.TaggingService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.shaker.server.SerializedMemTableSimple;
import com.daltetra.dip.shaker.services.TypeInferrer2;
import com.daltetra.dip.streaming.endpoints.httpsse.HTTPSSEStreamingEndpointParams;
import com.daltetra.dip.streaming.endpoints.kafka.KafkaFormatDeserializer;
import com.daltetra.dip.streaming.endpoints.kafka.KafkaFormatsFactory;
import com.daltetra.dip.streaming.endpoints.kafka.KafkaStreamingEndpointParams;
import com.daltetra.dip.streaming.endpoints.model.StreamingEndpoint;
import com.daltetra.dip.streaming.endpoints.sqs.SQSStreamingEndpointParams;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.exceptions.TransactionContextError;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.RWTransactionRef;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.PerfUtils;
import com.daltetra.dss.shadelib.org.apache.http.client.methods.CloseableHttpResponse;
import com.daltetra.dss.shadelib.org.apache.http.client.methods.HttpGet;
import com.daltetra.dss.shadelib.org.apache.http.impl.client.CloseableHttpClient;
import com.daltetra.dss.shadelib.org.apache.http.impl.client.HttpClientBuilder;
import com.google.common.collect.Lists;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.kafka.common.errors.InterruptException;
import org.apache.log4j.Logger;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Spring singleton service; each collaborator below is field-injected, so the class is only usable
 * once Spring has built it.
 */
@Service
public class StreamingEndpointService {

    /**
     * Used only by create_NT, which opens its own read and write transactions; every other method
     * relies on a transaction the caller already holds.
     */
    @Autowired private TransactionService transactionService;

    @Autowired private StreamingEndpointsDAO streamingEndpointsDAO;
    @Autowired private DatasetsDAO datasetsDAO;
    @Autowired private TaggingService taggingService;
    @Autowired private RecipesDAO recipesDAO;
    @Autowired private RecipeSaveService recipeSaveService;
    @Autowired private PubSubService pubSub;
    @Autowired private FlowGraphService graphService;
    @Autowired private FutureService futureService;
    @Autowired private ExploresService exploresService;
    @Autowired private ConnectionsTestService connectionsTestService;
    @Autowired private FlowZonesService flowZonesService;
    @Autowired private CustomPolicyHooksRegistry customPolicyHooksRegistry;

    /**
     * Guard called first by the creation paths and by the private save; it turns a disabled flag,
     * or settings that cannot be read, into an IllegalStateException.
     */
    public static void checkFeatureFlag() {
        if (!isStreamingEnabled()) {
            throw new IllegalStateException("Streaming is not available on this instance");
        }
    }

    /**
     * Static, so it fetches GeneralSettingsDAO through SpringUtils instead of injection. An
     * IOException while reading settings is logged and reported as false, so unreadable settings
     * count as streaming being off.
     */
    public static boolean isStreamingEnabled() {
        try {
            return SpringUtils.getBean(GeneralSettingsDAO.class).getUnsafeAutoTXN().streamingEnabled;
        } catch (IOException e) {
            logger.warn("Unable to check if streaming is activated", e);
            return false;
        }
    }

    /**
     * Input to prepare_T: connectionId selects the connection whose type becomes the endpoint
     * type, formatOptionId goes to fillManagedParams, and zone is where create_T attaches the new
     * endpoint.
     */
    public static class StreamingEndpointCreationSettings {
        public String connectionId;
        public String formatOptionId;
        public String zone;
    }

    /**
     * Minimal description given to StreamingEndpointMeta.create: id becomes the endpoint name and
     * type is the registry key.
     */
    public static class StreamingEndpointProto {
        public String id;
        public String type;
        public String zone;
        public String connection;
    }

    public StreamingEndpoint getOrNull(AnyLoc loc) throws IOException {
        return streamingEndpointsDAO.getOrNull(loc);
    }

    /**
     * Endpoints and datasets of a project share one namespace: with dataset "P.orders" present,
     * creating endpoint "orders" in project P fails just as a second endpoint "orders" would.
     */
    private void checkNameUnicity(String projectKey, String name) throws IOException {
        if (streamingEndpointsDAO.exists(projectKey, name)) {
            throw ErrorContext.iaef("Streaming endpoint %s.%s must have a unique name", projectKey, name);
        }
        // also ensure that the name is not used by an existing dataset
        if (datasetsDAO.exists(projectKey, name))  {
            throw ErrorContext.iaef("Name %s.%s is already used by a dataset", projectKey, name);
        }
    }

    /**
     * The name check runs in a short read transaction that is closed before the write transaction
     * opens, and usability is checked inside the write transaction as the logged-in user. The
     * endpoint goes to the DAO directly rather than through save(), so only a creation tag is set
     * here.
     */
    public StreamingEndpoint create_NT(AuthCtx authCtx, String projectKey, StreamingEndpointProto proto) throws Exception {
        checkFeatureFlag();
        try (Transaction t = transactionService.beginRead()) {
            checkNameUnicity(projectKey, proto.id);
        }

        StreamingEndpointMeta meta = StreamingEndpointsRegistry.getMeta(proto.type);

        StreamingEndpoint se = meta.create(proto);
        se.projectKey = projectKey;
        se.creationTag = new VersionTag(authCtx.getIdentifier());

		try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {

            meta.checkUsability(authCtx, se);

            // A null previous object tells the policy hooks this is a creation, not an update.
            customPolicyHooksRegistry.onPreObjectSave(authCtx, null, se);
            streamingEndpointsDAO.save(se);
            flowZonesService.attachObjectToZone(proto.zone, projectKey, se, true);

            // The creation event is handed to publishAfterTransaction inside the write block, so
            // it belongs to the transaction committed just below.
            pubSub.publishAfterTransaction(new TaggableObjectChangedEvent(ITaggingService.TaggableType.STREAMING_ENDPOINT, projectKey, se.id, t.getUser(), TaggableObjectChangedEvent.ActionType.STREAMING_ENDPOINT_CREATE)
            .withDetails(new JsonObject()));

            // The commit has to happen inside the try block; the message names the endpoint as
            // project.id.
            t.commit("Created streaming endpoint " + projectKey + "." + proto.id);
        }

        return se;
    }

    /**
     * Runs inside the caller's transaction: name check, then prepare_T to build and validate the
     * endpoint from its connection, then policy hooks, DAO save, zone attachment and the creation
     * event.
     */
    public StreamingEndpoint create_T(AuthCtx authCtx, String projectKey, String name, StreamingEndpointCreationSettings settings) throws Exception {
        checkFeatureFlag();
        checkNameUnicity(projectKey, name);

        StreamingEndpoint se = prepare_T(authCtx, projectKey, name, settings);
        customPolicyHooksRegistry.onPreObjectSave(authCtx, null, se);
        streamingEndpointsDAO.save(se);
        flowZonesService.attachObjectToZone(settings.zone, projectKey, se, true);
        pubSub.publishAfterTransaction(new TaggableObjectChangedEvent(ITaggingService.TaggableType.STREAMING_ENDPOINT, projectKey, se.id, authCtx, TaggableObjectChangedEvent.ActionType.STREAMING_ENDPOINT_CREATE)
            .withDetails(new JsonObject()));

        return se;
    }

    /**
     * Saves an already built endpoint; unlike the other creation paths it checks usability before
     * the name and encrypts Kafka properties before saving, and it attaches no flow zone.
     */
    public StreamingEndpoint create_T(AuthCtx authCtx, String projectKey, StreamingEndpoint se) throws Exception {
        checkFeatureFlag();

        StreamingEndpointMeta meta = StreamingEndpointsRegistry.getMeta(se.type);
        meta.checkUsability(authCtx, se);

        checkNameUnicity(projectKey, se.id);

        if (se.getParams() instanceof KafkaStreamingEndpointParams kafkaParams) {
            kafkaParams.encryptProperties(authCtx);
        }

        customPolicyHooksRegistry.onPreObjectSave(authCtx, null, se);
        streamingEndpointsDAO.save(se);
        pubSub.publishAfterTransaction(new TaggableObjectChangedEvent(ITaggingService.TaggableType.STREAMING_ENDPOINT, projectKey, se.id, authCtx, TaggableObjectChangedEvent.ActionType.STREAMING_ENDPOINT_CREATE)
            .withDetails(new JsonObject()));

        return se;
    }

    /**
     * Builds and validates an endpoint without saving it. The type is the connection's type in
     * lower case, so a connection of type "SQS" yields an endpoint of type "sqs", the value
     * testSQS_NT requires.
     */
    public StreamingEndpoint prepare_T(AuthCtx authCtx, String projectKey, String name, StreamingEndpointCreationSettings settings) throws Exception {

        DSSConnection connection = ConnectionsDAO.get().getMandatoryConnection(authCtx, settings.connectionId);

        StreamingEndpointProto proto = new StreamingEndpointProto();
        proto.id = name;
        proto.type = connection.getType().toLowerCase();

        StreamingEndpointMeta meta = StreamingEndpointsRegistry.getMeta(proto.type);
        StreamingEndpoint se = meta.create(proto);
        se.projectKey = projectKey;
        se.creationTag = new VersionTag(authCtx.getIdentifier());

        // Managed params are filled before checkUsability so the check sees the connection-derived
        // settings, not the empty ones from meta.create.
        meta.fillManagedParams(se, connection, settings.formatOptionId);
        meta.checkUsability(authCtx, se);

        return se;
    }

    /**
     * Takes the write transaction bound to the current thread through TransactionContext and the
     * project key from the endpoint itself, and always publishes an event.
     */
    public StreamingEndpoint save(StreamingEndpoint si, boolean creation) throws IOException, TransactionContextError, DKUSecurityException, CodedException {
        return save(TransactionContext.retrieveWrite(), si.projectKey, si, creation,true);
    }

    /**
     * Update path: no name check and an edit event.
     */
    public StreamingEndpoint save(RWTransactionRef t, String projectKey, StreamingEndpoint si) throws IOException, DKUSecurityException, CodedException {
        return save(t, projectKey, si, false);
    }

    public StreamingEndpoint save(RWTransactionRef t, String projectKey, StreamingEndpoint si, boolean creation) throws IOException, DKUSecurityException, CodedException {
        return save(t, projectKey, si, creation,true);
    }

    /**
     * Same as an update save, but publishes no change event.
     */
    public StreamingEndpoint saveWithoutEvent(RWTransactionRef t, String projectKey, StreamingEndpoint si) throws IOException, DKUSecurityException, CodedException {
        return save(t, projectKey, si, false,false);
    }

    /**
     * Shared save path: version and creation tags, usability check, Kafka property encryption,
     * tagging and policy hooks, DAO save, then an optional edit event. Tags and encryption are
     * applied to the object returned by JSON.deepCopy rather than to se, so callers must use the
     * returned endpoint to see them.
     */
    private StreamingEndpoint save(RWTransactionRef t, String projectKey, StreamingEndpoint se, boolean creation, boolean withEvent) throws IOException, DKUSecurityException, CodedException {
        checkFeatureFlag();
        if (creation) {
            // Creation also rejects names already used by a dataset; updates skip that check.
            checkNameUnicity(projectKey, se.id);
        }
        // The existing stored endpoint feeds the version increment, the kept creation tag, the
        // policy hook and the tag diff.
        StreamingEndpoint preExisting = streamingEndpointsDAO.getOrNull(projectKey, se.id);
        if (creation && preExisting != null) {
            throw new IllegalArgumentException("Streaming endpoint already exists");
        }

        VersionTag existingTag = preExisting == null ? null : preExisting.versionTag;
        // With no stored version the increment starts from null for a new endpoint; otherwise it
        // continues the stored tag, stamped with the transaction user's identifier.
        VersionTag updatedTag = VersionTag.increment(existingTag, t.getUser().getIdentifier());

        StreamingEndpoint copy = JSON.deepCopy(se);
        copy.versionTag = updatedTag;
        // A creation tag already on the incoming endpoint wins; otherwise the stored one is kept,
        // and only when neither exists is a new one stamped for the current user.
        if (copy.creationTag == null) {
            if (preExisting != null && preExisting.creationTag != null) {
                copy.creationTag = preExisting.creationTag;
            } else {
                copy.creationTag = new VersionTag(t.getUser().getIdentifier());
            }
        }

        StreamingEndpointMeta meta = StreamingEndpointsRegistry.getMeta(copy.type);

        // Usability is checked for the transaction's user, not for a separately passed context.
        meta.checkUsability(t.getUser(), copy);

        // Kafka properties are encrypted on the copy just before it is persisted, for updates as
        // well as creations.
        if (copy.getParams() instanceof KafkaStreamingEndpointParams kafkaParams) {
            kafkaParams.encryptProperties(t.getUser());
        }

        logger.info("Save streaming endpoint");

        taggingService.onObjectSaved(projectKey, copy.tags);
        customPolicyHooksRegistry.onPreObjectSave(t.getUser(), preExisting, copy);
        streamingEndpointsDAO.save(copy);

        // Only saveWithoutEvent passes false here.
        if (withEvent) {
            JsonObject details = new JsonObject();
            if (preExisting != null) {
                // Tag edit details are computed only for updates, by diffing the stored and saved
                // versions; creations send empty details.
                TaggableObjectDiffService.addTagEditInfoIfNeeded(preExisting, copy, details);
            }

            pubSub.publishAfterTransaction(new TaggableObjectChangedEvent(ITaggingService.TaggableType.STREAMING_ENDPOINT, projectKey, copy.id, t.getUser(), TaggableObjectChangedEvent.ActionType.STREAMING_ENDPOINT_EDIT)
                .withDetails(details));
        }

        return copy;
    }

    /**
     * Needs a write transaction bound to the thread. Steps run in order: policy hook on the stored
     * endpoint, impact computation, deletion of each impacted recipe, the delete event, the DAO
     * delete and finally removal of the endpoint's explore capture.
     */
    public void performDeletion(AuthCtx authCtx, String projectKey, String seId, Set<TaggableObjectsService.TaggableObjectRef> ignored)
            throws Exception {
        RWTransactionRef t = TransactionContext.retrieveWrite();
        customPolicyHooksRegistry.onPreObjectDelete(t.getUser(), streamingEndpointsDAO.getOrNull(projectKey, seId));

        TaggableObjectsDeletionService.DeletionImpact di = computeDeletionImpact(authCtx, projectKey, seId, ignored);

        // Recipes whose refs are in ignored are not in deletedRecipes, so they survive this
        // deletion.
        for (TaggableObjectsDeletionService.ImpactedRecipe recipe : di.deletedRecipes) {
            recipeSaveService.delete(authCtx, recipe.projectKey, recipe.name);
        }

        pubSub.publishAfterTransaction(new TaggableObjectChangedEvent(ITaggingService.TaggableType.STREAMING_ENDPOINT, projectKey, seId, t.getUser(), TaggableObjectChangedEvent.ActionType.STREAMING_ENDPOINT_DELETE)
            .withDetails(new JsonObject()));

        streamingEndpointsDAO.delete(projectKey, seId);

        exploresService.deleteCapture(projectKey, seId);
    }

    /**
     * folderId carries the streaming endpoint id, as performDeletion passes seId here; no context
     * project is used, so only the flow graph lookup applies.
     */
    public TaggableObjectsDeletionService.DeletionImpact computeDeletionImpact(AuthCtx authCtx, String projectKey, String folderId,
                                                Set<TaggableObjectsService.TaggableObjectRef> ignored) throws Exception {
        return computeDeletionImpact(authCtx, null, projectKey, folderId, ignored);
    }

    /**
     * Recipes come from the flow graph, as predecessors or successors of the endpoint across
     * projects, and, when contextProjectKey is set, from a scan of that project's recipes whose
     * inputs or outputs resolve, relative to the context project, to the endpoint's location.
     */
    public TaggableObjectsDeletionService.DeletionImpact computeDeletionImpact(AuthCtx authCtx, @Nullable String contextProjectKey, String projectKey, String folderId,
        Set<TaggableObjectsService.TaggableObjectRef> ignored) throws Exception {
        TaggableObjectsDeletionService.DeletionImpact di = new TaggableObjectsDeletionService.DeletionImpact();

        AnyLoc streamingEndpointLoc = new AnyLoc(projectKey, folderId);
        List<SerializedRecipe> connectedRecipes = graphService.getSuccessorAndPredecessorRecipesAcrossProjectsUnsafe(streamingEndpointLoc);
        for (SerializedRecipe sr : connectedRecipes) {
            addRecipeToDeletionImpact(sr, di, ignored);
        }

        if (contextProjectKey != null) {
            // Refs are resolved with getLoc(contextProjectKey), so an unqualified ref in the
            // context project still matches the endpoint's project.id location.
            recipesDAO.listUnsafe(contextProjectKey).stream()
                    .filter(sr -> sr.getFlatInputs().stream()
                            .map(input -> input.getLoc(contextProjectKey))
                            .anyMatch(loc -> loc.equals(streamingEndpointLoc)) ||
                            sr.getFlatOutputs().stream()
                                    .map(output -> output.getLoc(contextProjectKey))
                                    .anyMatch(loc -> loc.equals(streamingEndpointLoc)))
                    .forEach(sr -> addRecipeToDeletionImpact(sr, di, ignored));
        }

        // Streaming endpoints never offer a drop-data option; the entry is keyed "project.id", for
        // example "P.events".
        TaggableObjectsDeletionService.AvailableDeletionOptions availableOptions = new TaggableObjectsDeletionService.AvailableDeletionOptions();
        availableOptions.shouldGiveOptionToDropData = false;
        di.availableOptions.put(projectKey + "." + folderId, availableOptions);

        return di;
    }

    /**
     * A null ignored set excludes nothing; otherwise a recipe is skipped when a RECIPE ref with
     * the same project key and name is in the set.
     */
    private void addRecipeToDeletionImpact(SerializedRecipe sr, TaggableObjectsDeletionService.DeletionImpact di, Set<TaggableObjectsService.TaggableObjectRef> ignored) {
        if (ignored == null || !ignored.contains(new TaggableObjectsService.TaggableObjectRef(sr.getProjectKey(), ITaggingService.TaggableType.RECIPE, sr.name))) {
            di.deletedRecipes.add(new TaggableObjectsDeletionService.ImpactedRecipe(sr.getProjectKey(), sr.name, sr.type));
        }
    }

    /**
     * topics starts as an empty list, so a failed test still returns a non-null list unless the
     * connection test returned null.
     */
    public static class KafkaTestResult {
        public boolean connectionOk;
        public String connectionError;
        public List<String> topics = Lists.newArrayList();
    }

    /**
     * Only a wrong endpoint type is thrown; any other failure, including the access check, is
     * logged and returned as connectionOk false with the exception message and its causes.
     */
    public KafkaTestResult testKafka_NT(AuthCtx authCtx, StreamingEndpoint streamingEndpoint) {
        if (!"kafka".equals(streamingEndpoint.type)) {
            throw new IllegalArgumentException("Incorrect streaming endpoint type");
        }

        KafkaTestResult ret = new KafkaTestResult();
        try {

            KafkaStreamingEndpointParams seParams = streamingEndpoint.getParamsAs(KafkaStreamingEndpointParams.class);
            // The connection is looked up for the caller and then also has to be freely usable by
            // them; otherwise a DKUSecurityException is raised and reported in the result.
            KafkaConnection conn = ConnectionsDAO.get().getMandatoryConnectionAs(authCtx, seParams.connection, KafkaConnection.class);
            if (!conn.isFreelyUsableBy(authCtx)) {
                throw new DKUSecurityException("User cannot access connection " + conn.name);
            }

            ConnectionsTestService.KafkaTestResult connResult = connectionsTestService.testKafka(authCtx, conn);
            ret.topics = connResult.topics;
            ret.connectionOk = connResult.ok;
            ret.connectionError = connResult.message;
        } catch (Exception e) {
            logger.warn("Kafka test failed", e);
            ret.connectionOk = false;
            ret.connectionError = ExceptionUtils.getMessageWithCauses(e);
        }
        return ret;
    }

    public static class SQSTestResult {
        public boolean connectionOk;
        public String connectionError;
        public List<String> queues = Lists.newArrayList();
    }

    /**
     * Same flow as testKafka_NT, for "sqs" endpoints, returning the queues the connection test
     * lists.
     */
    public SQSTestResult testSQS_NT(AuthCtx authCtx, StreamingEndpoint streamingEndpoint) {
        if (!"sqs".equals(streamingEndpoint.type)) {
            throw new IllegalArgumentException("Incorrect streaming endpoint type");
        }

        SQSTestResult ret = new SQSTestResult();
        try {

            SQSStreamingEndpointParams seParams = streamingEndpoint.getParamsAs(SQSStreamingEndpointParams.class);
            SQSConnection conn = ConnectionsDAO.get().getMandatoryConnectionAs(authCtx, seParams.connection, SQSConnection.class);
            if (!conn.isFreelyUsableBy(authCtx)) {
                throw new DKUSecurityException("User cannot access connection " + conn.name);
            }

            ConnectionsTestService.SQSTestResult connResult = connectionsTestService.testSQS(authCtx, conn);
            ret.queues = connResult.queues;
            ret.connectionOk = connResult.ok;
            ret.connectionError = connResult.message;
        } catch (Exception e) {
            logger.warn("SQS test failed", e);
            ret.connectionOk = false;
            ret.connectionError = ExceptionUtils.getMessageWithCauses(e);
        }
        return ret;
    }

    public static class HttpSSETestResult {
        public boolean connectionOk;
        public String connectionError;
    }

    /**
     * Only a wrong endpoint type is thrown. Otherwise it sends one GET to the expanded URL and
     * reports success only on status 200; a 404, for example, yields "Request failed: 404". Other
     * failures, including a blank URL, come back in connectionError without being logged.
     */
    public HttpSSETestResult testHttpSSE_NT(AuthCtx authCtx, StreamingEndpoint streamingEndpoint) {
        if (!"httpsse".equals(streamingEndpoint.type)) {
            throw new IllegalArgumentException("Incorrect streaming endpoint type");
        }

        HttpSSETestResult ret = new HttpSSETestResult();
        try {
            HTTPSSEStreamingEndpointParams seParams = StreamingEndpointsRegistry.getMeta(streamingEndpoint).getExpandedParams(authCtx, streamingEndpoint.projectKey, streamingEndpoint, HTTPSSEStreamingEndpointParams.class);

            if (StringUtils.isBlank(seParams.url)) {
                throw new CodedException(ConnectionCodes.ERR_CONNECTION_INVALID_CONFIG, "Missing or empty URL parameter. Make sure it is set in the endpoint settings.");
            }

            // Redirects pass through DefaultRedirectStrategyWithIPBlacklist, and the initial URL
            // is validated just below, so both the first target and any redirect target go through
            // IP blacklist checks.
            try (CloseableHttpClient client = HttpClientBuilder.create()
                .addInterceptorFirst(PerfUtils.MARK_HTTP_REQUEST_INTERCEPTOR)
                .setRedirectStrategy(new DefaultRedirectStrategyWithIPBlacklist(new ProxySettings()))
                .build()) {

            IPBlacklistVerifier.validateUriNotBlacklisted(seParams.url, false);
            HttpGet get = new HttpGet(seParams.url);
            // Asks for a server-sent event stream; only the status line is checked before the
            // response is closed.
            get.addHeader("Accept", "text/event-stream");

            // FIXME: should fetch/wait for first chunk before closing

            try (CloseableHttpResponse resp = client.execute(get)) {
                if (resp.getStatusLine().getStatusCode() == 200) {
                    ret.connectionOk = true;
                } else {
                    ret.connectionOk = false;
                    ret.connectionError = "Request failed: " + resp.getStatusLine().getStatusCode();
                }
            }
            }
        } catch (Exception e) {
            ret.connectionOk = false;
            ret.connectionError = ExceptionUtils.getMessageWithCauses(e);
        }

        return ret;
    }

    /**
     * Result of a sample collection: the captured rows in serialized form plus the schema
     * detection outcome against the endpoint's declared schema.
     */
    public static class StreamingEndpointSample {
        public SerializedMemTableSimple table;
        public SchemaDetection.SchemaDetectionResult schemaDetection;
    }

    /**
     * The usability check runs synchronously, so an unusable endpoint fails before any future
     * starts. limit is a row count and timeout a number of milliseconds, both applied inside the
     * collecting thread.
     */
    public FutureResponse<StreamingEndpointSample> collectSample(
            AuthCtx authCtx, StreamingEndpoint streamingEndpoint, int limit, int timeout, boolean inferStorageTypes
    ) throws Exception {
        StreamingEndpointMeta meta = StreamingEndpointsRegistry.getMeta(streamingEndpoint);

        meta.checkUsability(authCtx, streamingEndpoint);

        CollectStreamingEndpointSampleThread ft = new CollectStreamingEndpointSampleThread(authCtx, streamingEndpoint, limit, timeout, inferStorageTypes);

        return futureService.runFuture(ft, 100, new TypeToken<FutureResponse<StreamingEndpointSample>>() {});
    }


    /**
     * Thrown from onRow to stop the driver once enough rows are in; compute catches it as a normal
     * end.
     */
    public static class SamplesCollectionLimitReachedException extends Exception {
        private static final long serialVersionUID = 1L;
    }

    /**
     * Future that is its own row consumer: the driver pushes rows into onRow until the limit
     * exception, a timeout interrupt or an error ends the capture, then the rows get type
     * inference and schema detection.
     */
    public static class CollectStreamingEndpointSampleThread extends SimpleFutureThread<StreamingEndpointSample> implements StreamingEndpointSimpleConsumer {
        private final StreamingEndpoint streamingEndpoint;
        private final int limit;
        private final int timeout;
        private final boolean inferStorageTypes;
        private final MemTable sample;

        /**
         * collecting is only set to false under collectingLock, and the timer checks it under the
         * same lock, so once the finally block has run no timeout interrupt can reach the driver
         * or this thread.
         */
        private volatile boolean collecting;
        private final Object collectingLock = new Object();

        /**
         * Set in compute and read by onRow, which tolerates it being null.
         */
        private FutureProgressState state;

        public CollectStreamingEndpointSampleThread(AuthCtx owner, StreamingEndpoint streamingEndpoint, int limit, int timeout, boolean inferStorageTypes) {
            super(owner);
            this.streamingEndpoint = streamingEndpoint;
            this.limit = limit;
            this.timeout = timeout;
            this.inferStorageTypes = inferStorageTypes;
            this.sample = new MemTable();
        }

        @Override
        protected StreamingEndpointSample compute() throws Exception {
            StreamingEndpointSample ret = new StreamingEndpointSample();

            // Set before the timer thread starts, so an early timeout still finds collection
            // active.
            collecting = true;

            state = FutureProgress.pushState("Capturing records", limit, FutureProgressState.StateUnit.RECORDS);

            StreamingEndpointSimplePusher driver = new StreamingEndpointSimplePusherFactory().build(owner, streamingEndpoint, true);

            // Timer thread: after sleeping timeout milliseconds (10000 waits ten seconds) it
            // interrupts both the driver and this future thread if collection is still running.
            // When capture ends first it keeps sleeping, then finds collecting false and does
            // nothing.
            Thread interruptor = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(timeout);
                        synchronized (collectingLock) {
                            if (collecting) {
                                driver.interrupt();
                                CollectStreamingEndpointSampleThread.this.interrupt();
                            }
                        }
                    } catch (InterruptedException e) {
                        logger.warn("Timeout-producing thread interrupted");
                    }
                }
            });
            interruptor.start();

            try {
                // A timeout shows as InterruptedException or as Kafka's unchecked
                // InterruptException, and the limit as SamplesCollectionLimitReachedException; all
                // three end capture normally with the rows gathered so far, while any other
                // exception propagates after the finally block.
                driver.run(this, null, sample, sample, null);
            } catch (InterruptedException e) {
                logger.info("Stream capture timeouted");
            } catch (InterruptException e) {
                logger.info("Stream capture timeouted");
            } catch (SamplesCollectionLimitReachedException e) {
                logger.info("Collected enough samples");
            } finally {
                synchronized (collectingLock) {
                    collecting = false;
                }
                // Clears an interrupt that may have landed just before collecting was reset, so
                // inference and serialization below run without a pending interrupt.
                Thread.interrupted(); // Clear status
            }
            
            TypeInferrer2 inferer = new TypeInferrer2();
            inferer.processFullAuto(null, sample);
            ret.table = new SerializedMemTableSimple();
            // Serializes every captured row, from 0 to nrows.
            ret.table.fromMemTable(sample, 0, sample.nrows());

            Schema detectedSchema;
            // Without storage type inference every detected column is a string, named as in the
            // captured sample.
            if (inferStorageTypes) {
                detectedSchema = SchemaDetection.buildDetectedSchemaWithStorageTypesInference(sample);
            } else {
                detectedSchema = new Schema();
                for (Column col : sample.columns()) {
                    detectedSchema.addColumn(col.getName(), Type.STRING);
                }
            }

            // The detected schema is compared with the endpoint's declared schema, matching
            // columns by name.
            ret.schemaDetection = SchemaDetection.handleDetectionResult(
                    SchemaDetection.SchemaHandlingType.NAME_BASED_VARIABLE_COLUMNS,
                    streamingEndpoint.schema,
                    SchemaDetection.Mode.CONSISTENCY_CHECK,
                    detectedSchema,
                    null);

            return ret;
        }

        @Override
        public FuturePayload getPayload() {
            return FuturePayload.newSimple("collect_sample", "Collect sample from streaming endpoint");
        }

        /**
         * The row is appended before the limit test, so with limit 100 the 100th row is kept and
         * then capture stops with exactly 100 rows; with limit 0 the first row is still kept.
         */
        @Override
        public void onRow(Row row) throws Exception {
            sample.appendRow(row);
            if (state != null) {
                state.increment(1);
            }
            if (sample.nrows() >= limit) {
                throw new SamplesCollectionLimitReachedException();
            }
        }

        /**
         * State changes from the driver are ignored; progress is tracked only through row counts.
         */
        @Override
        public void onNewState(String state) throws Exception {
        }


    }

    /**
     * On failure fetchError holds the message and the schema fields stay null.
     */
    public static class FetchKafkaSchemaResult {
        public Schema detectedSchema;
        public SchemaDetection.SchemaDetectionResult schemaDetection;
        public String fetchError;
    }

    /**
     * Only a wrong endpoint type is thrown; any other error is logged and returned in fetchError.
     * The schema is built from the key and value deserializers' schemas for the topic, plus the
     * timestamp column.
     */
    public FetchKafkaSchemaResult fetchKafkaSchema_NT(AuthCtx authCtx, StreamingEndpoint streamingEndpoint) throws Exception {
        if (!"kafka".equals(streamingEndpoint.type)) {
            throw new IllegalArgumentException("Incorrect streaming endpoint type");
        }

        FetchKafkaSchemaResult ret = new FetchKafkaSchemaResult();
        try {
            StreamingEndpointMeta meta = StreamingEndpointsRegistry.getMeta(streamingEndpoint);
            KafkaStreamingEndpointParams params = meta.getExpandedParams(authCtx, streamingEndpoint.projectKey, streamingEndpoint, KafkaStreamingEndpointParams.class);

            KafkaConnection conn = ConnectionsDAO.get().getMandatoryConnectionAs(authCtx, params.connection, KafkaConnection.class);
            if (!conn.isFreelyUsableBy(authCtx)) {
                throw new DKUSecurityException("User cannot access connection " + conn.name);
            }

            // Connection properties come first and the endpoint's consumer properties override
            // them; entries with a blank key are skipped, and an empty or null value is stored as
            // an empty string.
            Properties props = conn.buildBasicProperties(authCtx,streamingEndpoint.getProjectKey());
            for (SimpleKeyValue prop : params.consumerParams.properties) {
                if (StringUtils.isNotBlank(prop.key)) {
                    props.put(prop.key, StringUtils.defaultIfEmpty(prop.value, ""));
                }
            }
            KafkaFormatDeserializer valueSeserializer = KafkaFormatsFactory.getDeserializer(params.formatType, params.formatParams);
            KafkaFormatDeserializer keyDeserializer = KafkaFormatsFactory.getDeserializer(params.keyFormatType, params.keyFormatParams);
            // The key schema is fetched before the value schema; the two calls differ only in the
            // formats used and the boolean argument.
            Schema keySchema = keyDeserializer.fetchSchema(props, params.topic, true);
            Schema valueSchema = valueSeserializer.fetchSchema(props, params.topic, false);

            // Columns are merged by name with the first one winning: a key schema with "id" and a
            // value schema with "id" and "amount" give "id" from the key, then "amount".
            Schema schema = new Schema();
            for (SchemaColumn c : keySchema.columns) {
                if (schema.getColumn(c.getName()) == null) {
                    schema.addColumn(c);
                }
            }
            for (SchemaColumn c : valueSchema.columns) {
                if (schema.getColumn(c.getName()) == null) {
                    schema.addColumn(c);
                }
            }

            // A configured timestamp column not already present is appended as a DATE column at
            // the end.
            if (StringUtils.isNotBlank(params.timestampColumn) && schema.getColumn(params.timestampColumn) == null) {
                schema.addColumn(params.timestampColumn, Type.DATE);
            }


            ret.detectedSchema = schema;

            ret.schemaDetection = SchemaDetection.handleDetectionResult(
                    SchemaDetection.SchemaHandlingType.NAME_BASED_VARIABLE_COLUMNS,
                    streamingEndpoint.schema,
                    SchemaDetection.Mode.CONSISTENCY_CHECK,
                    ret.detectedSchema,
                    null);

        } catch (Exception e) {
            logger.error("Kafka schema fetch failed", e);
            ret.fetchError = ExceptionUtils.getMessageWithCauses(e);
        }
        return ret;
    }


    /**
     * Shared by the static methods, the instance methods and the nested sampling thread.
     */
    private static Logger logger = Logger.getLogger("dip.streaming-endpoints.service");

}
