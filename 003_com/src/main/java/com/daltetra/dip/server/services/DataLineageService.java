/*
 * Computes and stores column-level data lineage and uses it to find and email data stewards.
 * Manual lineage edits are saved as patches on output datasets, together with a dependencies hash
 * on the recipe. The public _NT entry points check access and the column, then run a breadth-first
 * traversal that queues GraphNodeWithContext items per project and drains each project's items
 * inside one read transaction. A recipe's relations come from its auto-computed lineage, are
 * patched with the manual diffs, and are then given a lineage state by comparing the stored hash
 * with a freshly computed one. The data-steward methods reuse that traversal with TRAVERSE_ALL.
 * They classify each dataset as visible or hidden for the caller and then send one templated email
 * per recipient.
 */
package com.daltetra.dip.server.services;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.DKUApp;
import com.daltetra.dip.SmartObjectRef;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.coremodel.Zone;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.dao.RecipesDAO;
import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.dao.UsersDAO;
import com.daltetra.dip.dataflow.FlowGraphService;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.ProjectFlowGraph;
import com.daltetra.dip.dataflow.RecipeRunnableSubgraph;
import com.daltetra.dip.dataflow.graph.FlowDataset;
import com.daltetra.dip.dataflow.graph.FlowRecipe;
import com.daltetra.dip.dataflow.graph.FlowSavedModel;
import com.daltetra.dip.dataflow.graph.GraphNode;
import com.daltetra.dip.datalineage.ColumnRelation;
import com.daltetra.dip.datalineage.ColumnRelationDiff;
import com.daltetra.dip.datalineage.LineageState;
import com.daltetra.dip.datalineage.ManualDataLineage;
import com.daltetra.dip.datalineage.RecipeLineage;
import com.daltetra.dip.datalineage.RecipeManualLineageConfig;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.recipes.RecipeMeta;
import com.daltetra.dip.recipes.RecipeRegistry;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.server.datasets.DataStewardService;
import com.daltetra.dip.server.datasets.DatasetSaveService;
import com.daltetra.dip.server.notifications.EmailNotificationsSender;
import com.daltetra.dip.server.notifications.MarkupFormatter;
import com.daltetra.dip.server.notifications.MarkupFormattersService;
import com.daltetra.dip.server.notifications.VariableLookup;
import com.daltetra.dip.server.notifications.backend.TaggableObjectChangedEvent;
import com.daltetra.dip.server.notifications.emails.MessageContentBuilder;
import com.daltetra.dip.server.notifications.emails.TemplatedContent;
import com.daltetra.dip.server.notifications.markups.Markup;
import com.daltetra.dip.server.recipes.RecipeSaveService;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.util.DatasetLocUtils;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.Pair;
import com.daltetra.dss.shadelib.com.google.common.collect.Streams;
import com.daltetra.j2ts.annotations.UIModel;
import com.google.common.collect.Sets;

import java.io.File;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Injected collaborators are the only fields. Every traversal builds its own GraphNodes, visited
 * set and queue as locals, so concurrent calls share no mutable state held here.
 */
@Service
public class DataLineageService {

    @Autowired
    private ProjectsService projectsService;
    @Autowired
    private DatasetsDAO datasetsDAO;
    @Autowired
    private RecipesDAO recipesDAO;
    @Autowired
    private FlowGraphService flowGraphService;
    @Autowired
    private TransactionService transactionService;
    @Autowired
    private DatasetSaveService datasetSaveService;
    @Autowired
    private RecipeSaveService recipeSaveService;
    @Autowired
    private DataStewardService dataStewardService;
    @Autowired
    private UsersDAO usersDAO;
    /**
     * Supplies the HTML markup formatter that turns dataset references into links inside
     * notification emails.
     */
    @Autowired
    private MarkupFormattersService linksService;

    /**
     * Saves manual lineage for a recipe. Each output dataset's stored patch is replaced, not
     * merged, by the submitted diff list. The recipe's manual config is then refreshed with a new
     * dependencies hash and the ignore flag. A missing dataset or recipe is logged and skipped
     * rather than failing. Returns true when at least one dataset or the recipe was saved. It
     * opens no transaction of its own, unlike the _NT methods.
     */
    public boolean updateManualColumnRelations(
        AuthCtx authCtx,
        String projectKey,
        Map<String, ManualDataLineage> manualDataLineages,
        boolean ignoreAutoComputedLineage,
        String recipeName)
    throws Exception {

        boolean updated = false;

        for (Map.Entry<String, ManualDataLineage> entry : manualDataLineages.entrySet()) {
            String outputDataset = entry.getKey();
            List<ColumnRelationDiff> relationsDiff = entry.getValue().columnRelationsPatch;

            // Looked up per map key. An unknown key only logs, so the other datasets in the same
            // call are still processed.
            SerializedDataset serializedOutputDataset = datasetsDAO.getOrNull(projectKey, outputDataset);
            if (serializedOutputDataset == null) {
                logger.info("Dataset '" + projectKey + "." + outputDataset + "' does not exist");
                continue;
            }

            ManualDataLineage currentManualLineage = serializedOutputDataset.getManualDataLineage();
            // A fresh object holding exactly the submitted diffs, so earlier stored diffs are
            // dropped. If the dataset had no lineage (null), the comparison below always differs
            // and a save happens, even for an empty patch.
            ManualDataLineage newManualLineage = new ManualDataLineage();
            newManualLineage.columnRelationsPatch.addAll(relationsDiff);

            if (!Objects.equals(currentManualLineage, newManualLineage)) {
                serializedOutputDataset.setManualDataLineage(newManualLineage);

                // The save carries a DATASET_MANUAL_DATA_LINEAGE_EDIT tagging event, so the change
                // is reported as a lineage edit rather than a generic dataset change.
                datasetSaveService.saveWithCustomEvent(
                    projectKey,
                    outputDataset,
                    serializedOutputDataset,
                    authCtx,
                    new TaggableObjectChangedEvent(
                        ITaggingService.TaggableType.DATASET,
                        projectKey,
                        outputDataset,
                        authCtx,
                        TaggableObjectChangedEvent.ActionType.DATASET_MANUAL_DATA_LINEAGE_EDIT
                    )
                );

                updated = true;
            }
        }

        // Runs even when no dataset changed, so toggling ignoreAutoComputedLineage, or a
        // dependencies hash that has moved, still leads to a recipe save.
        SerializedRecipe recipe = recipesDAO.getOrNullUnsafe(projectKey, recipeName);
        if (recipe == null) {
            logger.info("Recipe '" + projectKey + "." + recipeName + "' does not exist");
        } else {
            RecipeManualLineageConfig currentManualLineageConfig = recipe.manualLineageConfig;
            RecipeManualLineageConfig newManualLineageConfig = new RecipeManualLineageConfig();
            // Snapshot of the recipe payload and the connected dataset schemas at review time.
            // updateLineageState later recomputes the hash and compares it with this one to detect
            // edits made after the review.
            newManualLineageConfig.dependenciesHash = computeManualLineageDependenciesHash(projectKey, recipeName);
            newManualLineageConfig.ignoreAutoComputedLineage = ignoreAutoComputedLineage;
            if (!Objects.equals(currentManualLineageConfig, newManualLineageConfig)) {
                recipe.manualLineageConfig = newManualLineageConfig;
                recipeSaveService.save(authCtx, projectKey, recipe);
                updated = true;
            }
        }

        return updated;
    }

    /**
     * Returns the stored manual lineage of one dataset and never returns null: a dataset without
     * lineage yields an empty ManualDataLineage. A missing dataset raises
     * IllegalArgumentException, which passes through the IOException handler untouched.
     */
    public ManualDataLineage getManualColumnRelation_NT(String projectKey, String outputDataset) throws IllegalArgumentException, IOException {
        TransactionContext.assertNoAttachedTransaction();

        try (Transaction t = transactionService.beginRead()) {
            SerializedDataset sd = datasetsDAO.getOrNull(projectKey, outputDataset);
            if (sd == null)
                throw new IllegalArgumentException("Dataset '" + projectKey + "." + outputDataset + "' does not exist");

            ManualDataLineage manualDataLineage = sd.getManualDataLineage();
            return Objects.requireNonNullElseGet(manualDataLineage, ManualDataLineage::new);
        } catch (IOException e) {
            // Only read failures are logged here before being rethrown to the caller.
            logger.warn("Failed to get manual data lineage on dataset " + projectKey + "." + outputDataset);
            throw e;
        }
    }

    /**
     * Pairs a flow node with its flow zone and an exposure flag. Equality and hashing use all
     * three fields.
     */
    public static class EnrichedGraphNode<T extends GraphNode> {
        public T node;
        public @Nullable Zone zone;
        /**
         * For datasets, true when the dataset is exposed to at least one other project. Recipes
         * are always stored with false and a null zone.
         */
        public boolean isExposed;

        public EnrichedGraphNode(T node, @Nullable Zone zone, boolean isExposed) {
            this.node = node;
            this.zone = zone;
            this.isExposed = isExposed;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            EnrichedGraphNode<?> that = (EnrichedGraphNode<?>) o;
            return isExposed == that.isExposed && Objects.equals(node, that.node) && Objects.equals(zone, that.zone);
        }

