/*
 * Lists every catalog collection the current user can read, for a Cobuild tool call that takes no
 * input. execute loads the collections inside a read transaction and sorts them by most recent
 * modification, then creation, then id. It maps each one through mapDataCollection and stops once
 * a character budget would be passed. The limits come from app parameters whose keys and defaults
 * are held in the package-visible constants below. META describes the tool, and no tracking event
 * is sent.
 */
package com.daltetra.dip.server.cobuild.tools;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.datacollections.DataCollection;
import com.daltetra.dip.datacollections.DataCollectionsService;
import com.daltetra.dip.server.cobuild.CobuildWt1Event;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.utils.DKUDateUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class CobuildListDataCollectionsTool extends CobuildTool<NoInput, CobuildListDataCollectionsTool.Result> {

    public static final String TOOL_NAME = "list_catalog_collections";

    /**
     * Package-visible keys, also read as literal strings with the same defaults by
     * CobuildListDataCollectionItemsTool.
     */
    static final String MAX_DESCRIPTION_CHAR_COUNT_PROPERTY = "dku.cobuild.collection.list.maxDescriptionCharCount";
    static final String MAX_TAG_COUNT_PROPERTY = "dku.cobuild.collection.list.maxTagCount";
    static final String MAX_TOTAL_CHAR_COUNT_PROPERTY = "dku.cobuild.collection.list.maxTotalCharCount";

    /**
     * Defaults used when the app parameter is unset: description characters, tags per collection,
     * and total characters across the result.
     */
    static final int DEFAULT_MAX_DESCRIPTION_CHAR_COUNT = 2000;
    static final int DEFAULT_MAX_TAG_COUNT = 100;
    static final int DEFAULT_MAX_TOTAL_CHAR_COUNT = 60000;

    public record CobuildDataCollection(
                    String id,
                    String name,
                    @Nullable String description,
                    List<String> tags,
                    int totalItemCount,
                    @Nullable String createdOn,
                    @Nullable String lastModifiedOn) {
        
        /**
         * Size estimate used against the total budget in execute; tags go through the same utility
         * as the other fields, and totalItemCount is counted as a value.
         */
        public int countChars() {
            return com.daltetra.dip.utils.StringUtils.countCharsOf(id) +
                            com.daltetra.dip.utils.StringUtils.countCharsOf(name) +
                            com.daltetra.dip.utils.StringUtils.countCharsOf(description) +
                            tags.stream().mapToInt(com.daltetra.dip.utils.StringUtils::countCharsOf).sum() +
                            com.daltetra.dip.utils.StringUtils.countCharsOf(totalItemCount) +
                            com.daltetra.dip.utils.StringUtils.countCharsOf(createdOn) +
                            com.daltetra.dip.utils.StringUtils.countCharsOf(lastModifiedOn);
        }
    }

    /**
     * count equals catalogCollections.size(), so it reflects the budget cut and not the number of
     * readable collections.
     */
    public record Result(List<CobuildDataCollection> catalogCollections, int count) {}

    public static CobuildToolMeta<NoInput, Result> META = new CobuildToolMeta<>() {

        @Override
        public boolean isProjectScopedTool() {
            // No project is needed: the listing depends only on the caller's auth context.
            return false;
        }
    
        @Override
        public String toolName() {
            return TOOL_NAME;
        }

        @Override
        public String description() {
            return "List all catalog collections accessible to the current user, with their id, name, description, " +
                            "tags, total number of items, and creation and last modification dates in ISO 8601 UTC format.";
        }
    
        @Override
        public Class<NoInput> requestClass() {
            return NoInput.class;
        }

        @Override
        public CobuildTool<NoInput, Result> buildHandler() {
            return new CobuildListDataCollectionsTool();
        }
    };

    @Autowired
    private DataCollectionsService dataCollectionsService;

    @Autowired
    private TransactionService transactionService;

    @Override
    public Optional<LifecycleActivities<Result>> getLifecycleActivities(ToolExecutionContext context, NoInput request) {
        return createTransientLifecycle(translate(context,
                        "COBUILD.ACTIVITY.LIST_DATA_COLLECTIONS.STARTED",
                        "**Listing** catalog collections"));
    }

    @Override
    public CobuildWt1Event getWt1Event(ToolExecutionContext context, NoInput request, Result result) {
        // No usage event is emitted for this tool.
        return CobuildWt1Event.NO_EVENT;
    }

    @Override
    public Result execute(ToolExecutionContext context, NoInput request) throws Exception {
        final int maxDescriptionCharCount = DKUApp.getParams().getIntParam(
                        MAX_DESCRIPTION_CHAR_COUNT_PROPERTY, DEFAULT_MAX_DESCRIPTION_CHAR_COUNT);
        final int maxTagCount = DKUApp.getParams().getIntParam(
                        MAX_TAG_COUNT_PROPERTY, DEFAULT_MAX_TAG_COUNT);
        final int maxTotalCharCount = DKUApp.getParams().getIntParam(
                        MAX_TOTAL_CHAR_COUNT_PROPERTY, DEFAULT_MAX_TOTAL_CHAR_COUNT);

        final List<DataCollection> dataCollections;
        try (var ignored = transactionService.beginRead()) {
            // Readability is decided by the service from the caller's auth context.
            dataCollections = dataCollectionsService.listReadableUnsafe(context.authCtx());
        }

        // A missing versionTag or creationTag counts as -1, which after reversed() places it after
        // any collection with a non-negative time. For example, modified times 500, 900 and none
        // give the order 900, 500, none. Equal times fall back to creation time descending, then
        // id ascending.
        var sortedDataCollections = dataCollections.stream()
                        .sorted(Comparator.<DataCollection>comparingLong(dc ->
                                        dc.versionTag == null ? -1 : dc.versionTag.getLastModifiedOn())
                                        .reversed()
                                        .thenComparing(Comparator.<DataCollection>comparingLong(dc ->
                                                        dc.creationTag == null ? -1 : dc.creationTag.getLastModifiedOn())
                                                        .reversed())
                                        .thenComparing(DataCollection::getId))
                        .toList();

        // Keep collections in order until the total character budget would be exceeded
        var cobuildDataCollections = new ArrayList<CobuildDataCollection>();
        int dataCollectionsCharCount = 0;
        // Mapping happens inside the loop here, so collections after the first one that does not
        // fit are never mapped. The loop breaks rather than skips: with a budget of 60000 and
        // sizes 30000, 31000 and 50, only the first is kept.
        for (var dataCollection : sortedDataCollections) {
            var cobuildDataCollection = mapDataCollection(dataCollection, maxDescriptionCharCount, maxTagCount);
            int currentDataCollectionCharCount = cobuildDataCollection.countChars();
            if (dataCollectionsCharCount + currentDataCollectionCharCount > maxTotalCharCount) {
                break;
            }
            cobuildDataCollections.add(cobuildDataCollection);
            dataCollectionsCharCount += currentDataCollectionCharCount;
        }
        return new Result(cobuildDataCollections, cobuildDataCollections.size());
    }

    private CobuildDataCollection mapDataCollection(
                    DataCollection dataCollection,
                    int maxDescriptionCharCount,
                    int maxTagCount) {
        // The description is capped at the full limit and tags at maxTagCount. totalItemCount is
        // the raw stored item count, not limited to what the user could see. Both dates use the
        // tag's last-modified time formatted as ISO UTC, or null when the tag is absent.
        return new CobuildDataCollection(
                        dataCollection.id,
                        dataCollection.displayName,
                        StringUtils.left(dataCollection.description, maxDescriptionCharCount),
                        dataCollection.tags.stream().limit(maxTagCount).toList(),
                        dataCollection.items.size(),
                        dataCollection.creationTag == null ? null : DKUDateUtils.isoFormatUTC(dataCollection.creationTag.getLastModifiedOn()),
                        dataCollection.versionTag == null ? null : DKUDateUtils.isoFormatUTC(dataCollection.versionTag.getLastModifiedOn()));
    }
}
