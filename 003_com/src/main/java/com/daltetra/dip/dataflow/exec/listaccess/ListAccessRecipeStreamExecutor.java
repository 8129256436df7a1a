/*
 * Builds an access report for a SharePoint Online managed folder and streams it into the recipe's
 * output dataset. For each source partition, run lists the folder's files and fetches each file's
 * permissions through batched requests. It keeps the group grants, resolves each distinct group id
 * to a display name, and maps those names to DSS groups. The DSS groups come from Azure AD sourced
 * DSS groups plus an optional manual mapping dataset, which is the recipe's second input. Each
 * file that has at least one permission entry becomes one row, with JSON arrays of Entra groups,
 * prefixed DSS groups and errors. The output is opened once before the partition loop and closed
 * with lastRowEmitted after it. The column and row factories are shared by the mapping reader and
 * the row writer.
 */
package com.daltetra.dip.dataflow.exec.listaccess;

import com.daltetra.dip.ProxySettings;
import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.connections.SharePointOnlineConnection;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.dao.UsersDAO;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.RecipeRunnableSubgraph;
import com.daltetra.dip.dataflow.RunnableSubgraph;
import com.daltetra.dip.dataflow.exec.stream.ToDatasetStreamer;
import com.daltetra.dip.dataflow.graph.FlowComputable;
import com.daltetra.dip.dataflow.graph.FlowDataset;
import com.daltetra.dip.dataflow.graph.FlowManagedFolder;
import com.daltetra.dip.dataflow.graph.FlowRecipe;
import com.daltetra.dip.datalayer.ProcessorOutput;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalayer.streamimpl.StreamColumnFactory;
import com.daltetra.dip.datalayer.streamimpl.StreamRowFactory;
import com.daltetra.dip.datasets.DatasetHandler;
import com.daltetra.dip.datasets.StreamableDatasetSelection;
import com.daltetra.dip.datasets.UniversalSingleThreadPusher;
import com.daltetra.dip.datasets.fs.AbstractFSDatasetHandler;
import com.daltetra.dip.datasets.fs.SharePointOnlineFSProvider;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.input.DatasetHandlerFactory;
import com.daltetra.dip.managedfolder.ManagedFolder;
import com.daltetra.dip.managedfolder.ManagedFolderHandler;
import com.daltetra.dip.output.Output;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.recipes.consistency.RecipeCodes;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.auth.UserSourceType;
import com.daltetra.dip.security.azure.AzureADSettings;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.warnings.WarningsContext;
import com.daltetra.dss.shadelibazure.com.google.gson.JsonArray;
import com.daltetra.dss.shadelibazure.com.google.gson.JsonElement;
import com.daltetra.dss.shadelibazure.com.microsoft.graph.content.BatchResponseContent;
import com.daltetra.dss.shadelibazure.com.microsoft.graph.content.BatchResponseStep;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Lists;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Runs the list access recipe; one instance serves one job activity and is built with new, so
 * Spring injection is requested in the constructor.
 */
public class ListAccessRecipeStreamExecutor implements ListAccessRecipeExecutor {
    @Autowired private DatasetsDAO datasetsDAO;
    @Autowired private UsersDAO usersDAO;
    @Autowired private TransactionService transactionService;
    @Autowired private GeneralSettingsDAO generalSettingsDAO;

    private final JobActivity activity;
    /**
     * Shared by the manual mapping reader (column lookup by name) and by emitRow (output columns),
     * so both sides resolve columns through the same factory.
     */
    private final StreamColumnFactory cf = new StreamColumnFactory();
    private final StreamRowFactory rf = new StreamRowFactory();
    private final AuthCtx authCtx;
    private final ListAccessRecipeParams params;

    public ListAccessRecipeStreamExecutor(AuthCtx authCtx, JobActivity activity, ListAccessRecipeParams params) {
        // Fills the @Autowired DAO and service fields above; methods using datasetsDAO, usersDAO,
        // transactionService or generalSettingsDAO depend on this call.
        SpringUtils.getInstance().autowire(this);
        this.authCtx = authCtx;
        this.activity = activity;
        this.params = params;
    }

    /**
     * On success name holds the group's display name and error is empty; on failure name is empty
     * and error holds the response text.
     */
    public record GroupDetailResponse(boolean isSuccess, String name, String error) {}
    /**
     * groupId is set only when isSuccess is true; otherwise error carries the raw or unexpected
     * response body.
     */
    public record PermissionResponse(boolean isSuccess, String groupId, String error) {}