        @Override
        public int hashCode() {
            return Objects.hash(node, zone, isExposed);
        }

        @Override
        public String toString() {
            return "EnrichedGraphNode{" +
                "node=" + node +
                ", zone=" + zone +
                ", isExposed=" + isExposed +
                '}';
        }
    }

    /**
     * Per-dataset traversal metadata, used by getDataStewardsInLineage_NT to decide on which side
     * a dataset lies and whether the caller may see it.
     */
    public static class DatasetLocInfo {
        /**
         * Set once, by the first discovery through computeIfAbsent. A dataset later reached from
         * the other direction keeps its first side.
         */
        public Direction direction;
        /**
         * Every project context through which the dataset was reached. The dataset counts as
         * readable when any of these projects grants read access.
         */
        public Set<String> contextProject;

        public DatasetLocInfo(Direction direction) {
            this.direction = direction;
            this.contextProject = new HashSet<>();
        }
    }

    /**
     * Reachable nodes and details about them. Their 'fullId' is used as a Map key for faster access.
     */
    public static class GraphNodes {
        /**
         * The size of this map is the counter compared against maxNbDatasets on every pop.
         */
        public Map<String, EnrichedGraphNode<FlowDataset>> flowDatasetsByFullId = new HashMap<>();
        public Map<String, EnrichedGraphNode<FlowRecipe>> flowRecipeByFullId = new HashMap<>();
        /**
         * Filled only for datasets that passed the read check, or for every dataset under
         * TRAVERSE_ALL.
         */
        public Map<String, DatasetLocInfo> datasetLocInfoByFulllId = new HashMap<>();
        /**
         * Relations matched while walking through recipes. Their indirect flag is set to null once
         * the traversal ends.
         */
        public Set<ColumnRelation> columnRelations = new HashSet<>();
        /**
         * Cache that lets each recipe's lineage be computed once per traversal, even when the
         * recipe is reached from several datasets or in both directions.
         */
        public Map<String, RecipeColumnRelations> recipeColumnRelationsByRecipeFullId = new HashMap<>();
        /**
         * Filled only when a recipe is entered from a dataset, because that is the only place
         * getNextNodesToVisitForRecipe computes relations.
         */
        public Map<String, LineageState> lineageStateByRecipeFullId = new HashMap<>();
        /**
         * The effective limit used by the traversal, returned so callers can compare it with the
         * number of datasets found.
         */
        public int maxNbDatasets;
    }

    /**
     * Validates that the caller can read the dataset from the context project and that the column
     * exists, then traverses with the default STOP_ON_NO_READ_PERMISSION mode.
     */
    public GraphNodes getGraphNodes_NT(AuthCtx authCtx, String contextProjectKey, String projectKey, String dataset, String column, Integer maxDatasetCount) throws Exception {
        TransactionContext.assertNoAttachedTransaction();

        ProjectFlowGraph projectFlowGraph;
        try (Transaction t = transactionService.beginRead()) {
            // Checks that the dataset is accessible and it has the selected column
            projectsService.failIfNoDatasetReadUseAccess(authCtx, AnyLoc.resolveSmart(projectKey, dataset), contextProjectKey);

            // The column check runs before any traversal, so a wrong column fails with
            // IllegalArgumentException instead of producing an empty graph.
            Schema schema = datasetsDAO.getMandatoryUnsafe(projectKey, dataset).getSchema();
            if (!schema.hasColumn(column)) {
                throw new IllegalArgumentException("Dataset '" + dataset + "' does not contain column '" + column + "'.");
            }

            // The graph is loaded inside the transaction but used after it closes, only to look up
            // the starting node.
            projectFlowGraph = flowGraphService.getProjectGraphUnsafe(contextProjectKey);
        }

        // Use a standalone node when the dataset is not part of the context project's flow
        FlowDataset flowDataset = projectFlowGraph.getDataset(projectKey, dataset);
        // A standalone node only carries the full name. Processing a dataset looks it up again in
        // its owning project's graph, so its links are still found there.
        if (flowDataset == null) {
            flowDataset = new FlowDataset(DatasetLocUtils.resolveSmart(projectKey, dataset).getFullName());
        }

        return getGraphNodes_NT(authCtx, flowDataset, Sets.newHashSet(column), contextProjectKey, maxDatasetCount);
    }

    /**
     * Outcome of a notification run: recipients mailed, and recipients skipped or failed.
     */
    @UIModel
    public static class EmailStatus {
        int successCount;
        int failCount;
    }

    /**
     * Request for a column-change notification. direction selects which owned datasets are listed
     * and which subject is used. userRecipients are logins.
     */
    public static class SendDataStewardsNotificationEmailParams {
        public String contextProjectKey;
        public String datasetSmartName;
        public String column;
        public List<String> userRecipients;
        public DataStewardLocation direction;
        public String message;
        /**
         * When true, stewards who own only hidden datasets on the chosen side are added as
         * recipients, and their hidden datasets are listed in the mail.
         */
        public boolean includeHiddenDataStewards = false;
    }

    /**
     * Rebuilds the steward lineage for the column, then mails each recipient separately. A
     * recipient missing from the lineage, deleted, or without an email increments failCount
     * without an exception. A thrown exception is counted and the first one is kept. It is
     * rethrown only when nobody succeeded. Example: three recipients, one without email and two
     * throwing, gives successCount 0 and failCount 3, and the first exception is thrown. If one of
     * them had succeeded, the status 1/2 is returned instead.
     */
    public EmailStatus sendDataStewardColumnChangeNotification_NT(AuthCtx authCtx, SendDataStewardsNotificationEmailParams sendMailParams) throws Exception {
        File templateFile = ApplicationConfigurator.getResourceFile("notifications", "data-steward-dataset-notification-email.ftl");
        MarkupFormatter markupFormatter = linksService.getMarkupFormatter(Markup.HTML);
        DatasetLocUtils.DatasetLoc datasetLoc = DatasetLocUtils.resolveSmart(sendMailParams.contextProjectKey, sendMailParams.datasetSmartName);
        Map<String, DataStewardLineageInfo> dataStewardsLineage = getDataStewardsInLineage_NT(authCtx, sendMailParams.contextProjectKey, datasetLoc.getProjectKey(), datasetLoc.getName(), sendMailParams.column);

        // Copy into a set, so a login both listed explicitly and added as a hidden steward
        // receives one mail.
        Set<String> finalRecipients = new HashSet<>(sendMailParams.userRecipients);

        if (sendMailParams.includeHiddenDataStewards) {
            // Keeps stewards with hidden datasets on the requested side, excluding the sender's
            // own login. BOTH looks at the concatenation of both hidden lists.
            final List<String> hiddenDatastewards = dataStewardsLineage.values().stream()
                .filter(ds -> !getDatastewardHiddenDatasetsOnLocation(ds, sendMailParams.direction).isEmpty() && !authCtx.getAssociatedDSSUser().equals(ds.login))
                .map(ds -> ds.login)
                .collect(Collectors.toList());
            finalRecipients.addAll(hiddenDatastewards);
        }

        String projectName;
        try (Transaction t = transactionService.beginRead()) {
            // Name of the dataset's own project, which can differ from the context project when
            // the dataset comes from another project.
            projectName = projectsService.getMandatoryUnsafe(datasetLoc.getProjectKey()).name;
        }

        // Settings are built here rather than loaded. Only enabled and the subject are set, and
        // the same object is used for every recipient.
        UserSettingsService.EmailNotificationsSettings params = new UserSettingsService.EmailNotificationsSettings();
        params.enabled = true;
        params.subject = getSubjectForLocation(sendMailParams.direction, authCtx.getAssociatedDSSUser());

        EmailStatus status = new EmailStatus();
        EmailNotificationsSender sender = new EmailNotificationsSender();

        Exception firstException = null;
        for (String userLogin : finalRecipients) {
            try {
                final DataStewardLineageInfo dataSteward = dataStewardsLineage.get(userLogin);
                if (dataSteward == null) {
                    // Only logins found in the lineage map can be mailed, because the steward's
                    // email and owned datasets come from that map.
                    logger.warn("user: " + userLogin + " is not in lineage of dataset + " + datasetLoc.getFullName());
                    status.failCount++;
                    continue;
                }
                if (dataSteward.isDeleted) {
                    logger.warn("Could not send mail to data steward: " + userLogin + " is deleted");
                    status.failCount++;
                    continue;
                }
                if (dataSteward.email == null) {
                    logger.warn("user: " + userLogin + " has no associated email");
                    status.failCount++;
                    continue;
                }

                AuthCtx dataStewardAuthCtx;

                try (Transaction t = transactionService.beginRead()) {
                    UsersDAO.User recipientUser = usersDAO.getOrNullUnsafe(dataSteward.login);
                    // The recipient's own auth context, so the listed datasets and origin details
                    // are filtered by the recipient's permissions, not the sender's.
                    dataStewardAuthCtx = DSSAuthCtx.forUserLogin(recipientUser);
                }

                // Impacted datasets are computed per recipient, because both their ownership and
                // their permissions differ.
                Set<String> impactedDatasets = computeDataStewardImpactedDatasets(dataSteward, dataStewardAuthCtx, sendMailParams.direction, sendMailParams.includeHiddenDataStewards);
                String body = makeBody(templateFile, authCtx.getAssociatedDSSUser(), dataStewardAuthCtx,  projectName, datasetLoc, sendMailParams.column, impactedDatasets, sendMailParams.message,  markupFormatter);
                sender.sendToUser(authCtx, dataSteward.email, params, body);
                status.successCount++;
            } catch (Exception e) {
                status.failCount++;
                if (firstException == null) {
                    firstException = e;
                }
                logger.warn("Could not send email to user: " + userLogin, e);
            }
        }

        // Partial success returns the status, so callers see a thrown exception only when every
        // attempt failed and at least one of them threw.
        if (status.successCount == 0 && firstException != null) {
            throw firstException;
        }

        return status;


    }

