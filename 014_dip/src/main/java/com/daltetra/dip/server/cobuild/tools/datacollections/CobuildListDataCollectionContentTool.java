/*
 * Tool that returns the items of one data collection given its identifier. execute first checks
 * READ on the collection inside a short read transaction. It then loads the enriched collection
 * info and maps each item through CobuildDataCollectionToolMappers. In coask conversation scopes,
 * dataset items whose type is not SQL or Hive are moved to a separate unsupported list. META
 * supplies the tool name, description and request type, marks the tool as not project-scoped and
 * builds a new handler on each call.
 */
package com.daltetra.dip.server.cobuild.tools.datacollections;

import com.daltetra.dip.datacollections.DataCollectionEnrichedItemsService;
import com.daltetra.dip.datacollections.DataCollectionsService;
import com.daltetra.dip.datacollections.UIDataCollection;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.server.cobuild.CobuildConversationScope;
import com.daltetra.dip.server.cobuild.CobuildWt1Event;
import com.daltetra.dip.server.cobuild.tools.CobuildTool;
import com.daltetra.dip.server.cobuild.utils.JsonSchemaDoc;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;

import jakarta.validation.constraints.NotBlank;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;

/** Lists data collection items for a data collection. */
public class CobuildListDataCollectionContentTool
        extends CobuildTool<CobuildListDataCollectionContentTool.Request, CobuildListDataCollectionContentTool.Result> {
    /**
     * Returned by META.toolName().
     */
    public static final String TOOL_NAME = "list_data_collection_content";

    /**
     * The identifier is validated as not blank, so an empty or whitespace-only value is rejected.
     */
    public record Request(
            @JsonSchemaDoc("Data collection identifier to inspect.")
            @NotBlank String dataCollectionId
    ) {
    }

    /**
     * unsupportedItems is null outside coask scopes; inside them it is a list, possibly empty.
     */
    public record Result(
            String dataCollectionId,
            String dataCollectionDisplayName,
            List<DataCollectionObjectItem> items,
            List<DataCollectionObjectItem> unsupportedItems
    ) {
    }

    /** Minimal item returned to the model; type mirrors UI data-collection model types. */
    public static final class DataCollectionObjectItem {
        /**
         * Type name taken from the polymorphic JSON adapter factory for the item's runtime class.
         */
        public String type;
        public String id;
        public String name;
        /**
         * Null for items that are not datasets.
         */
        public String datasetType;
        public String sourceProjectKey;
        public String sourceProjectName;
        /**
         * Null when the source description is blank; the long description follows the same rule.
         */
        public String shortDescription;
        public String longDescription;
        /**
         * Null unless the item is a detailed dataset info with at least one non-null metadata
         * value.
         */
        public DataCollectionObjectItemMetadata metadata;
    }

    /** Optional metadata about a data collection item. */
    public static final class DataCollectionObjectItemMetadata {
        public Integer usedInProjectCount;
        public Integer columnCount;
        /**
         * Null when the source timestamp is missing or negative.
         */
        public Long lastBuiltOn;
        public Integer emptyDescriptionColumnsCount;
    }

    /**
     * Static descriptor read by the tool framework for the name, description, request class,
     * scoping and handler creation.
     */
    public static final CobuildToolMeta<Request, Result> META = new CobuildToolMeta<>() {
        @Override
        public String toolName() {
            return TOOL_NAME;
        }

        @Override
        public String description() {
            return "List the content of a data collection.";
        }

        @Override
        public Class<Request> requestClass() {
            return Request.class;
        }

        @Override
        public boolean isProjectScopedTool() {
            // False: the target is found by data collection id, not through a project.
            return false;
        }

        @Override
        public CobuildTool<Request, Result> buildHandler() {
            // Each call returns a fresh handler instance.
            return new CobuildListDataCollectionContentTool();
        }
    };

    @Autowired
    private TransactionService transactionService;
    @Autowired
    private DataCollectionsService dataCollectionsService;
    @Autowired
    private DataCollectionEnrichedItemsService dataCollectionEnrichedItemsService;

    @Override
    public Optional<LifecycleActivities<Result>> getLifecycleActivities(ToolExecutionContext context, Request request) {
        // The transient activity shows a translated message, with an English fallback, that
        // carries the requested collection id as a parameter.
        return createTransientLifecycle(
                translate(context, "COBUILD.ACTIVITY.LIST_DATA_COLLECTION_CONTENT", "Listing data collection content for %s".formatted(request.dataCollectionId()),
                        "dataCollectionId", request.dataCollectionId())
        );
    }

    @Override
    public CobuildWt1Event getWt1Event(ToolExecutionContext context, Request request, Result result) {
        // This tool emits no Wt1 event.
        return CobuildWt1Event.NO_EVENT;
    }

    @Override
    public Result execute(ToolExecutionContext context, Request request) throws Exception {
        // The READ check runs in its own read transaction, which is closed before the enriched
        // info is fetched; the check comes first, so loading happens only after it returns.
        try (Transaction ignored = transactionService.beginRead()) {
            dataCollectionsService.checkPerm(
                    context.authCtx(),
                    request.dataCollectionId(),
                    Privileges.DataCollectionLevelPrivilegeType.READ
            );
        }

        UIDataCollection.DataCollectionInfo dataCollection =
                dataCollectionEnrichedItemsService.getDataCollectionInfo_NT(context.authCtx(), request.dataCollectionId());
        // Coask mode is derived from the conversation scope key and decides whether non-SQL
        // datasets are split out.
        boolean isCoask = CobuildConversationScope.isCoaskProjectKey(context.conversationScopeKey());
        List<DataCollectionObjectItem> items = new ArrayList<>();
        // Outside coask scopes the list is never created, so the Result reports null.
        List<DataCollectionObjectItem> unsupportedItems = isCoask ? new ArrayList<>() : null;
        for (UIDataCollection.AbstractDataCollectionItemInfo itemInfo : dataCollection.items) {
            DataCollectionObjectItem item = CobuildDataCollectionToolMappers.toDataCollectionObjectItem(itemInfo);
            // Only in coask mode are dataset items tested. A dataset whose type the inspector
            // rejects or cannot inspect goes to unsupportedItems, and non-dataset items always go
            // to items.
            if (isCoask
                    && itemInfo instanceof UIDataCollection.AbstractDatasetInfo datasetInfo
                    && !CobuildDataCollectionToolMappers.isSqlDataset(datasetInfo.datasetType)) {
                unsupportedItems.add(item);
                continue;
            }
            items.add(item);
        }
        // The collection's own id and display name are returned, not the request's value.
        return new Result(
                dataCollection.id,
                dataCollection.displayName,
                items,
                unsupportedItems
        );
    }
}