    @Override
    public void run() throws Exception {
        RunnableSubgraph subgraph = activity.getSubgraph();
        FlowRecipe recipe = ((RecipeRunnableSubgraph) subgraph).getRecipe();
        FlowManagedFolder flowManagedFolder = getFlowManagedFolder(subgraph);
        ManagedFolder managedFolder = flowManagedFolder.getManagedFolder();


        // The folder type is checked before a handler is built, so a wrong input type fails
        // without opening any connection.
        if (!"SharePointOnline".equals(managedFolder.getType())) {
            throw new IllegalStateException("List Access recipe accepts only a folder of type SharePoint as the input");
        }
        try (ManagedFolderHandler inputHandler = (ManagedFolderHandler) managedFolder.buildHandler(authCtx)) {
            // All output setup and row emission happen only inside this branch, so the output is
            // opened only for a SharePoint Online provider.
            if(inputHandler.getProvider() instanceof SharePointOnlineFSProvider) {
                // Created once so that rows from every source partition go to the same streamer
                // and the target is cleared at most once.
                ProcessorOutput out = getProcessorOutput(subgraph, recipe);
                List<Partition> sourcePartitions = subgraph.getSourcePartitions(flowManagedFolder);

                for(var sourcePartition: sourcePartitions) {
                    logger.info("Retrieving file paths");
                    ManagedFolderHandler.ManagedFolderListing sourceFiles = inputHandler.listFS(sourcePartition, true, false);

                    logger.info("Retrieving file permissions related to groups");
                    Map<String, Set<PermissionResponse>> fileToPermissionMap = getFileToPermissionMap(inputHandler, sourceFiles);
                    // Only successful permission entries carry a group id; collecting into a set
                    // means a group shared by many files is looked up only once.
                    Set<String> allEntraGroupIds = fileToPermissionMap.values().stream()
                            .flatMap(Set::stream)
                            .filter(e -> e.isSuccess)
                            .map(e -> e.groupId)
                            .collect(Collectors.toSet());

                    logger.info("Retrieving group details");
                    Map<String, GroupDetailResponse> entraGroupIdToDetailMap = getEntraGroupIdToDetailMap(inputHandler, allEntraGroupIds);
                    // A new message list per partition, so mapping warnings are reported once for
                    // each partition processed.
                    InfoMessage.InfoMessages messages = new InfoMessage.InfoMessages();
                    logger.info("Retrieving manual mapping data");
                    Map<String, List<String>> manualMapping = getManualMapping(recipe, subgraph, messages);
                    var entraToDSSGroupMap = getEntraToDssGroupMap(manualMapping, messages);
                    if (messages.anyMessage) {
                        activity.warnContext.addWarning(WarningsContext.WarningType.INPUT_DATA_BAD_DATA, messages.report("\n"), logger);
                    }
                    emitRows(fileToPermissionMap, entraToDSSGroupMap, entraGroupIdToDetailMap, out);
                }
                // Signals the end of output only after every partition has been emitted.
                out.lastRowEmitted();
            }
        }
    }