    /**
     * Gathers the steward's owned datasets for the chosen side or sides, with hidden ones only on
     * request. It then keeps only datasets whose project grants the recipient READ_CONF. Any
     * exception from the permission check drops that dataset silently.
     */
    private Set<String> computeDataStewardImpactedDatasets(DataStewardLineageInfo dataSteward, AuthCtx datastewardAuthCtx, DataStewardLocation location, boolean shouldIncludeHiddenDatastewards) throws IOException {
        Set<String> impactedDatasets = new HashSet<>();

        if (location == DataStewardLocation.UPSTREAM || location == DataStewardLocation.BOTH) {
            impactedDatasets.addAll(dataSteward.ownedUpstreamDatasets);
            if (shouldIncludeHiddenDatastewards) {
                impactedDatasets.addAll(dataSteward.ownedHiddenUpstreamDatasets);
            }
        }

        if (location == DataStewardLocation.DOWNSTREAM || location == DataStewardLocation.BOTH) {
            impactedDatasets.addAll(dataSteward.ownedDownstreamDatasets);
            if (shouldIncludeHiddenDatastewards) {
                impactedDatasets.addAll(dataSteward.ownedHiddenDownstreamDatasets);
            }
        }

        try (Transaction t = transactionService.beginRead()) {
            // Entries are full names, hence resolveFull. A name that fails to resolve also ends in
            // the catch and is dropped.
            impactedDatasets = impactedDatasets.stream().filter((dataset) -> {
                try {
                    AnyLoc loc = AnyLoc.resolveFull(dataset);
                    projectsService.checkPerm(datastewardAuthCtx, loc.getProjectKey(), Privileges.ProjectLevelPrivilegeType.READ_CONF);
                    return true;
                } catch (Exception e) {
                    return false;
                }
            }).collect(Collectors.toSet());
        }

        return impactedDatasets;
    }

    /**
     * Hidden datasets of a steward for a side. BOTH falls into the default branch and gets a new
     * list, downstream first, whose only use in this class is an emptiness check.
     */
    List<String> getDatastewardHiddenDatasetsOnLocation(DataStewardLineageInfo datastewardLineageInfo, DataStewardLocation location) {
        switch (location) {
            case UPSTREAM:
                return datastewardLineageInfo.ownedHiddenUpstreamDatasets;
            case DOWNSTREAM:
                return datastewardLineageInfo.ownedHiddenDownstreamDatasets;
            default:
                return Stream.concat(datastewardLineageInfo.ownedHiddenDownstreamDatasets.stream(), datastewardLineageInfo.ownedHiddenUpstreamDatasets.stream()).collect(Collectors.toList());
        }
    }

    /**
     * UPSTREAM gets the inquiry wording. DOWNSTREAM and BOTH share the information wording.
     */
    private String getSubjectForLocation(DataStewardLocation location, String sender) {
        switch (location) {
            case UPSTREAM:
                return "Daltetra - Column Lineage Inquiry from " + sender;
            default:
                return "Daltetra - Information on Lineage from " + sender;
        }
    }

    /**
     * Builds the template variables and renders the email body. Origin project, dataset link and
     * column are added only when the recipient has READ_CONF on the dataset's project. A
     * DKUSecurityException skips them and the template renders without them, while other
     * exceptions propagate.
     */
    private String makeBody(File templateFile, String sender, AuthCtx recipientUserAuthCtx, String projectName, AnyLoc datasetLoc, String column, Collection<String> impactedDatasets, String message, MarkupFormatter markupFormatter) throws Exception {
        VariableLookup lookup = new VariableLookup();
        lookup.addVariable("sender", sender);
        lookup.addVariable("recipient", recipientUserAuthCtx.getAssociatedDSSUser());

        try (Transaction t = transactionService.beginRead()) {
            projectsService.checkPerm(recipientUserAuthCtx, datasetLoc.getProjectKey(), Privileges.ProjectLevelPrivilegeType.READ_CONF);

            lookup.addVariable("originProject", projectName);
            // Rendered as a markup link through the HTML formatter, not as plain text.
            lookup.addVariable("originDataset", markupFormatter.dataset(datasetLoc.getProjectKey(), datasetLoc.getId(), null));
            lookup.addVariable("originColumn", column);
        } catch (DKUSecurityException e) {
            // don't authorize to send info if not viewer on the project
        }

        // Blank covers null, empty and whitespace-only messages, so none of these adds the
        // variable.
        if (!StringUtils.isBlank(message)) {
            lookup.addVariable("personalizedMessage", message);
        }
        // Each impacted dataset name is parsed as a smart name into a project key and id, then
        // rendered as a link.
        lookup.addVariable("impactedDatasets", impactedDatasets.stream().map(impactedDataset -> {
            SmartObjectRef smartObjectRef = SmartObjectRef.fromSmartName(ITaggingService.TaggableType.DATASET, impactedDataset);

            return  markupFormatter.dataset(smartObjectRef.projectKey, smartObjectRef.objectId,  null);
        }).toList());

        MessageContentBuilder.ExpandedTemplate expandedTemplate = new MessageContentBuilder(lookup).buildMessage(new TemplatedContent(), templateFile);
        return expandedTemplate.message;
    }

