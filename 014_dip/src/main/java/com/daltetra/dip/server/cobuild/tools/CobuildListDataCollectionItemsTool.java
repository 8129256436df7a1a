/*
 * Lists the datasets of one catalog collection for a Cobuild tool call. Inside a read transaction,
 * execute loads the collection and passes it to the READ privilege check. It then fetches the
 * enriched per-user item info outside that transaction. Each item is mapped through mapItem and
 * mapDataQuality into flat records, sorted, and cut to the prefix that fits a character budget.
 * Readable items carry usage, column and build data, while discoverable items carry only catalog
 * metadata; META builds a fresh handler and getWt1Event reports counts taken from the finished
 * Result.
 */
package com.daltetra.dip.server.cobuild.tools;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.datacollections.DataCollection;
import com.daltetra.dip.datacollections.DataCollectionEnrichedItemsService;
import com.daltetra.dip.datacollections.DataCollectionsService;
import com.daltetra.dip.datacollections.UIDataCollection;
import com.daltetra.dip.dataquality.DataQualityDailyStatus;
import com.daltetra.dip.metrics.checks.AbstractCheckContext;
import com.daltetra.dip.security.DataCollectionPermissionsService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.server.cobuild.CobuildWt1Event;
import com.daltetra.dip.server.cobuild.tools.common.CobuildToolUtils;
import com.daltetra.dip.server.cobuild.utils.JsonSchemaDoc;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.utils.DKUDateUtils;
import com.google.gson.JsonObject;