    /**
     * Maps each file path to the group grants found on it. The client fills requestIdToFileMap
     * with batch step id to path, and that map turns each step back into a file. Each step's body
     * must hold a "value" array, and only entries with grantedToV2.group.id yield a success
     * record. Grants to users or other principals are dropped, so a file with only such grants
     * gets no entry and later no output row. For example, step "1" mapped to "docs/a.docx" with
     * value [{grantedToV2:{group:{id:"g1"}}},{grantedToV2:{user:{}}}] gives {"docs/a.docx":
     * {(true,"g1",null)}}.
     */
    @VisibleForTesting
    Map<String, Set<PermissionResponse>> getFileToPermissionMap(ManagedFolderHandler inputHandler, ManagedFolderHandler.ManagedFolderListing sourceFiles) throws IOException, DKUSecurityException, CodedException {
        List<BatchResponseContent> batchResponses;
        // A provider of another class fails this cast with ClassCastException before the null
        // check below is reached.
        SharePointOnlineFSProvider provider = (SharePointOnlineFSProvider) inputHandler.getProvider();

        if(provider == null) {
            throw new IllegalStateException("The provider of the folder needs to be of SharePoint type");
        }

        List<String> relativeItemPaths = sourceFiles.items.stream()
                .filter(a -> a != null && a.path != null)
                .map(a -> a.path)
                .toList();
        // Empty here and filled by getPermissionForFiles; it must be populated before the
        // responses are parsed, or every lookup below returns null.
        Map<String, String> requestIdToFileMap = new HashMap<>();
        // Supplies the siteId and driveId keys that address the document library in the batch
        // requests.
        Map<String, String> accessInfo = inputHandler.getAccessInfo(false);

        // The client is closed right after the batch call; parsing below uses only the returned
        // response list.
        try (SharePointOnlineConnection.SharePointOnlineClient client = getSharepointOnlineClient(inputHandler)) {
            batchResponses = client.getPermissionForFiles(accessInfo.get("siteId"), accessInfo.get("driveId"), provider, relativeItemPaths, requestIdToFileMap);
        }

        Map<String, Set<PermissionResponse>> fileToPermissionMap = new HashMap<>();

        for (var batchResponse : batchResponses) {
            for (BatchResponseStep<JsonElement> response : batchResponse.responses) {
                if (response == null) continue;

                try {
                    JsonElement deserializedBody = response.getDeserializedBody(JsonElement.class);
                    // A body without "value" yields null and is recorded as a failure below; a
                    // "value" that is not an array throws and goes to the catch block.
                    JsonArray entraGroups = deserializedBody.getAsJsonObject().getAsJsonArray("value");

                    if (entraGroups != null) {
                        for (JsonElement entraGroup: entraGroups) {
                            // A missing grantedToV2 or group member makes the chain empty instead
                            // of throwing, so non-group grants are skipped silently.
                            Optional.ofNullable(entraGroup.getAsJsonObject())
                                    .map(e -> e.getAsJsonObject("grantedToV2"))
                                    .map(e -> e.getAsJsonObject("group"))
                                    .map(e -> e.get("id").getAsString())
                                    .ifPresent(e -> fileToPermissionMap.computeIfAbsent(requestIdToFileMap.get(response.id), key -> new HashSet<>()).add(new PermissionResponse(true, e, null)));
                        }
                    }
                    else {
                        logger.warn(String.join(" ", "File permission response doesn't have the right structure: ", deserializedBody.toString()));
                        // The whole body text is kept as the error, so it later appears in the
                        // file's error_details column.
                        fileToPermissionMap.computeIfAbsent(requestIdToFileMap.get(response.id), key -> new HashSet<>()).add(new PermissionResponse(false, null, deserializedBody.toString()));
                    }
                }
                catch (Exception e) {
                    logger.warn("File permission response isn't properly formatted as JSON", e);
                    // Entries already added for this step before the exception stay in the map;
                    // the failure record is added next to them. Casting to Object selects
                    // valueOf(Object), which gives "null" for an absent body.
                    fileToPermissionMap.computeIfAbsent(requestIdToFileMap.get(response.id), key -> new HashSet<>()).add(new PermissionResponse(false, null, String.valueOf((Object) response.body)));
                }
            }
        }

        return fileToPermissionMap;
    }

