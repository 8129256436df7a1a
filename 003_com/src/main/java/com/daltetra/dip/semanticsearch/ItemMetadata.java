/*
 * Turns catalog records into flat, public-field metadata objects for semantic search. Dataset
 * records become DatasetMetadata, which merges descriptions, schema columns, the data steward and
 * data-collection membership. Search index hits become IndexedTableMetadata, which reads fields
 * from the hit's source map and parses its column list with Gson. The outer class only groups
 * these nested types and holds the logger that DatasetMetadata.from uses.
 */
package com.daltetra.dip.semanticsearch;

import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.datacollections.DataCollectionsByItem;
import com.daltetra.dip.server.services.catalog.LuceneResponseWrapper;
import com.daltetra.dip.utils.DKULogger;
import com.google.common.reflect.TypeToken;
import com.google.gson.Gson;
import com.google.gson.JsonArray;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public abstract class ItemMetadata {
	/**
	 * The private constructor keeps the outer class from being instantiated, so it serves only as
	 * a namespace.
	 */
	private ItemMetadata() {}

	public static class DatasetColumn {
		public String name;
		public String type;
		public String meaning;
		public String comment;

		public DatasetColumn() {}

		public DatasetColumn(String name, String type, String meaning, String comment) {
			this.name = name;
			this.type = type;
			this.meaning = meaning;
			this.comment = comment;
		}
	}

	public static class DatasetMetadata {
		public String datasetName;
		public String userDescription;
		public List<DatasetColumn> columns;
		public String sourceType;
		public String projectKey;
		public String dataSteward;
		public List<String> tags;
		public String connectionName;
		public Boolean isInDataCollection;
		public boolean partitioned;

		/**
		 * Any exception thrown while reading the dataset propagates here and is caught by from.
		 */
		public DatasetMetadata(SerializedDataset sd, String dataSteward, boolean isInDataCollection) {
			this.datasetName = sd.name;
			this.userDescription = buildUserDescription(sd);
			this.columns = buildSchema(sd);
			this.sourceType = sd.getSubtype();
			this.projectKey = sd.getProjectKey();
			this.dataSteward = dataSteward;
			this.tags = sd.tags;
			this.connectionName = sd.getParams().getConnection();
			this.isInDataCollection = isInDataCollection;
			this.partitioned = sd.isPartitioned();
		}

		/**
		 * Datasets whose conversion throws are logged and dropped, so the result can be shorter
		 * than the input, though order is kept. The steward is looked up by full name and is null
		 * when absent. Stream.toList returns an unmodifiable list.
		 */
		public static List<DatasetMetadata> from(List<SerializedDataset> datasets, DataCollectionsByItem dataCollectionsByItem, Map<String, String> dataStewardByDataset) {
			return datasets
					.stream().map(d -> {
						try {
							return new DatasetMetadata(d, dataStewardByDataset.get(d.getFullName()), dataCollectionsByItem.isDatasetInAnyDataCollection(d.projectKey, d.name));
						} catch (Exception e) {
							logger.error("Failed to generate dataset metadata", e);
							return null;
						}
					}).filter(Objects::nonNull).toList();
		}

		private static String buildUserDescription(SerializedDataset sd) {
			// For shortDesc "A" and description "B" this gives "Short version:\nA\n---\nLong
			// version:\nB". A single present text is returned unchanged, and null is returned when
			// neither exists.
			if (sd.shortDesc!= null && sd.description != null) {
				return "Short version:\n" +sd.shortDesc + "\n---\nLong version:\n" + sd.description;
			} else if (sd.shortDesc != null) {
				return sd.shortDesc;
			} else if (sd.description != null) {
				return sd.description;
			} else {
				return null;
			}
		}

		private static List<DatasetColumn> buildSchema(SerializedDataset sd) {
			// A missing schema or column list yields an empty list rather than null.
			if (sd.getSchema() == null || sd.getSchema().getColumns() == null) {
				return Collections.emptyList();
			}
			return sd.getSchema().getColumns().stream()
					.map(schemaCol -> new DatasetColumn(schemaCol.getName(), schemaCol.getTypeString(), schemaCol.getMeaning(), schemaCol.comment))
					.toList();
		}
	}

	public static class IndexedTableColumn {
		public String name;
		public String remarks;
		public String type;
	}

	public static class IndexedTableMetadata {
		public String id;
		public String connectionType;
		public String name;
		public String connection;
		public List<IndexedTableColumn> columns;
		public boolean partitioned;

		/**
		 * Expects the source map to hold Strings, a JsonArray under "columns" and a non-null
		 * Boolean under "partitioned", which is unboxed into a primitive field.
		 */
		public IndexedTableMetadata(LuceneResponseWrapper.Hit tableHit) {
			this.id = tableHit._id;
			this.connectionType = (String) tableHit._source.get("connectionType");
			this.name = (String) tableHit._source.get("name");
			this.connection = (String) tableHit._source.get("connection");
			this.columns = new Gson().fromJson(
					(JsonArray) tableHit._source.get("columns"),
					new TypeToken<List<IndexedTableColumn>>() {}.getType());
			this.partitioned = (Boolean) tableHit._source.get("partitioned");
		}

		/**
		 * Unlike DatasetMetadata.from, exceptions are not caught here, so one unreadable hit fails
		 * the whole call.
		 */
		public static List<IndexedTableMetadata> from(List<LuceneResponseWrapper.Hit> indexedTableHits) {
			return indexedTableHits
					.stream()
					.map(IndexedTableMetadata::new)
					.toList();
		}
	}

	static final DKULogger logger = DKULogger.getLogger(ItemMetadata.class);
}