    /**
     * Finds, for the given column, every dataset on its lineage together with the steward who owns
     * it. Results are grouped by steward login and split into upstream, downstream, visible and
     * hidden lists. The steward is the explicit dataSteward, otherwise the last author in the
     * creation tag. A dataset with neither is skipped. A login without a user record becomes a
     * deleted placeholder with no email.
     */
    public Map<String, DataStewardLineageInfo> getDataStewardsInLineage_NT(AuthCtx authCtx, String contextProjectKey, String projectKey, String dataset, String column) throws Exception {
        TransactionContext.assertNoAttachedTransaction();

        ProjectFlowGraph projectFlowGraph;
        try (Transaction t = transactionService.beginRead()) {
            // Checks that the dataset is accessible and it has the selected column
            projectsService.failIfNoDatasetReadUseAccess(authCtx, AnyLoc.resolveSmart(projectKey, dataset), contextProjectKey);

            Schema schema = datasetsDAO.getMandatoryUnsafe(projectKey, dataset).getSchema();
            if (!schema.hasColumn(column)) {
                throw new IllegalArgumentException("Dataset '" + dataset + "' does not contain column '" + column + "'.");
            }

            projectFlowGraph = flowGraphService.getProjectGraphUnsafe(contextProjectKey);
        }

        // Use a standalone node when the dataset is not part of the context project's flow
        FlowDataset flowDataset = projectFlowGraph.getDataset(projectKey, dataset);
        if (flowDataset == null) {
            flowDataset = new FlowDataset(DatasetLocUtils.resolveSmart(projectKey, dataset).getFullName());
        }

        // TRAVERSE_ALL keeps unreadable datasets in the graph so they can be reported as hidden. A
        // null limit falls back to the hard maximum.
        GraphNodes lineageNodes = getGraphNodes_NT(authCtx, flowDataset, Sets.newHashSet(column), contextProjectKey, null, TraversalMode.TRAVERSE_ALL);

        // Only the start dataset and datasets at either end of a matched column relation are kept.
        // Other datasets attached to visited recipes are in the maps but do not carry the column.
        // Entries absent from either map are dropped.
        List<String> datasetsInLineage = Streams.concat(Stream.of(flowDataset.getFullId()),
                lineageNodes.columnRelations.stream().map(cr -> cr.inputDataset),
                lineageNodes.columnRelations.stream().map(cr -> cr.outputDataset))
            .distinct()
            .filter(fullId -> lineageNodes.flowDatasetsByFullId.containsKey(fullId) && lineageNodes.datasetLocInfoByFulllId.containsKey(fullId))
            .toList();

        final Map<String, DataStewardLineageInfo> datastewardsInfoByLogin = new HashMap<>();
        for (String fullId : datasetsInLineage) {
            final EnrichedGraphNode<FlowDataset> enrichedDataset = lineageNodes.flowDatasetsByFullId.get(fullId);
            final DatasetLocInfo locInfo = lineageNodes.datasetLocInfoByFulllId.get(fullId);
            DataStewardLineageInfo datastewardLineageInfo;
            final boolean canRead;

            // One short read transaction per dataset. An IOException skips only that dataset.
            try (Transaction t = transactionService.beginRead()) {
                SerializedDataset sd = enrichedDataset.node.getSerializedMandatoryUnsafe(datasetsDAO);
                String datastewardLogin;
                if (sd.dataSteward != null) {
                    datastewardLogin = sd.dataSteward;
                } else if (sd.creationTag != null && sd.creationTag.getLastAuthor() != null) {
                    datastewardLogin = sd.creationTag.getLastAuthor();
                } else {
                    logger.warn("No data steward associated to dataset " + enrichedDataset.node.getFullId());
                    // The dataset gets no steward entry. continue still closes the transaction
                    // through try-with-resources.
                    continue;
                }
                // Stewards are created once per login and shared across all the datasets they own.
                datastewardLineageInfo = datastewardsInfoByLogin.get(datastewardLogin);
                if (datastewardLineageInfo == null) {
                    datastewardLineageInfo = new DataStewardLineageInfo();

                    UsersDAO.User dataSteward = usersDAO.getOrNullUnsafe(datastewardLogin);
                    if (dataSteward == null) {
                        datastewardLineageInfo.login = datastewardLogin;
                        // Deleted stewards keep the raw login. The displayed name is marked, and
                        // the email stays null, so the sender later skips them.
                        datastewardLineageInfo.displayedName = datastewardLogin + " (deleted)";
                        datastewardLineageInfo.isDeleted = true;
                    } else {
                        datastewardLineageInfo.login = dataSteward.login;
                        datastewardLineageInfo.email = dataSteward.email;
                        datastewardLineageInfo.displayedName = dataSteward.displayName;
                        datastewardLineageInfo.isDeleted = false;
                    }

                    datastewardsInfoByLogin.put(datastewardLineageInfo.login, datastewardLineageInfo);
                }

                AnyLoc datasetOriginalLoc = AnyLoc.resolveFull(enrichedDataset.node.getFullName());
                // Readable when the caller has read-use access to the dataset from at least one
                // project context in which the traversal met it.
                canRead = locInfo.contextProject.stream().anyMatch(datasetLocProjectKey -> canReadDataset(datasetLocProjectKey, datasetOriginalLoc.getProjectKey(), datasetOriginalLoc.getId(), authCtx));
            } catch (IOException e) {
                logger.warn("Failed to read data steward for dataset " + enrichedDataset.node.getFullId(), e);
                continue;
            }

            // The start dataset is listed as visible on both sides, because access to it was
            // already checked on entry. It is also registered with UPSTREAM first, since that
            // direction is queued first.
            if (enrichedDataset.node.getFullName().equals(flowDataset.getFullName())) {
                datastewardLineageInfo.ownedUpstreamDatasets.add(enrichedDataset.node.getFullName());
                datastewardLineageInfo.ownedDownstreamDatasets.add(enrichedDataset.node.getFullName());
            } else if (Direction.UPSTREAM.equals(locInfo.direction)) {
                if (canRead) {
                    datastewardLineageInfo.ownedUpstreamDatasets.add(enrichedDataset.node.getFullName());
                } else {
                    datastewardLineageInfo.ownedHiddenUpstreamDatasets.add(enrichedDataset.node.getFullName());
                }
            } else if (Direction.DOWNSTREAM.equals(locInfo.direction)) {
                if (canRead) {
                    datastewardLineageInfo.ownedDownstreamDatasets.add(enrichedDataset.node.getFullName());
                } else {
                    datastewardLineageInfo.ownedHiddenDownstreamDatasets.add(enrichedDataset.node.getFullName());
                }
            }
        }

        return datastewardsInfoByLogin;
    }

    /**
     * Represents the ways we can react when we encounter a node/dataset the current user cannot read.
     */
    public enum TraversalMode {

        /**
         * Keep traversing the graph even if there is no read permission
         */
        TRAVERSE_ALL,
        /**
         * Stop traversal when we find a node with no read permissions
         */
        STOP_ON_NO_READ_PERMISSION
    }

    /**
     * Also fixes the start order: Direction.values() yields UPSTREAM first, so the upstream pass
     * of the start node is queued before the downstream one.
     */
    public enum Direction {
        /**
         * Travel upstream: the returned nodes are either predecessors, or predecessors
         * of predecessors, or predecessors of predecessors of predecessors, and so on...
         */
        UPSTREAM,
        /**
         * Travel downstream: the returned nodes are either successors, or successors
         * of successors, or successors of successors of successors, and so on...
         */
        DOWNSTREAM
    }

    @UIModel
    public enum DataStewardLocation {
        UPSTREAM,
        DOWNSTREAM,
        BOTH,
    }

    /**
     * Steward view built by getDataStewardsInLineage_NT. All lists hold dataset full names. The
     * hidden lists hold datasets the caller could not read in any context where they were reached.
     */
    public static class DataStewardLineageInfo {
        public String login;
        public String email;
        public String displayedName;
        public boolean isDeleted;
        public List<String> ownedUpstreamDatasets = new ArrayList<>();
        public List<String> ownedDownstreamDatasets = new ArrayList<>();
        public List<String> ownedHiddenUpstreamDatasets = new ArrayList<>();
        public List<String> ownedHiddenDownstreamDatasets = new ArrayList<>();

        /**
         * True when the steward owns upstream datasets, but only hidden ones.
         */
        public boolean isHiddenUpstreamDataSteward() {
            return !ownedHiddenUpstreamDatasets.isEmpty() && ownedUpstreamDatasets.isEmpty();
        }

        public boolean isHiddenDownstreamDataSteward() {
            return !ownedHiddenDownstreamDatasets.isEmpty() && ownedDownstreamDatasets.isEmpty();
        }

        /**
         * Example: no visible datasets on either side and hidden upstream [a] gives true. Any
         * single visible dataset gives false.
         */
        public boolean isHiddenDataSteward() {
            return ownedUpstreamDatasets.isEmpty() && ownedDownstreamDatasets.isEmpty() && (!ownedHiddenUpstreamDatasets.isEmpty() || !ownedHiddenDownstreamDatasets.isEmpty());
        }
    }

    @UIModel
    public static class DataStewardsLineageDTO {
        public List<DataStewardLineageDTO> visibleDatastewards = new ArrayList<>();
        public int hiddenDatastewardsBothCount;
        public int hiddenDatastewardsUpstreamCount;
        public int hiddenDatastewardsDownstreamCount;
    }

    @UIModel
    public static class DataStewardLineageDTO {
        public String login;
        public String email;
        public String displayedName;
        public boolean isDeleted;
        public List<String> ownedUpstreamDatasets = new ArrayList<>();
        public List<String> ownedDownstreamDatasets = new ArrayList<>();
    }

    /**
     * A traversal step: the node, the node it was reached from, the columns followed at this node,
     * the direction and the project context. A recipe relies on previousNode to know which dataset
     * led into it.
     */
    private static class GraphNodeWithContext {
        final @NonNull GraphNode node;
        final @NonNull String nodeFullId;
        final @Nullable GraphNode previousNode;
        final @Nullable String previousNodeFullId;
        final @NonNull Set<String> watchedColumns;
        final @NonNull Direction direction;
        /**
         * Project whose flow and permissions govern this step. It is also the grouping key in
         * NodesByProjectQueue.
         */
        final @NonNull String currentProjectKey;

        public GraphNodeWithContext(@NonNull GraphNode node, @Nullable GraphNode previousNode, @NonNull Set<String> watchedColumns, @NonNull Direction direction, @NonNull String currentProjectKey) {
            this.node = node;
            this.nodeFullId = node.getFullId();
            this.previousNode = previousNode;
            this.previousNodeFullId = previousNode != null ? previousNode.getFullId() : null;
            this.watchedColumns = watchedColumns;
            this.direction = direction;
            this.currentProjectKey = currentProjectKey;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            GraphNodeWithContext that = (GraphNodeWithContext) o;
            // Equality uses full ids instead of node objects and ignores currentProjectKey. The
            // same node, reached from the same previous node with the same columns and direction,
            // is visited once even when it comes from another project context.
            return Objects.equals(nodeFullId, that.nodeFullId) && Objects.equals(previousNodeFullId, that.previousNodeFullId) && Objects.equals(watchedColumns, that.watchedColumns) && direction == that.direction;
        }

        @Override
        public int hashCode() {
            return Objects.hash(nodeFullId, previousNodeFullId, watchedColumns, direction);
        }
    }

    /**
     * Pending steps, grouped by project context, so all steps of one project can be drained in one
     * transaction. A project's deque is removed as soon as it empties, so isEmpty means nothing is
     * pending at all.
     */
    private static class NodesByProjectQueue {
        final Map<String, Deque<GraphNodeWithContext>> nodesByProjectKey = new HashMap<>();
        @Nullable String currentProjectKey;

        NodesByProjectQueue(@NonNull String initialProjectKey) {
            currentProjectKey = initialProjectKey;
        }

        boolean isEmpty() {
            return nodesByProjectKey.isEmpty();
        }

        void clear() {
            nodesByProjectKey.clear();
        }

        boolean containsNodesForCurrentProject() {
            // A null or unknown current project finds no deque and gives false, which ends the
            // inner loop of the traversal.
            Deque<GraphNodeWithContext> queue = nodesByProjectKey.get(currentProjectKey);
            return queue != null && !queue.isEmpty();
        }