    /**
     * Resolves group ids to display names with one batched request set. requestIdToGroupIdMap
     * links each step back to its group id. Status 400 or above records a failure with the body
     * text. Otherwise displayName is read, and a missing field or non-object body throws and is
     * recorded as a failure with the exception message and body. For example, a step for id "g1"
     * returning 200 with {"displayName":"Finance"} gives "g1" → (true,"Finance","").
     */
    @VisibleForTesting
    Map<String, GroupDetailResponse> getEntraGroupIdToDetailMap(ManagedFolderHandler inputHandler, Set<String> entraGroupIds) throws IOException, DKUSecurityException {
        Map<String, String> requestIdToGroupIdMap = new HashMap<>();
        List<BatchResponseContent> batchResponses;
        try (SharePointOnlineConnection.SharePointOnlineClient sharepointOnlineClient = getSharepointOnlineClient(inputHandler)) {
            batchResponses = sharepointOnlineClient.getGroups(entraGroupIds, requestIdToGroupIdMap);
        }

        Map<String, GroupDetailResponse> entraGroupIdToDetailMap = new HashMap<>();
        for (var batchResponse: batchResponses) {
            for (BatchResponseStep<JsonElement> response: batchResponse.responses) {
                if (response == null) continue;

                if (response.status >= 400) {
                    entraGroupIdToDetailMap.put(requestIdToGroupIdMap.get(response.id), new GroupDetailResponse(false, "", response.body.toString()));
                    continue;
                }

                try {
                    JsonElement deserializedBody = response.getDeserializedBody(JsonElement.class);
                    // If displayName is absent, get returns null and getAsString throws inside the
                    // map, which lands in the catch block rather than leaving the id unmapped.
                    Optional.ofNullable(deserializedBody.getAsJsonObject())
                            .map(e -> e.get("displayName").getAsString())
                            .ifPresent(e -> entraGroupIdToDetailMap.put(requestIdToGroupIdMap.get(response.id), new GroupDetailResponse(true, e, "")));
                }
                catch (Exception e) {
                    logger.warn("Group details response isn't properly formatted as JSON", e);
                    String fullErrorMessage = String.join("\n", e.getMessage(), String.join(" ", "Response body:", String.valueOf((Object) response.body)));
                    entraGroupIdToDetailMap.put(requestIdToGroupIdMap.get(response.id), new GroupDetailResponse(false, "", fullErrorMessage));
                }
            }
        }

        return entraGroupIdToDetailMap;
    }

    /**
     * Returns DSS group name to its list of Entra group names, read from the second input dataset.
     * It does this only when the recipe has exactly two predecessors and both column parameters
     * are set; otherwise it returns an empty immutable map. Each Entra value must be a JSON array
     * of strings. For example, a row with dss "analysts" and entra "[\"Finance\",\"Ops\"]" gives
     * {"analysts": ["Finance","Ops"]}. A malformed value throws and fails the run.
     */
    @VisibleForTesting
    Map<String, List<String>> getManualMapping(FlowRecipe recipe, RunnableSubgraph subgraph, InfoMessage.InfoMessages messages) throws Exception {
        if (recipe.getPredecessors().size() == 2 && recipe.getPredecessors().get(1) != null
                && !StringUtils.isEmpty(params.manualMappingDssGroupCol)
                && !StringUtils.isEmpty(params.manualMappingEntraGroupCol)) {

            // The mapping dataset is taken as the subgraph's single source dataset, with the
            // managed folder counted separately.
            Dataset inputDataset = subgraph.getSingleSourceDataset().getMandatory(datasetsDAO);

            SchemaColumn dssGroupsColumn = inputDataset.getSchema().getColumn(params.manualMappingDssGroupCol);
            SchemaColumn entraGroupsColumn = inputDataset.getSchema().getColumn(params.manualMappingEntraGroupCol);

            if(dssGroupsColumn == null) {
                throw new IllegalArgumentException("The specified DSS group column wasn't found in the dataset schema");
            }
            if(entraGroupsColumn == null) {
                throw new IllegalArgumentException("The specified Entra groups column wasn't found in the dataset schema");
            }

            // Keyed by DSS group, so when several rows name the same DSS group only the last row
            // read is kept, and the list below holds just that row's groups.
            Map<String, String> manualMappingData = getManualMappingData(inputDataset, dssGroupsColumn, entraGroupsColumn, messages, subgraph);

            Map<String, List<String>> result = new HashMap<>();
            for (Map.Entry<String, String> rowValues : manualMappingData.entrySet()) {
                List<String> entraGroupList = extractGroupList(rowValues.getValue());
                result.computeIfAbsent(rowValues.getKey(), key -> new ArrayList<>()).addAll(entraGroupList);
            }

            return result;
        }

        return Map.of();
    }

