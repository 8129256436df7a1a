/*
 * Turns dataset metadata and indexed-table metadata into a single flat record type, marked with a
 * type string that tells the two apart. The two factory methods fill in only the fields their
 * source provides and leave the others null. fromDatasetsAndTables runs both factories over their
 * lists and joins the results. dssIdentifier then builds a lookup key from the record, qualified
 * by project key when there is one.
 */
package com.daltetra.dip.aigenerations.semanticsearch;

import com.daltetra.dip.semanticsearch.ItemMetadata;
import com.daltetra.dip.server.services.IndexableType;

import java.util.List;
import java.util.stream.Stream;

import javax.annotation.Nullable;

public class SemanticSearchGatewayItemMetadata {
    public String type;
    public String id;
    @Nullable
    public String projectKey;
    public String name;
    @Nullable
    public String userDescription;
    /**
     * Defaults to an empty list so that table records, which never set tags, carry an empty list
     * rather than null.
     */
    public List<String> tags = List.of();
    @Nullable
    public List<?> columns;
    @Nullable
    public String sourceType;
    @Nullable
    public String connection;
    @Nullable
    public String connectionType;
    @Nullable
    public String connectionName;
    @Nullable
    public Boolean isInDataCollection;
    @Nullable
    public String dataSteward;
    public boolean partitioned;

    /**
     * Datasets come first in the result and tables after them, each group in input order;
     * Stream.toList returns an unmodifiable list.
     */
    public static List<SemanticSearchGatewayItemMetadata> fromDatasetsAndTables(List<ItemMetadata.DatasetMetadata> datasetsMetadata, List<ItemMetadata.IndexedTableMetadata> indexedTableMetadata) {
        return Stream.<SemanticSearchGatewayItemMetadata>concat(
                datasetsMetadata.stream().map(SemanticSearchGatewayItemMetadata::fromDataset),
                indexedTableMetadata.stream().map(SemanticSearchGatewayItemMetadata::fromTable)).toList();
    }

    public static SemanticSearchGatewayItemMetadata fromDataset(ItemMetadata.DatasetMetadata datasetMetadata) {
        var item = new SemanticSearchGatewayItemMetadata();
        item.type = IndexableType.DATASET.index();
        item.id = datasetMetadata.id;
        item.projectKey = datasetMetadata.projectKey;
        // The name is filled from the dataset id, because no separate dataset name is read here.
        item.name = datasetMetadata.id;
        item.userDescription = datasetMetadata.userDescription;
        // A null tags list becomes an empty list, which keeps the non-null default of the field.
        item.tags = datasetMetadata.tags == null ? List.of() : datasetMetadata.tags;
        item.columns = datasetMetadata.columns;
        item.sourceType = datasetMetadata.sourceType;
        item.connectionName = datasetMetadata.connectionName;
        item.isInDataCollection = datasetMetadata.isInDataCollection;
        item.dataSteward = datasetMetadata.dataSteward;
        item.partitioned = datasetMetadata.partitioned;
        return item;
    }

    /**
     * Table records leave projectKey, userDescription, tags, sourceType, connectionName,
     * isInDataCollection and dataSteward unset; connection and connectionType are set only here.
     */
    public static SemanticSearchGatewayItemMetadata fromTable(ItemMetadata.IndexedTableMetadata tableMetadata) {
        var item = new SemanticSearchGatewayItemMetadata();
        item.type = IndexableType.TABLE.index();
        item.id = tableMetadata.id;
        item.name = tableMetadata.name;
        item.connection = tableMetadata.connection;
        item.connectionType = tableMetadata.connectionType;
        item.columns = tableMetadata.columns;
        item.partitioned = tableMetadata.partitioned;
        return item;
    }

    /**
     * For example, projectKey "P1" and id "orders" give "P1.orders", while a null or blank
     * projectKey returns "orders" alone.
     */
    String dssIdentifier() {
        if (projectKey == null || projectKey.isBlank()) {
            return id;
        }
        return projectKey + "." + id;
    }
}