        /**
         * Moves to any other project that still has pending steps, in HashMap iteration order, or
         * to null when none remain. After a drain the current project has no deque left, so
         * excluding it never hides pending steps.
         */
        void switchToNextAvailableProject() {
            currentProjectKey = nodesByProjectKey.keySet().stream().filter(projectKey -> !Objects.equals(projectKey, currentProjectKey)).findFirst().orElse(null);
        }

        /**
         * Steps are appended at the tail of their project's deque.
         */
        void add(@NonNull GraphNodeWithContext node) {
            nodesByProjectKey
                .computeIfAbsent(node.currentProjectKey, key -> new ArrayDeque<>())
                .add(node);
        }

        /**
         * Removes from the head, which together with tail appends gives FIFO order, that is,
         * breadth-first within a project. With no deque for the current project it falls back to
         * any project. On an empty queue orElseThrow raises NoSuchElementException.
         */
        @NonNull GraphNodeWithContext pop() {
            String projectKey = currentProjectKey;
            Deque<GraphNodeWithContext> queue = nodesByProjectKey.get(projectKey);

            if (queue == null) {
                projectKey = nodesByProjectKey.keySet().stream().findFirst().orElseThrow();
                queue = nodesByProjectKey.get(projectKey);
            }

            GraphNodeWithContext node = queue.pop();

            if (queue.isEmpty()) {
                nodesByProjectKey.remove(projectKey);
            }

            return node;
        }
    }

    /**
     * Get the graph nodes (recipes and datasets) involved in the column lineage of the given start node,
     * both upstream and downstream.
     */
    GraphNodes getGraphNodes_NT(AuthCtx authCtx, GraphNode startNode, Set<String> startWatchedColumns, String startProjectKey, Integer maxDatasetCount) throws Exception  {
        // Default mode ends a branch at any dataset the caller cannot read.
        return getGraphNodes_NT(authCtx, startNode, startWatchedColumns, startProjectKey, maxDatasetCount, TraversalMode.STOP_ON_NO_READ_PERMISSION);
    }

    /**
     * Get the graph nodes (recipes and datasets) involved in the column lineage of the given start node,
     * both upstream and downstream.
     */
    GraphNodes getGraphNodes_NT(AuthCtx authCtx, GraphNode startNode, Set<String> startWatchedColumns, String startProjectKey, Integer maxDatasetCount, TraversalMode traversalMode) throws Exception {
        // Core traversal. The start node is expanded both upstream and downstream. Each popped
        // step is deduplicated, recorded in GraphNodes and expanded into next steps until the
        // queue empties or the dataset limit is hit.
        TransactionContext.assertNoAttachedTransaction();

        final GraphNodes graphNodes = new GraphNodes();
        // Visited entries are keyed by context, not just node, so one dataset reached through
        // different previous nodes or with different columns is processed again.
        final Set<GraphNodeWithContext> visitedGraphNodesWithContext = new HashSet<>();

        // Nodes to visit, grouped by project
        final NodesByProjectQueue queue = new NodesByProjectQueue(startProjectKey);
        // The start node is queued once per direction with no previous node. A recipe start
        // therefore registers its datasets but matches no relations.
        Arrays.stream(Direction.values())
            .map(direction -> new GraphNodeWithContext(startNode, null, startWatchedColumns, direction, startProjectKey))
            .forEach(queue::add);

        /**
         * Get max dataset count (defaults to the configured hard max). If it is exceeded, stop traversal.
         * In this case, we also log a warning.
         */
        int maxNbDatasets = maxDatasetCount == null ? getNbDatasetsHardMax() : maxDatasetCount;

        /**
         * Breadth-first search.
         */
        while(!queue.isEmpty()) {
            // One read transaction per project batch. Steps inside the batch may still load other
            // projects' graphs, for example the recipe's own project graph.
            try (Transaction t = transactionService.beginRead()) {
                // Process all pending nodes of the current project within this transaction
                while (queue.containsNodesForCurrentProject()) {
                    GraphNodeWithContext nodeWithContext = queue.pop();

                    // Checked before processing with a strict comparison, so the result can exceed
                    // the limit. With a limit of 2, a step popped at size 2 still runs, and a
                    // recipe may register several datasets at once, for example ending at 5. Only
                    // the next pop sees more than 2, clears the queue and drops that step.
                    int nbDatasets = graphNodes.flowDatasetsByFullId.size();
                    if (nbDatasets > maxNbDatasets) {
                        logger.warn("Number of datasets in lineage graph (" + nbDatasets + ") exceeds limit (" + maxNbDatasets + ").");
                        queue.clear();
                    } else {
                        List<GraphNodeWithContext> nextNodesToVisit = processCurrentNodeAndGetNextNodesToVisit(nodeWithContext, visitedGraphNodesWithContext, graphNodes, authCtx, traversalMode);
                        nextNodesToVisit.forEach(queue::add);
                    }
                }

                // Move on to the next project with pending nodes
                queue.switchToNextAvailableProject();
            }
        }

        graphNodes.maxNbDatasets = maxNbDatasets;

        // Every collected relation came from auto lineage filtered to indirect false or from a
        // patch set to false, so the flag carries nothing here. These are the same objects held by
        // the per-recipe cache, so the cached relations change too.
        for (ColumnRelation relation : graphNodes.columnRelations) {
            relation.indirect = null;
        }

        return graphNodes;
    }

    /**
     * Handles one step. A recipe is re-resolved in its own project's graph, its readable connected
     * datasets are registered, and the next steps come from matched relations. A dataset is
     * re-resolved in its owning project's graph, checked for read access, registered, and expanded
     * only if its schema has a watched column. Other node kinds yield nothing.
     */
    private List<GraphNodeWithContext> processCurrentNodeAndGetNextNodesToVisit(
        GraphNodeWithContext currentNodeWithContext,
        Set<GraphNodeWithContext> visitedGraphNodesWithContext,
        GraphNodes graphNodes,
        AuthCtx authCtx,
        TraversalMode traversalMode
    ) throws Exception {
        // A repeated context returns no new steps. This is what stops cycles and duplicate paths.
        if(!visitedGraphNodesWithContext.add(currentNodeWithContext)) {
            return Collections.emptyList();
        }

        GraphNode currentNode = currentNodeWithContext.node;
        GraphNode previousNode = currentNodeWithContext.previousNode;
        Set<String> currentlyWatchedColumns = currentNodeWithContext.watchedColumns;
        Direction direction = currentNodeWithContext.direction;
        String currentProjectKey = currentNodeWithContext.currentProjectKey;

        if(currentNode instanceof FlowRecipe currentRecipe) {
            ProjectFlowGraph projectFlowGraph = flowGraphService.getProjectGraphUnsafe(currentRecipe.getProjectKey());
            FlowRecipe flowRecipe = projectFlowGraph.getRecipe(currentRecipe.getProjectKey(), currentRecipe.getName());
            // A recipe absent from its own project's graph ends this branch.
            if (flowRecipe == null) {
                return Collections.emptyList();
            }

            graphNodes.flowRecipeByFullId.put(flowRecipe.getFullId(), new EnrichedGraphNode<>(flowRecipe, null, false));

            // Registers both inputs and outputs, whatever the direction. This is why
            // flowDatasetsByFullId can hold datasets that carry none of the watched columns.
            List<FlowDataset> connectedFlowDatasets = Stream.concat(flowRecipe.getPredecessors().stream(), flowRecipe.getSuccessors().stream())
                .filter(FlowDataset.class::isInstance)
                .map(FlowDataset.class::cast)
                .toList();

            for (FlowDataset flowDataset : connectedFlowDatasets) {
                SerializedDataset serializedDataset = flowDataset.getSerializedMandatoryUnsafe(datasetsDAO);
                if (TraversalMode.TRAVERSE_ALL.equals(traversalMode) || canReadDataset(currentProjectKey, serializedDataset.getProjectKey(), serializedDataset.name, authCtx)) {
                    addGraphNodeIfAbsent(graphNodes, flowDataset, serializedDataset);

                    // computeIfAbsent keeps the direction of the first discovery, while each new
                    // project context is added to the set.
                    DatasetLocInfo datasetLocInfo = graphNodes.datasetLocInfoByFulllId.computeIfAbsent(flowDataset.getFullId(), (id) -> new DatasetLocInfo(direction));
                    datasetLocInfo.contextProject.add(currentProjectKey);
                }
            }

            return getNextNodesToVisitForRecipe(graphNodes, flowRecipe, previousNode, currentlyWatchedColumns, direction, authCtx);
        } else if (currentNode instanceof FlowDataset) {
            DatasetLocUtils.DatasetLoc datasetLoc = DatasetLocUtils.resolveFull(currentNode.getFullId());

            ProjectFlowGraph projectFlowGraph = flowGraphService.getProjectGraphUnsafe(datasetLoc.getProjectKey());
            FlowDataset flowDataset = projectFlowGraph.getDataset(datasetLoc.getProjectKey(), datasetLoc.getName());
            if (flowDataset == null) {
                return Collections.emptyList();
            }

            SerializedDataset serializedDataset = flowDataset.getSerializedMandatoryUnsafe(datasetsDAO);
            // Under STOP_ON_NO_READ_PERMISSION an unreadable dataset is neither registered nor
            // expanded, so the branch ends here.
            if (TraversalMode.TRAVERSE_ALL.equals(traversalMode) || canReadDataset(currentProjectKey, serializedDataset.getProjectKey(), serializedDataset.name, authCtx)) {
                addGraphNodeIfAbsent(graphNodes, flowDataset, serializedDataset);

                DatasetLocInfo datasetLocInfo = graphNodes.datasetLocInfoByFulllId.computeIfAbsent(flowDataset.getFullId(), id -> new DatasetLocInfo(direction));
                datasetLocInfo.contextProject.add(currentProjectKey);

                Schema schema = serializedDataset.getSchema();
                // A dataset reached through a recipe with no matching relation carries an empty
                // column set. It is registered but stops here. Example: a recipe writes D1 and D2,
                // and only D1's column matches, so D2 is recorded and not expanded.
                boolean schemaContainsSomeWatchedColumn = currentlyWatchedColumns.stream().anyMatch(schema::hasColumn);
                if (!schemaContainsSomeWatchedColumn) {
                    return Collections.emptyList();
                } else {
                    List<GraphNodeWithContext> nextNodesToVisit = new ArrayList<>();
                    List<GraphNode> nextItems = getNextItemsForDataset(flowDataset, serializedDataset, direction, currentProjectKey, authCtx, traversalMode);
                    for(GraphNode nextItem : nextItems) {
                        // Downstream steps take the next node's own project as context. Upstream
                        // steps stay in the dataset's project.
                        String nextCurrentProjectKey = Direction.DOWNSTREAM.equals(direction)
                            ? AnyLoc.resolveFull(nextItem.getFullId()).getProjectKey()
                            : serializedDataset.getProjectKey();

                        nextNodesToVisit
                            .add(new GraphNodeWithContext(nextItem, currentNode, currentlyWatchedColumns, direction, nextCurrentProjectKey));
                    }
                    return nextNodesToVisit;
                }
            }
        }

        return Collections.emptyList();
    }