    /**
     * Streams every selected row of the mapping dataset through an in-place output and collects
     * DSS group to raw Entra text. Rows missing either value are not stored; each produces one
     * warning describing which side was empty.
     */
    private Map<String, String> getManualMappingData(Dataset inputDataset, SchemaColumn dssGroupsColumn, SchemaColumn entraGroupsColumn, InfoMessage.InfoMessages messages, RunnableSubgraph subgraph) throws Exception {
        Map<String, String> manualMappingData = new HashMap<>();

        try (DatasetHandler inputHandler = (DatasetHandler) inputDataset.buildHandler(authCtx)) {
            UniversalSingleThreadPusher threadPush = new UniversalSingleThreadPusher(authCtx, inputDataset, new ProcessorOutput() {
                @Override
                public void emitRow(Row row) {
                    // Column objects come from the shared factory by name, matching the names the
                    // pusher uses when building rows.
                    String dssGroupValue = row.get(cf.getColumn(dssGroupsColumn.getName()));
                    String entraGroupsValue = row.get(cf.getColumn(entraGroupsColumn.getName()));

                    if (dssGroupValue == null) {
                        if (entraGroupsValue == null) {
                            messages.addMessage(InfoMessage.warning(RecipeCodes.WARN_RECIPE_LIST_ACCESS_MANUAL_MAPPING_EMPTY_VALUES, "Empty DSS and Entra group values were found on the same row"));
                        } else {
                            messages.addMessage(InfoMessage.warning(RecipeCodes.WARN_RECIPE_LIST_ACCESS_MANUAL_MAPPING_EMPTY_DSS_GROUP, "Empty DSS group value for the associated Entra groups: " + entraGroupsValue));
                        }
                    } else if (entraGroupsValue == null) {
                        messages.addMessage(InfoMessage.warning(RecipeCodes.WARN_RECIPE_LIST_ACCESS_MANUAL_MAPPING_EMPTY_ENTRA_GROUP, "Empty Entra groups value for the associated DSS group: " + dssGroupValue));
                    } else {
                        manualMappingData.put(dssGroupValue, entraGroupsValue);
                    }
                }

                // These callbacks are unused here; only emitRow collects data.
                @Override public void setMaxMemoryUsed(long size) {}
                @Override public void cancel() {}
                @Override public void lastRowEmitted() {}
            }, cf, rf, true);

            StreamableDatasetSelection full = StreamableDatasetSelection.full();
            // A partitioned mapping dataset is read only on the partitions selected for this run;
            // an unpartitioned one is read in full.
            if(inputDataset.getPartitioningSchema().isPartitioned()) {
                full.withSelectedPartitions(subgraph.getSourcePartitions(subgraph.getSingleSourceDataset()));
            }
            threadPush.setDatasetSelection(full);
            threadPush.push();
        }

        return manualMappingData;
    }

    /**
     * Parses a JSON array of strings into a list. A null argument or a JSON null literal raises
     * IllegalArgumentException, and any syntax error is rethrown with an example of the expected
     * format.
     */
    private List<String> extractGroupList(String entraGroups) {
        if(entraGroups == null) {
            throw new IllegalArgumentException("Entra group list cannot be null");
        }

        Gson gson = new Gson();
        Type listType = new TypeToken<List<String>>(){}.getType();

        try {
            List<String> entraGroupsList = gson.fromJson(entraGroups, listType);

            if(entraGroupsList == null){
                throw new IllegalArgumentException("Entra group list cannot be null");
            }

            return entraGroupsList;
        }
        catch (JsonSyntaxException e) {
            throw new IllegalArgumentException("The Entra groups column must contain a list of values, for instance [\"Entra group 1\", \"Entra group 2\"]", e);
        }
    }

    /**
     * Takes the first source of the subgraph as the managed folder; a first source of another kind
     * fails the cast with ClassCastException.
     */
    private FlowManagedFolder getFlowManagedFolder(RunnableSubgraph subgraph) {
        List<? extends FlowComputable> sources = subgraph.getSources();
        if(sources.isEmpty()) {
            throw new IllegalStateException("Recipe graph can't be empty");
        }

        FlowManagedFolder flowManagedFolder = (FlowManagedFolder) sources.get(0);
        if(flowManagedFolder == null) {
            throw new IllegalStateException("Flow managed folder can't be null");
        }

        return flowManagedFolder;
    }

    /**
     * Looks up the connection named in the folder's resolved config under the caller's auth
     * context and builds a client with its proxy settings. Each call returns a new client that the
     * caller must close.
     */
    private SharePointOnlineConnection.SharePointOnlineClient getSharepointOnlineClient(ManagedFolderHandler managedFolderHandler) throws IOException, DKUSecurityException {
        AbstractFSDatasetHandler.AbstractFSConfig resolvedConfig = managedFolderHandler.getResolvedConfig();
        SharePointOnlineConnection connection = ConnectionsDAO.get().getMandatoryConnectionAs(authCtx, resolvedConfig.connection, SharePointOnlineConnection.class);
        ProxySettings proxySettings = connection.getProxySettings();

        return connection.getSharePointOnlineClient(authCtx, proxySettings);
    }

