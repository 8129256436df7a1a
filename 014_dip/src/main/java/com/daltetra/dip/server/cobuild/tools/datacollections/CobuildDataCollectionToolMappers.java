/*
 * Converts data collection item infos from the UI model into the flat item records that the list
 * tool returns. toDataCollectionObjectItem accepts only project-taggable infos and fills the
 * shared fields. It adds the dataset type for any dataset info and a metadata block only for
 * detailed dataset infos. The metadata collapses to null when none of its values is present.
 * isSqlDataset wraps the dataset inspector so that any runtime failure counts as non-SQL.
 */
package com.daltetra.dip.server.cobuild.tools.datacollections;

import com.daltetra.dip.datacollections.UIDataCollection;
import com.daltetra.dip.datasets.DatasetInspector;
import com.daltetra.dip.utils.polyjson.PolyJSONAdapterFactory;

import org.apache.commons.lang.StringUtils;

/** Cobuild-specific mappers from data collection UI models to tool DTOs. */
final class CobuildDataCollectionToolMappers {
    /**
     * One factory instance is shared by all calls; it maps the runtime class of an item info to
     * the type name written into the item's type field.
     */
    private static final PolyJSONAdapterFactory POLY_JSON_ADAPTER_FACTORY = new PolyJSONAdapterFactory();

    /**
     * Private constructor, because the class holds only static helpers.
     */
    private CobuildDataCollectionToolMappers() {
    }

    static CobuildListDataCollectionContentTool.DataCollectionObjectItem toDataCollectionObjectItem(
            UIDataCollection.AbstractDataCollectionItemInfo itemInfo) {
        // Precondition: only project-taggable infos can be mapped, and any other subtype throws,
        // which aborts the caller's whole listing. A null itemInfo fails the instanceof check, and
        // the getClass() call then throws NullPointerException.
        if (!(itemInfo instanceof UIDataCollection.AbstractProjectTaggableObjectInfo objectInfo)) {
            throw new IllegalStateException("Unhandled data collection item type " + itemInfo.getClass());
        }

        CobuildListDataCollectionContentTool.DataCollectionObjectItem item = new CobuildListDataCollectionContentTool.DataCollectionObjectItem();
        // The type name is taken from the original info's runtime class, so summary and detailed
        // dataset infos can yield different type strings.
        populateBaseDataCollectionObjectItem(item, objectInfo, POLY_JSON_ADAPTER_FACTORY.getType(itemInfo));

        // The dataset type is set for summary and detailed dataset infos alike; non-dataset items
        // keep it null.
        if (itemInfo instanceof UIDataCollection.AbstractDatasetInfo datasetInfo) {
            item.datasetType = datasetInfo.datasetType;
        }

        // Add metadata for dataset with details
        if (itemInfo instanceof UIDataCollection.DatasetInfo detailedDatasetInfo) {
            // Only the detailed DatasetInfo carries these counters, and the returned metadata may
            // still be null.
            item.metadata = toDataCollectionObjectItemMetadata(
                    detailedDatasetInfo.usedInProjectCount,
                    detailedDatasetInfo.columnCount,
                    detailedDatasetInfo.lastBuiltOn,
                    detailedDatasetInfo.emptyDescriptionColumnsCount
            );
        }

        return item;
    }

    static boolean isSqlDataset(String datasetType) {
        try {
            // A type string the inspector rejects by throwing a RuntimeException is reported as
            // false rather than failing the caller's listing.
            return DatasetInspector.isSQLOrHive(datasetType);
        } catch (RuntimeException e) {
            // Dataset types that cannot be inspected are reported as non-SQL.
            return false;
        }
    }

    private static void populateBaseDataCollectionObjectItem(CobuildListDataCollectionContentTool.DataCollectionObjectItem item,
                                                             UIDataCollection.AbstractProjectTaggableObjectInfo itemInfo,
                                                             String type) {
        // The type argument comes from the adapter factory rather than from the info itself.
        item.type = type;
        item.id = itemInfo.id;
        item.name = itemInfo.displayName;
        item.sourceProjectKey = itemInfo.sourceProjectKey;
        item.sourceProjectName = itemInfo.sourceProjectName;
        // trimToNull turns blank descriptions into null: "  " and "" both become null, and " Sales
        // " becomes "Sales".
        item.shortDescription = StringUtils.trimToNull(itemInfo.shortDescription);
        item.longDescription = StringUtils.trimToNull(itemInfo.longDescription);
    }

    private static CobuildListDataCollectionContentTool.DataCollectionObjectItemMetadata toDataCollectionObjectItemMetadata(
            Integer usedInProjectCount,
            Integer columnCount,
            Long lastBuiltOn,
            Integer emptyDescriptionColumnsCount) {
        CobuildListDataCollectionContentTool.DataCollectionObjectItemMetadata item = new CobuildListDataCollectionContentTool.DataCollectionObjectItemMetadata();
        item.usedInProjectCount = usedInProjectCount;
        item.columnCount = columnCount;
        // A negative timestamp such as -1 is treated as unknown and mapped to null, while 0 and
        // positive values are kept.
        item.lastBuiltOn = lastBuiltOn != null && lastBuiltOn >= 0 ? lastBuiltOn : null;
        item.emptyDescriptionColumnsCount = emptyDescriptionColumnsCount;

        // When all four values are null, null is returned, so the caller leaves item.metadata null
        // instead of emitting an empty object.
        if (item.usedInProjectCount == null &&
                item.columnCount == null &&
                item.lastBuiltOn == null &&
                item.emptyDescriptionColumnsCount == null) {
            return null;
        }
        return item;
    }
}