    /**
     * Zone and exposure are computed only the first time a dataset id is seen. Later discoveries
     * reuse the stored node.
     */
    private void addGraphNodeIfAbsent(GraphNodes graphNodes, FlowDataset flowDataset, SerializedDataset serializedDataset) throws IOException {
        String datasetFullId = flowDataset.getFullId();
        if (!graphNodes.flowDatasetsByFullId.containsKey(datasetFullId)) {
            Zone zone = getDatasetFlowZone(serializedDataset.getProjectKey(), serializedDataset.getId());
            boolean datasetIsExposed = !getExposedToProjectKeys(serializedDataset).isEmpty();
            graphNodes.flowDatasetsByFullId.put(datasetFullId, new EnrichedGraphNode<>(flowDataset, zone, datasetIsExposed));
        }
    }

    /**
     * Only runs when the recipe was entered from a dataset. Relations are matched against that
     * dataset and the columns watched on it, giving per-neighbour column sets. Each predecessor
     * (upstream) or successor (downstream) becomes a step in the recipe's project context.
     * Neighbours without a match get an empty set, which stops them at the schema check.
     */
    private List<GraphNodeWithContext> getNextNodesToVisitForRecipe(
        GraphNodes graphNodes,
        FlowRecipe flowRecipe,
        GraphNode previousNode,
        Set<String> previouslyWatchedColumns,
        Direction direction,
        AuthCtx authCtx) throws Exception {
        if (!(previousNode instanceof FlowDataset previousDataset)) {
            return Collections.emptyList();
        }

        // Lineage is cached in graphNodes, so the recipe's relation computation runs once per
        // traversal.
        final RecipeColumnRelations recipeColumnRelations = getRecipeColumnRelationsCached(graphNodes.recipeColumnRelationsByRecipeFullId, flowRecipe, authCtx);
        graphNodes.lineageStateByRecipeFullId.put(flowRecipe.getFullId(), recipeColumnRelations.lineageState);
        final Map<String, Set<String>> nextWatchedColumnsMap = new HashMap<>();

        /* For each recipe relation
         *     If the current direction is UPSTREAM and a watched column is a relation output column and previousDataset is the relation output dataset:
         *       - relation is added, going upstream, marking the 'inputColumn' for upstream exploration
         *     else if the current direction is DOWNSTREAM and a watched column is a relation input column and previousDataset is the relation input dataset:
         *       - relation is added, going downstream, marking the 'outputColumn' for downstream exploration
         */
        for (ColumnRelation recipeColumnRelation : recipeColumnRelations.columnRelations) {
            if (Direction.UPSTREAM.equals(direction)) {
                // Example, upstream: previous dataset out, watching {c}, with relation in.a to
                // out.c. The relation is kept and in is marked with {a}, while other predecessors
                // get an empty set.
                if (previouslyWatchedColumns.contains(recipeColumnRelation.outputColumn) &&
                    previousDataset.getFullName().equals(recipeColumnRelation.outputDataset)
                ) {
                    graphNodes.columnRelations.add(recipeColumnRelation);
                    nextWatchedColumnsMap.computeIfAbsent(recipeColumnRelation.inputDataset, x -> new HashSet<>()).add(recipeColumnRelation.inputColumn);
                }
            } else if (Direction.DOWNSTREAM.equals(direction)) {
                if (previouslyWatchedColumns.contains(recipeColumnRelation.inputColumn) &&
                    previousDataset.getFullName().equals(recipeColumnRelation.inputDataset)
                ) {
                    graphNodes.columnRelations.add(recipeColumnRelation);
                    nextWatchedColumnsMap.computeIfAbsent(recipeColumnRelation.outputDataset, x -> new HashSet<>()).add(recipeColumnRelation.outputColumn);
                }
            }
        }

        // Upstream moves to the recipe's inputs and downstream to its outputs, matching the side
        // on which the column map was keyed.
        List<? extends GraphNode> connectedNodes = direction == Direction.UPSTREAM
            ? flowRecipe.getPredecessors()
            : flowRecipe.getSuccessors();

        return connectedNodes.stream()
            .map(node -> {
                Set<String> watchedColumns = nextWatchedColumnsMap.get(node.getFullId());
                if (watchedColumns == null) {
                    watchedColumns = Collections.emptySet();
                }

                return new GraphNodeWithContext(node, flowRecipe, watchedColumns, direction, flowRecipe.getProjectKey());
            })
            .toList();
    }

    /**
     * Lineage per recipe full id. On a miss it computes the result through
     * getRecipeColumnRelations and stores it.
     */
    RecipeColumnRelations getRecipeColumnRelationsCached(Map<String, RecipeColumnRelations> recipeColumnRelationsByRecipeFullId, FlowRecipe flowRecipe, AuthCtx authCtx) throws Exception{
        RecipeColumnRelations recipeColumnRelations = recipeColumnRelationsByRecipeFullId.get(flowRecipe.getFullId());
        if (recipeColumnRelations == null) {
            recipeColumnRelations = getRecipeColumnRelations(flowRecipe, authCtx);
            recipeColumnRelationsByRecipeFullId.put(flowRecipe.getFullId(), recipeColumnRelations);
        }

        return recipeColumnRelations;
    }

    /**
     * Serialized inputs or outputs of a recipe in the form the recipe lineage computation takes.
     */
    public static class SerializedGraphNodes {
        public Map<String, SerializedDataset> datasetsByFullName;
        public List<SavedModel> savedModels;

        public SerializedGraphNodes(Map<String, SerializedDataset> datasetsByFullName, List<SavedModel> savedModels) {
            this.datasetsByFullName = datasetsByFullName;
            this.savedModels = savedModels;
        }
    }

    /**
     * Datasets are keyed by full name and saved models kept in order. Other node kinds are
     * ignored.
     */
    private SerializedGraphNodes buildSerializedGraphNodes(List<? extends GraphNode> nodes) throws IOException {
        Map<String, SerializedDataset> datasetsByFullName = new HashMap<>();
        List<SavedModel> savedModels = new ArrayList<>();

        for (GraphNode node : nodes) {
            if (node instanceof FlowDataset flowDataset) {
                SerializedDataset serializedPredDataset = flowDataset.getSerializedMandatoryUnsafe(datasetsDAO);
                datasetsByFullName.put(serializedPredDataset.getFullName(), serializedPredDataset);
            } else if (node instanceof FlowSavedModel flowSavedModel) {
                SavedModel savedModel = flowSavedModel.getSavedModel();
                savedModels.add(savedModel);
            }
        }

        return new SerializedGraphNodes(datasetsByFullName, savedModels);
    }

    /**
     * A recipe's effective relations with their lineage state. ignoreAutoComputed mirrors the
     * recipe's manual config flag.
     */
    public static class RecipeColumnRelations {
        public Set<ColumnRelation> columnRelations;
        public LineageState lineageState;
        public boolean ignoreAutoComputed = false;
    }