    /**
     * Opens the single output on the first target dataset's target partition. When the mode is
     * OVERWRITE and the handler does not clear on its own, the partition is cleared here if the
     * handler supports it, and the mode becomes APPEND. This way the streamer never clears again
     * between partitions. The handler is closed before the streamer is created.
     */
    private ProcessorOutput getProcessorOutput(RunnableSubgraph subgraph, FlowRecipe recipe) throws Exception {
        FlowDataset outputFD = (FlowDataset) subgraph.getTargetsDatasets().get(0);
        Dataset outputDS = outputFD.getMandatory(datasetsDAO);
        Partition targetPartition = subgraph.getTargetPartition(outputFD);

        SerializedRecipe.RecipeOutput recipeOutput = recipe.getModel().getSingleOutput("main");
        Output.WriteMode writeMode = recipeOutput.getWriteMode();

        try (DatasetHandler outputDatasetHandler = DatasetHandlerFactory.build(authCtx, outputDS)){
            if (writeMode == Output.WriteMode.OVERWRITE && !outputDatasetHandler.outputHandlesClear()) {
                if (outputDatasetHandler.getMeta().handlesClearForOverwriteMode()) {
                    outputDatasetHandler.clearPartitions(Lists.newArrayList(targetPartition));
                }
                writeMode = Output.WriteMode.APPEND;
            }
        }

        WarningsContext warnContext = activity.warnContext;
        ToDatasetStreamer streamer = ToDatasetStreamer.newWithAutoBucketing(authCtx, outputDS, targetPartition, cf, warnContext, writeMode);
        return streamer.getAsOutput();
    }

    /**
     * Builds Entra group name to DSS group names. Azure AD sourced DSS groups contribute their
     * configured Entra names only when Azure AD is enabled and groups are retrievable by everybody
     * or the user is an admin. A DSS group named in the manual mapping loses its configured names,
     * so the manual entry replaces them. For example, DSS group "sales" with ["Sales-EU"] and
     * manual {"analysts": ["Finance"]} give {"Sales-EU": ["sales"], "Finance": ["analysts"]}.
     */
    private Map<String, List<String>> getEntraToDssGroupMap(Map<String, List<String>> manualMapping, InfoMessage.InfoMessages messages) throws IOException {
        Map<String, List<String>> entraToDSSGroupMap = new HashMap<>();
        GeneralSettingsDAO.GeneralSettings generalSettings =  generalSettingsDAO.getUnsafeAutoTXN();

        Set<String> dssGroupsFoundInManualMapping = new HashSet<>();
        boolean dssGroupsRead = false;

        if(generalSettings != null && generalSettings.azureADSettings != null && generalSettings.azureADSettings.isEnabled() &&
                (generalSettings.azureADSettings.azureADGroupsRetrievableBy == AzureADSettings.AzureADGroupsRetrievableBy.EVERYBODY ||
                        authCtx.isAdmin())) {
            List<UsersDAO.Group> allGroups;
            // DSS groups are listed inside a read transaction; dssGroupsRead is set only when this
            // succeeds and gates the spelling check below.
            try(Transaction t = transactionService.retrieveOrBeginRead()) {
                allGroups = usersDAO.listGroups();
                dssGroupsRead = true;
            }
            List<UsersDAO.Group> azureADGroups = allGroups.stream().filter(g -> g.sourceType == UserSourceType.AZURE_AD).toList();

            for(UsersDAO.Group dssGroup : azureADGroups) {
                if(!manualMapping.containsKey(dssGroup.name)) {
                    for(String entraGroup : dssGroup.azureADGroupNames) {
                        entraToDSSGroupMap.computeIfAbsent(entraGroup, key -> new LinkedList<>()).add(dssGroup.name);
                    }
                }
            }
            // Checked against all DSS groups, not only Azure AD ones, so a manual key naming a
            // local group is not reported.
            dssGroupsFoundInManualMapping = allGroups.stream().filter(g -> manualMapping.containsKey(g.name)).map(g -> g.name).collect(Collectors.toSet());
        }

        List<String> misspelledDssGroups = new ArrayList<>();
        for(Map.Entry<String, List<String>> dssGroupManualMapping : manualMapping.entrySet()) {

            // Without the DSS group list no name can be verified, so no warning is produced in
            // that case.
            if(dssGroupsRead && !dssGroupsFoundInManualMapping.contains(dssGroupManualMapping.getKey())) {
                misspelledDssGroups.add(dssGroupManualMapping.getKey());
            }

            for(String entraGroup : dssGroupManualMapping.getValue()) {
                entraToDSSGroupMap.computeIfAbsent(entraGroup, key -> new LinkedList<>()).add(dssGroupManualMapping.getKey());
            }
        }

        if(dssGroupsRead && !misspelledDssGroups.isEmpty()) {
            String groupsForMessage = String.join(", ", misspelledDssGroups);
            messages.addMessage(InfoMessage.warning(RecipeCodes.WARN_RECIPE_LIST_ACCESS_MANUAL_MAPPING_BAD_DSS_GROUP, "The following DSS group(s) specified in the manual mapping couldn't be found in DSS: " + groupsForMessage));
        }

        return entraToDSSGroupMap;
    }