import jakarta.validation.constraints.NotBlank;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class CobuildListDataCollectionItemsTool extends CobuildTool<CobuildListDataCollectionItemsTool.Request, CobuildListDataCollectionItemsTool.Result> {

    /**
     * Tool name exposed through META.toolName().
     */
    public static final String TOOL_NAME = "list_catalog_collection_items";

    /**
     * The only value mapItem ever emits, since it maps dataset infos and nothing else.
     */
    public enum ItemType {
        dataset
    }

    /**
     * Chosen from the runtime class of the item info: DatasetInfo gives readable,
     * DiscoverableDatasetInfo gives discoverable.
     */
    public enum ItemVisibility {
        readable, discoverable
    }

    public record CobuildDataQuality(
                    DataQualityDailyStatus.Scope scope,
                    @Nullable AbstractCheckContext.CheckOutcome lastOutcome,
                    @Nullable AbstractCheckContext.CheckOutcome worstOutcome,
                    int numberLastOutcome,
                    int numberWorstOutcome,
                    int numberItems,
                    @Nullable String statusUpdatedOn) {
        /**
         * Sums the per-field character counts from the utility; it feeds
         * CobuildDataCollectionItem.countChars so data quality is included in the item's size
         * against the budget.
         */
        public int countChars() {
            return com.daltetra.dip.utils.StringUtils.countCharsOf(scope) +
                            com.daltetra.dip.utils.StringUtils.countCharsOf(lastOutcome) +
                            com.daltetra.dip.utils.StringUtils.countCharsOf(worstOutcome) +
                            com.daltetra.dip.utils.StringUtils.countCharsOf(numberLastOutcome) +
                            com.daltetra.dip.utils.StringUtils.countCharsOf(numberWorstOutcome) +
                            com.daltetra.dip.utils.StringUtils.countCharsOf(numberItems) +
                            com.daltetra.dip.utils.StringUtils.countCharsOf(statusUpdatedOn);
        }
    }

    /**
     * Sole input; the same id is used to load the collection for the privilege check and to fetch
     * the enriched items.
     */
    public record Request(
                    @NotBlank
                    @JsonSchemaDoc("ID of the catalog collection whose contents should be listed.")
                    String catalogCollectionId
    ) {}

    public record CobuildDataCollectionItem(
                    ItemType type,
                    ItemVisibility visibility,
                    String projectKey,
                    String projectName,
                    String name,
                    String smartName,
                    String datasetType,
                    String shortDescription,
                    String description,
                    List<String> tags,
                    @Nullable CobuildDataQuality dataQuality,
                    @Nullable Integer usedInProjectCount,
                    @Nullable Integer columnCount,
                    @Nullable String lastBuiltOn) {
        /**
         * Estimates the item's size for the total budget in execute: tags add their raw String
         * lengths, and a null dataQuality adds zero instead of being passed to the utility.
         */
        public int countChars() {
            return com.daltetra.dip.utils.StringUtils.countCharsOf(type) +
                            com.daltetra.dip.utils.StringUtils.countCharsOf(visibility) +
                            com.daltetra.dip.utils.StringUtils.countCharsOf(projectKey) +
                            com.daltetra.dip.utils.StringUtils.countCharsOf(projectName) +
                            com.daltetra.dip.utils.StringUtils.countCharsOf(name) +
                            com.daltetra.dip.utils.StringUtils.countCharsOf(smartName) +
                            com.daltetra.dip.utils.StringUtils.countCharsOf(datasetType) +
                            com.daltetra.dip.utils.StringUtils.countCharsOf(shortDescription) +
                            com.daltetra.dip.utils.StringUtils.countCharsOf(description) +
                            tags.stream().mapToInt(String::length).sum() +
                            (dataQuality == null ? 0 : dataQuality.countChars()) +
                            com.daltetra.dip.utils.StringUtils.countCharsOf(usedInProjectCount) +
                            com.daltetra.dip.utils.StringUtils.countCharsOf(columnCount) +
                            com.daltetra.dip.utils.StringUtils.countCharsOf(lastBuiltOn);
        }
    }

    /**
     * visibleItemCount equals items.size() after the budget cut, while totalItemCount counts every
     * item of the stored collection, so 12 stored items of which 8 are visible and 5 fit the
     * budget give 5 and 12.
     */
    public record Result(
                    String catalogCollectionId,
                    String catalogCollectionName,
                    List<CobuildDataCollectionItem> items,
                    int visibleItemCount,
                    int totalItemCount
    ) {}


    /**
     * Static descriptor; buildHandler returns a new tool instance on each call.
     */
    public static CobuildToolMeta<Request, Result> META = new CobuildToolMeta<>() {

        @Override
        public boolean isProjectScopedTool() {
            // No project is involved: the collection is looked up by id alone.
            return false;
        }
    
        @Override
        public String toolName() {
            return TOOL_NAME;
        }

        @Override
        public String description() {
            // The visibility words are formatted from the enum constants, so the text keeps
            // matching the values sent in each item.
            return "List the visible contents of a catalog collection, with permission-safe dataset names, " +
                            "source projects, types, descriptions, tags, and visibility. Aggregate data quality status and its update date " +
                            "in ISO 8601 UTC format are included for visible items when available. " +
                            "Visibility %s means the user can access the dataset's contents. ".formatted(ItemVisibility.readable) +
                            "For %s items, usage count, column count, and the last build date in ISO 8601 UTC format are included when available. ".formatted(ItemVisibility.readable) +
                            "Visibility %s means the user can see catalog metadata only and must not be treated as permission to read or use the dataset's contents.".formatted(ItemVisibility.discoverable);
        }
    
        @Override
        public Class<Request> requestClass() {
            return Request.class;
        }
    
        @Override
        public CobuildTool<Request, Result> buildHandler() {
            return new CobuildListDataCollectionItemsTool();
        }
    };

    @Autowired
    private DataCollectionsService dataCollectionsService;

    @Autowired
    private DataCollectionEnrichedItemsService dataCollectionEnrichedItemsService;

    @Autowired
    private DataCollectionPermissionsService dataCollectionPermissionsService;

    @Autowired
    private TransactionService transactionService;

    @Override
    public Optional<LifecycleActivities<Result>> getLifecycleActivities(ToolExecutionContext context, Request request) {
        // Transient lifecycle holding a translated start message, with the request's collection id
        // filled into the template.
        return createTransientLifecycle(translate(context,
                        "COBUILD.ACTIVITY.LIST_DATA_COLLECTION_ITEMS.STARTED",
                        "**Listing** contents of catalog collection {{catalogCollectionId}}",
                        "catalogCollectionId", request.catalogCollectionId()));
    }

    @Override
    public CobuildWt1Event getWt1Event(ToolExecutionContext context, Request request, Result result) {
        // Counts the returned items per visibility; a visibility absent from the list has no map
        // key, hence the 0L defaults below.
        var visibleItemCounts = result.items().stream()
                        .collect(Collectors.groupingBy(CobuildDataCollectionItem::visibility, Collectors.counting()));
        var params = new JsonObject();
        // Sends the hash from dkuHashCode rather than the collection id itself.
        params.addProperty("collectionh", CobuildToolUtils.dkuHashCode(result.catalogCollectionId()));
        params.addProperty("totalItemCount", result.totalItemCount());
        params.addProperty("visibleItemCount", result.visibleItemCount());
        params.addProperty("visibleReadItemCount", visibleItemCounts.getOrDefault(ItemVisibility.readable, 0L));
        params.addProperty("visibleDiscoverItemCount", visibleItemCounts.getOrDefault(ItemVisibility.discoverable, 0L));
        return new CobuildWt1Event("cobuild-catalog-collection-items-read", params);
    }

    @Override
    public Result execute(ToolExecutionContext context, Request request) throws Exception {
        // Same keys and defaults as the constants in CobuildListDataCollectionsTool, so one
        // setting bounds both tools.
        final int maxDescriptionCharCount = DKUApp.getParams().getIntParam(
                        "dku.cobuild.collection.list.maxDescriptionCharCount", 2000);
        final int maxTagCount = DKUApp.getParams().getIntParam(
                        "dku.cobuild.collection.list.maxTagCount", 100);
        final int maxTotalCharCount = DKUApp.getParams().getIntParam(
                        "dku.cobuild.collection.list.maxTotalCharCount", 60000);

        final DataCollection dataCollection;
        // dataCollection outlives the transaction and is read again at the end for totalItemCount.
        try (var ignored = transactionService.beginRead()) {
            dataCollection = dataCollectionsService.getMandatoryUnsafe(request.catalogCollectionId());
            // The privilege check runs on the loaded collection before any enriched item is
            // fetched.
            dataCollectionPermissionsService.checkDataCollectionPrivileges(
                            context.authCtx(),
                            dataCollection,
                            Privileges.DataCollectionLevelPrivilegeType.READ);
        }

        // Called after the read transaction is closed; it takes the caller's auth context, and its
        // items are what become readable or discoverable below.
        var dataCollectionInfo = dataCollectionEnrichedItemsService.getDataCollectionInfo_NT(
                        context.authCtx(),
                        request.catalogCollectionId());

        // Item kinds that mapItem does not handle come back null and are dropped here. Sort:
        // usedInProjectCount descending with null last, so discoverable items, whose count is
        // null, follow items with a count; then lastBuiltOn strings descending with null last;
        // then name ascending.
        var visibleItems = dataCollectionInfo.items.stream()
                        .map(item -> mapItem(item, maxDescriptionCharCount, maxTagCount))
                        .filter(Objects::nonNull)
                        .sorted(Comparator.comparing(
                                        CobuildDataCollectionItem::usedInProjectCount,
                                        Comparator.nullsLast(Comparator.<Integer>reverseOrder()))
                                        .thenComparing(
                                                        CobuildDataCollectionItem::lastBuiltOn,
                                                        Comparator.nullsLast(Comparator.<String>reverseOrder()))
                                        .thenComparing(CobuildDataCollectionItem::name))
                        .toList();

        // Keep items in order until the total character budget would be exceeded
        var items = new ArrayList<CobuildDataCollectionItem>();
        int itemsCharCount = 0;
        // The loop stops at the first item that does not fit, so a smaller item further down is
        // never added. With a budget of 60000 and items of 40000, 25000 and 100 chars, only the
        // first is kept because 40000 + 25000 = 65000 exceeds it; a first item over 60000 leaves
        // the list empty.
        for (var visibleItem : visibleItems) {
            int currentItemCharCount = visibleItem.countChars();
            if (itemsCharCount + currentItemCharCount > maxTotalCharCount) {
                break;
            }
            items.add(visibleItem);
            itemsCharCount += currentItemCharCount;
        }

        // id and displayName come from the enriched info, the total from the stored collection.
        return new Result(
                        dataCollectionInfo.id,
                        dataCollectionInfo.displayName,
                        items,
                        items.size(),
                        dataCollection.items.size());
    }

    /**
     * Returns null for an item that is neither a DatasetInfo nor a DiscoverableDatasetInfo, which
     * execute filters out.
     */
    private CobuildDataCollectionItem mapItem(
                    UIDataCollection.AbstractDataCollectionItemInfo item,
                    int maxDescriptionCharCount,
                    int maxTagCount) {
        // Stays null for discoverable items, which makes usedInProjectCount, columnCount and
        // lastBuiltOn null below.
        UIDataCollection.DatasetInfo readableDataset = null;
        ItemVisibility visibility;
        UIDataCollection.AbstractDatasetInfo dataset;
        if (item instanceof UIDataCollection.DatasetInfo datasetInfo) {
            visibility = ItemVisibility.readable;
            dataset = datasetInfo;
            readableDataset = datasetInfo;
        } else if (item instanceof UIDataCollection.DiscoverableDatasetInfo datasetInfo) {
            visibility = ItemVisibility.discoverable;
            dataset = datasetInfo;
        } else {
            return null;
        }
        // smartName joins project key and name with a dot, so project SALES and dataset orders
        // give SALES.orders. The short description is capped at half the description limit (1000
        // with the default 2000), the long one at the full limit, and tags at maxTagCount. A
        // negative lastBuiltOn means no build time and maps to null.
        return new CobuildDataCollectionItem(
                        ItemType.dataset,
                        visibility,
                        dataset.sourceProjectKey,
                        dataset.sourceProjectName,
                        dataset.displayName,
                        dataset.sourceProjectKey + "." + dataset.displayName,
                        dataset.datasetType,
                        StringUtils.left(dataset.shortDescription, maxDescriptionCharCount / 2),
                        StringUtils.left(dataset.longDescription, maxDescriptionCharCount),
                        dataset.tags.stream().limit(maxTagCount).toList(),
                        mapDataQuality(dataset.quality),
                        readableDataset == null ? null : readableDataset.usedInProjectCount,
                        readableDataset == null ? null : readableDataset.columnCount,
                        readableDataset != null && readableDataset.lastBuiltOn >= 0 ? DKUDateUtils.isoFormatUTC(readableDataset.lastBuiltOn) : null
        );
    }

    /**
     * Copies the daily data quality status field by field; a null status gives a null dataQuality,
     * and a negative computeTime gives a null statusUpdatedOn.
     */
    private CobuildDataQuality mapDataQuality(@Nullable DataQualityDailyStatus dataQuality) {
        if (dataQuality == null) {
            return null;
        }
        return new CobuildDataQuality(
                        dataQuality.scope,
                        dataQuality.lastOutcome,
                        dataQuality.worstOutcome,
                        dataQuality.numberLastOutcome,
                        dataQuality.numberWorstOutcome,
                        dataQuality.numberItems,
                        dataQuality.computeTime < 0 ? null : DKUDateUtils.isoFormatUTC(dataQuality.computeTime));
    }
}