    /**
     * Order matters. Auto relations come first, then manual diffs from the output datasets
     * override them. The lineage state is set last, so a manual review replaces the CERTAIN or
     * UNCERTAIN state.
     */
    public RecipeColumnRelations getRecipeColumnRelations(FlowRecipe flowRecipe, AuthCtx authCtx) throws Exception {
        RecipeColumnRelations recipeColumnRelations = getRecipeAutoComputedRelations(flowRecipe, authCtx, false);

        SerializedGraphNodes successors = buildSerializedGraphNodes(flowRecipe.getSuccessors());
        patchColumRelations(recipeColumnRelations, flowRecipe.getProjectKey(), successors.datasetsByFullName.values());

        updateLineageState(recipeColumnRelations, flowRecipe);

        return recipeColumnRelations;
    }

    /**
     * Computes the recipe's lineage from its recipe type. When the manual config asks to ignore
     * auto lineage and forceAuto is false, the result is an empty set marked UNCERTAIN. If the
     * computation fails, a best guess from inputs and outputs is tried, and if that fails too the
     * set is empty. Any failure marks the result UNCERTAIN.
     */
    public RecipeColumnRelations getRecipeAutoComputedRelations(FlowRecipe flowRecipe, AuthCtx authCtx, boolean forceAuto) throws IOException {
        SerializedGraphNodes predecessors = buildSerializedGraphNodes(flowRecipe.getPredecessors());
        SerializedGraphNodes successors = buildSerializedGraphNodes(flowRecipe.getSuccessors());

        String payload = recipesDAO.getPayloadOrNull(flowRecipe.getProjectKey(), flowRecipe.getName());

        RecipeMeta recipeMeta = RecipeRegistry.getMeta(flowRecipe.getType());

        JobActivity activity = new JobActivity(new RecipeRunnableSubgraph(flowRecipe));

        SerializedRecipe serializedRecipe = flowRecipe.getModel();

        RecipeColumnRelations recipeColumnRelations = new RecipeColumnRelations();
        recipeColumnRelations.ignoreAutoComputed = false;
        if (serializedRecipe.manualLineageConfig != null) {
            recipeColumnRelations.ignoreAutoComputed = serializedRecipe.manualLineageConfig.ignoreAutoComputedLineage;
        }

        boolean ignoreAutoComputed = !forceAuto && recipeColumnRelations.ignoreAutoComputed;
        // forceAuto bypasses the manual flag. Without it, the manual patches alone form the
        // recipe's lineage.
        if (ignoreAutoComputed) {
            recipeColumnRelations.columnRelations = Collections.emptySet();
            recipeColumnRelations.lineageState = LineageState.UNCERTAIN;
            return recipeColumnRelations;
        }

        try {
            RecipeLineage recipeLineage = recipeMeta.getRecipeLineage(predecessors, successors, payload, authCtx, activity, serializedRecipe);

            recipeColumnRelations.lineageState = recipeLineage.isUncertain() ? LineageState.UNCERTAIN : LineageState.CERTAIN;

            // Invalid relations are pruned before collection, for both the normal and the
            // best-guess path.
            recipeLineage.keepValidRelations();

            recipeColumnRelations.columnRelations = recipeLineage.getAllColumnRelations();
        } catch (Exception e) {
            recipeColumnRelations.lineageState = LineageState.UNCERTAIN;
            try {
                logger.warn(String.format("Failed to get column relations on recipe %s.%s: %s", flowRecipe.getProjectKey(), flowRecipe.getName(), e.getMessage()));
                RecipeLineage bestGuessRecipeLineage = recipeMeta.getBestGuessRecipeLineage(predecessors, successors);
                bestGuessRecipeLineage.keepValidRelations();
                recipeColumnRelations.columnRelations = bestGuessRecipeLineage.getAllColumnRelations();
            } catch (Exception e2) {
                logger.warn(String.format("Failed to get best guess of column relations on recipe %s.%s: %s", flowRecipe.getProjectKey(), flowRecipe.getName(), e2.getMessage()));
                recipeColumnRelations.columnRelations = Collections.emptySet();
            }
        }

        // Keeps only relations whose indirect flag is exactly FALSE, so relations with null or
        // TRUE are dropped.
        recipeColumnRelations.columnRelations = recipeColumnRelations.columnRelations
            .stream()
            .filter(relation -> Boolean.FALSE.equals(relation.indirect))
            .collect(Collectors.toSet());

        return recipeColumnRelations;
    }

    /**
     * Applies each output dataset's manual diffs to the auto relations. Diff input names are smart
     * names resolved against the recipe's project, and output names are the successor's full name.
     * Every valid diff, whatever its action, first removes the matching relation with indirect
     * false and with indirect true. ADD diffs are then inserted as direct relations. Example: auto
     * in.x to out.y plus REMOVE in.x to out.y plus ADD in.z to out.y leaves in.z to out.y only.
     */
    void patchColumRelations(RecipeColumnRelations recipeColumnRelations, String recipeProjectKey, Collection<SerializedDataset> successorDatasets) {
        Set<ColumnRelation> patchedColumnRelations = new HashSet<>(recipeColumnRelations.columnRelations);

        Map<String, Optional<ManualDataLineage>> manualLineages = successorDatasets.stream().collect(Collectors.toMap(
            SerializedDataset::getFullName,
            dataset -> Optional.ofNullable(dataset.getManualDataLineage())
        ));

        // Diffs whose datasets or columns no longer exist are discarded before patching. A
        // successor without manual lineage maps to an empty list.
        Map<String, List<ColumnRelationDiff>> columnRelationsPatch = manualLineages.entrySet()
            .stream()
            .collect(Collectors.toMap(
                Map.Entry::getKey,
                e -> {
                    String outputDatasetFullName = e.getKey();
                    Optional<ManualDataLineage> manualDataLineage = e.getValue();

                    return manualDataLineage
                        .map(dataLineage -> getValidColumnRelationDiffs(recipeProjectKey, outputDatasetFullName, dataLineage.columnRelationsPatch))
                        .orElse(List.of());
                }
            ));

        // Removal runs over the whole patch before any addition, so an ADD diff for a relation
        // that already exists still ends up present.
        columnRelationsPatch.entrySet()
            .stream()
            .flatMap(
                e -> {
                    String outputDataset = e.getKey();
                    List<ColumnRelationDiff> patch = e.getValue();

                    return patch.stream()
                        .map(diff -> diff.relation)
                        .flatMap(relation -> {
                            String inputDatasetFullName = AnyLoc.resolveSmart(recipeProjectKey, relation.inputDataset).getFullName();

                            ColumnRelation directRelation = new ColumnRelation(relation.inputColumn, inputDatasetFullName, relation.outputColumn, outputDataset);
                            directRelation.indirect = false;

                            ColumnRelation indirectRelation = new ColumnRelation(relation.inputColumn, inputDatasetFullName, relation.outputColumn, outputDataset);
                            indirectRelation.indirect = true;

                            return Stream.of(directRelation, indirectRelation);
                        });
                }
            )
            .forEach(patchedColumnRelations::remove);

        columnRelationsPatch.entrySet()
            .stream()
            .flatMap(
                e -> {
                    String outputDataset = e.getKey();
                    List<ColumnRelationDiff> patch = e.getValue();

                    return patch.stream()
                        .filter(diff -> diff.action == ColumnRelationDiff.ACTION.ADD)
                        .map(diff -> diff.relation)
                        .map(relation -> {
                            String inputDatasetFullName = AnyLoc.resolveSmart(recipeProjectKey, relation.inputDataset).getFullName();
                            ColumnRelation directRelation = new ColumnRelation(relation.inputColumn, inputDatasetFullName, relation.outputColumn, outputDataset);
                            directRelation.indirect = false;
                            return directRelation;
                        });
                }
            )
            .forEach(patchedColumnRelations::add);

        recipeColumnRelations.columnRelations = patchedColumnRelations;
    }

    /**
     * Only recipes with a manual config are changed. A stored hash equal to the current one gives
     * REVIEWED. A different hash, for example after the recipe payload or a connected schema was
     * edited, gives REVIEWED_WITH_OUTSIDE_MODIFICATIONS. Without a config the state from the auto
     * computation stays.
     */
    void updateLineageState(RecipeColumnRelations recipeColumnRelations, FlowRecipe flowRecipe) throws IOException {
        String currentDependenciesHash = computeManualLineageDependenciesHash(flowRecipe.getProjectKey(), flowRecipe.getName());

        RecipeManualLineageConfig manualLineageConfig = flowRecipe.getModel().manualLineageConfig;
        if (manualLineageConfig != null) {
            String savedDependenciesHash = manualLineageConfig.dependenciesHash;
            if (!Objects.equals(currentDependenciesHash, savedDependenciesHash)) {
                recipeColumnRelations.lineageState = LineageState.REVIEWED_WITH_OUTSIDE_MODIFICATIONS;
            } else {
                recipeColumnRelations.lineageState = LineageState.REVIEWED;
            }
        }
    }