    /**
     * Emits one row for each file with permission entries. Each success is resolved to a display
     * name, and that name looks up DSS groups prefixed with "dss_group:". Failed lookups and
     * failed permission records add their error text. An id absent from the detail map is only
     * logged. For example, {(true,"g1"), (false,null,"{x}")} with g1 → "Finance" and Finance →
     * ["analysts"] gives entra ["Finance"], dss ["dss_group:analysts"] and errors ["{x}"].
     */
    private void emitRows(Map<String, Set<PermissionResponse>> fileToPermissionMap, Map<String, List<String>> entraGroupDssGroupMap, Map<String, GroupDetailResponse> entraGroupIdDetailMap, ProcessorOutput out) throws Exception {
        for(Map.Entry<String, Set<PermissionResponse>> filePathToGroupIds : fileToPermissionMap.entrySet()) {
            Set<String> entraGroupNames = new HashSet<>();
            Set<String> dssGroupNames = new HashSet<>();
            Set<String> errorDetails = new HashSet<>();

            // Get the entra group's names (and the corresponding DSS groups) and the errors
            for(PermissionResponse permission : filePathToGroupIds.getValue()) {
                if(permission == null) continue;

                if(permission.isSuccess) {
                    GroupDetailResponse entraGroupDetailResponse = entraGroupIdDetailMap.get(permission.groupId);

                    if(entraGroupDetailResponse == null) {
                        logger.warn("Entra group detail is null for the entra group ID: " + permission);
                        continue;
                    }

                    if(entraGroupDetailResponse.isSuccess) {
                        entraGroupNames.add(entraGroupDetailResponse.name);

                        // The mapping is keyed by display name, not by id, so two Entra groups
                        // sharing a name share their DSS groups.
                        if(entraGroupDssGroupMap.containsKey(entraGroupDetailResponse.name)) {
                            List<String> prefixedDssGroups = entraGroupDssGroupMap.get(entraGroupDetailResponse.name).stream().map(e -> "dss_group:" + e).toList();
                            dssGroupNames.addAll(prefixedDssGroups);
                        }
                    }
                    else {
                        errorDetails.add(entraGroupDetailResponse.error);
                    }
                }
                else {
                    errorDetails.add(permission.error);
                }
            }

            emitRow(out, filePathToGroupIds.getKey(), entraGroupNames, dssGroupNames, errorDetails);
        }
    }

    /**
     * Writes four string columns; each set is serialized as a JSON array, so an empty set becomes
     * "[]". HashSet order is not stable, so element order may differ between runs.
     */
    private void emitRow(ProcessorOutput out, String path, Set<String> entraGroupNames, Set<String> dssGroupNames, Set<String> errorDetails) throws Exception {
        Gson gson = new Gson();
        Row row = rf.row();
        row.put(cf.column("path"), path);
        row.put(cf.column("entra_groups"), gson.toJson(entraGroupNames));
        row.put(cf.column("dss_groups"), gson.toJson(dssGroupNames));
        row.put(cf.column("error_details"), gson.toJson(errorDetails));
        out.emitRow(row);
    }

    @Override
    public void notifyBeforeAborting() {}
    private static final DKULogger logger = DKULogger.getLogger("dku.flow.recipe.executor.stream.list_access");
}