    /**
     * Hashes the recipe payload (a null payload counts as the empty string). Separately, it hashes
     * the connected datasets sorted by full name, each as JSON of its full name and schema. The
     * final value hashes the concatenation of the two. A missing recipe contributes no datasets,
     * and missing datasets are skipped.
     */
    public String computeManualLineageDependenciesHash(String projectKey, String recipeName) throws IOException {
        String recipePayload = recipesDAO.getPayloadOrNull(projectKey, recipeName);
        String recipePayloadHash = DKUtils.md5Base64(recipePayload == null ? "" : recipePayload);

        ProjectFlowGraph projectFlowGraph = flowGraphService.getProjectGraphUnsafe(projectKey);
        FlowRecipe flowRecipe = projectFlowGraph.getRecipe(projectKey, recipeName);
        List<String> connectedDatasetFullIds = flowRecipe == null ? List.of() : Stream.concat(flowRecipe.getPredecessors().stream(), flowRecipe.getSuccessors().stream())
            .filter(FlowDataset.class::isInstance)
            .map(GraphNode::getFullId)
            .toList();

        List<SerializedDataset> serializedDatasets = new ArrayList<>();
        for (String datasetFullId : connectedDatasetFullIds) {
            SerializedDataset sd = datasetsDAO.getOrNullUnsafe(AnyLoc.resolveFull(datasetFullId));
            if (sd == null) {
                continue;
            }

            serializedDatasets.add(sd);
        }

        String datasetsHash = DKUtils.md5Base64(
            serializedDatasets
                .stream()
                .sorted(Comparator.comparing(SerializedDataset::getFullName))
                .map(sd -> {
                    // A copy, so clearing userModified changes neither the stored schema nor the
                    // hash when only that flag changes.
                    Schema schemaMetaDataAndColumns = new Schema(sd.getSchema());
                    schemaMetaDataAndColumns.userModified = false;
                    return JSON.json(new Pair<>(sd.getFullName(), schemaMetaDataAndColumns));
                })
                .collect(Collectors.joining())
        );

        return DKUtils.md5Base64(recipePayloadHash + datasetsHash);
    }

    /**
     * Keeps diffs whose input and output datasets exist and contain the named columns. Schemas are
     * cached per call by full name. HashMap.computeIfAbsent stores nothing for a null result, so a
     * missing dataset is looked up again for each diff that names it.
     */
    List<ColumnRelationDiff> getValidColumnRelationDiffs(String recipeProjectKey, String outputDatasetFullName, List<ColumnRelationDiff> relationDiffs) {
        Map<String, Schema> schemaByDatasetFullname = new HashMap<>();
        List<ColumnRelationDiff> validRelationDiffs = relationDiffs
            .stream()
            .filter(diff -> {
                Schema inputSchema = schemaByDatasetFullname.computeIfAbsent(AnyLoc.resolveSmart(recipeProjectKey, diff.relation.inputDataset).getFullName(), datasetFullNameToSchema());
                Schema outputSchema = schemaByDatasetFullname.computeIfAbsent(outputDatasetFullName, datasetFullNameToSchema());

                return inputSchema != null &&
                    inputSchema.hasColumn(diff.relation.inputColumn) &&
                    outputSchema != null &&
                    outputSchema.hasColumn(diff.relation.outputColumn);
            })
            .toList();

        if (validRelationDiffs.size() < relationDiffs.size()) {
            logger.debug("Filtered out " + (relationDiffs.size() - validRelationDiffs.size()) + " invalid relation diffs");
        }

        return validRelationDiffs;
    }

    /**
     * Loader for the schema cache. A read failure is logged at debug level and treated like a
     * missing dataset, returning null.
     */
    private Function<String, Schema> datasetFullNameToSchema() {
        return (datasetFullName) -> {
            DatasetLocUtils.DatasetLoc datasetLoc = DatasetLocUtils.resolveFull(datasetFullName);
            SerializedDataset sd = null;
            try {
                sd = datasetsDAO.getOrNullUnsafe(datasetLoc);
            } catch (IOException e) {
                logger.debug("Dataset " + datasetLoc + " not found");
            }

            return sd == null ? null : sd.getSchema();
        };
    }

    /**
     * Next nodes of a dataset. It starts with its own graph's neighbours in the given direction.
     * When the dataset is foreign to the current context, it also adds the neighbours from the
     * owning project's graph. Downstream, it also adds successors in every project the dataset is
     * exposed to. Duplicates can occur, and the visited set absorbs those with equal context.
     */
    private List<GraphNode> getNextItemsForDataset(FlowDataset flowDataset, SerializedDataset serializedDataset, Direction direction, String currentProjectKey, AuthCtx authCtx, TraversalMode traversalMode) throws IOException {
        String datasetProjectKey = serializedDataset.getProjectKey();
        String datasetName = serializedDataset.name;
        List<GraphNode> nextItems;

        if(direction == Direction.DOWNSTREAM) {
            nextItems = new ArrayList<>(flowDataset.getSuccessors());
        } else {
            nextItems = new ArrayList<>(flowDataset.getPredecessors());
        }

        if (!currentProjectKey.equals(datasetProjectKey)) {
            // The dataset belongs to another project: also follow its links in its own project's flow
            if (TraversalMode.TRAVERSE_ALL.equals(traversalMode) || canReadDataset(datasetProjectKey, datasetProjectKey, datasetName, authCtx)) {
                FlowDataset otherProjectFlowDataset = getFlowDataset(datasetProjectKey, datasetProjectKey, datasetName);
                if (otherProjectFlowDataset != null) {
                    // Add all nodes from local version of that dataset (non-shortcut)
                    if (direction == Direction.DOWNSTREAM) {
                        nextItems.addAll(otherProjectFlowDataset.getSuccessors());
                    } else {
                        nextItems.addAll(otherProjectFlowDataset.getPredecessors());
                    }
                }
            }
        }

        if(Direction.DOWNSTREAM.equals(direction)) {
            // add nodes from projects that have access to the current dataset
            Set<String> exposedToProjectKeys = getExposedToProjectKeys(serializedDataset);
            // Each target project is checked separately, so an unreadable target only loses its
            // own successors.
            for (String exposedToProjectKey : exposedToProjectKeys) {
                if (TraversalMode.TRAVERSE_ALL.equals(traversalMode) || canReadDataset(exposedToProjectKey, datasetProjectKey, datasetName, authCtx)) {
                    FlowDataset exposedFlowDataset = getFlowDataset(exposedToProjectKey, datasetProjectKey, datasetName);
                    if (exposedFlowDataset != null) {
                        nextItems.addAll(exposedFlowDataset.getSuccessors());
                    }
                }
            }
        }

        return nextItems;
    }

    /**
     * Finds the dataset, identified by its own project key and name, inside another project's flow
     * graph. Returns null when that graph does not contain it.
     */
    private @Nullable FlowDataset getFlowDataset(String contextProjectKey, String datasetProjectKey, String datasetName) throws IOException {
        ProjectFlowGraph projectFlowGraph = flowGraphService.getProjectGraphUnsafe(contextProjectKey);
        return projectFlowGraph.getDataset(datasetProjectKey, datasetName);
    }

    /**
     * Zone of the dataset in its project's graph, falling back to the zone with id default. The
     * result can still be null.
     */
    private @Nullable Zone getDatasetFlowZone(String projectKey, String datasetName) throws IOException {
        ProjectFlowGraph projectFlowGraph = flowGraphService.getProjectGraphUnsafe(projectKey);
        SmartObjectRef smRef = SmartObjectRef.localRef(ITaggingService.TaggableType.DATASET, datasetName);
        Zone zone = projectFlowGraph.getZone(smRef);
        if (zone == null) {
            zone = projectFlowGraph.getZone("default");
        }
        return zone;
    }

    /**
     * Projects to which the dataset is exposed. A non-empty result sets isExposed.
     */
    private Set<String> getExposedToProjectKeys(SerializedDataset serializedDataset) throws IOException {
        return projectsService.getObjectExpositionTargetProjects(serializedDataset.getProjectKey(), serializedDataset.getId());
    }

    /**
     * Turns any exception from the access check into false and logs a warning. The traversal calls
     * it for each dataset and context, so a denial never aborts the traversal.
     */
    private boolean canReadDataset(String contextProjectKey, String datasetProjectKey, String datasetName, AuthCtx authCtx) {
        try {
            projectsService.failIfNoDatasetReadUseAccess(authCtx, new AnyLoc(datasetProjectKey, datasetName), contextProjectKey);
            return true;
        } catch (Exception e) {
            logger.warn("No read access for dataset '" + datasetProjectKey + "." + datasetName + " in project '" + contextProjectKey + "': " + e);
            return false;
        }
    }

    /**
     * Soft limit on the number of datasets in a lineage graph
     */
    public static int getNbDatasetsSoftMax() {
        // Read from the dku.dataLineage.nbDatasetsSoftMax parameter, with 500 as the fallback
        // passed to getIntParam.
        return DKUApp.getParams()
            .getIntParam("dku.dataLineage.nbDatasetsSoftMax", 500);
    }

    /**
     * Maximum number of datasets before we stop the traversal and generate a warning
     */
    public static int getNbDatasetsHardMax() {
        // Read from dku.dataLineage.nbDatasetsHardMax, with 2000 as the fallback. The traversal
        // uses it whenever the caller passes a null limit.
        return DKUApp.getParams()
            .getIntParam("dku.dataLineage.nbDatasetsHardMax", 2000);
    }

    /**
     * Shared logger category for the traversal and notification warnings.
     */
    private static final Logger logger = Logger.getLogger("dku.dataLineage");
}
