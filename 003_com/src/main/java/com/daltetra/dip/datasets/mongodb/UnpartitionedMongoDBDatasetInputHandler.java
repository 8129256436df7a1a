/*
 * Treats a whole MongoDB collection as one unpartitioned dataset. Listing yields a single
 * Partition with a null scheme, and each split request returns a new GlobalSplit whatever
 * partition or filter is passed. Counting applies the dataset query when there is one, and
 * clearing partitions is refused.
 */
package com.daltetra.dip.datasets.mongodb;

import com.daltetra.dip.input.filter.FilterResultWithSplits;
import com.daltetra.dip.input.filter.InputFilter;
import com.daltetra.dip.input.row.RowsInputSplit;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.utils.DKULogger;
import com.google.common.collect.Lists;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;
import com.mongodb.client.MongoCollection;

import java.util.List;

import org.bson.Document;

public class UnpartitionedMongoDBDatasetInputHandler extends MongoDBDatasetInputHandler {
	public UnpartitionedMongoDBDatasetInputHandler(MongoDBDatasetHandler datasetHandler) {
		this.datasetHandler = datasetHandler;
	}

	@Override
	public List<Partition> listPartitions() throws Exception {
		// One partition with a null scheme stands for the whole collection.
		return Lists.newArrayList(new Partition(null));
	}

	@Override
	public RowsInputSplit getPartitionSplit(Partition partition) throws Exception {
		// The partition argument is ignored, since there is only one.
		return new GlobalSplit();
	}

	@Override
	public RowsInputSplit getSingleSplit() throws Exception {
		return new GlobalSplit();
	}

	@Override
	public RowsInputSplit getSampleSplit() throws Exception {
		return new GlobalSplit();
	}

	@Override
	public FilterResultWithSplits getFilterSplits(InputFilter filter) throws Exception {
		// The filter is ignored; the result always holds the single partition and its split.
		return new FilterResultWithSplits()
				.withMatchingPartition(new Partition(null))
				.withSplit(getSingleSplit());
	}
	
	@Override
	public void createManaged() throws Exception {
		try (MongoDBConnectionWrapper mongoConn = datasetHandler.getNewConnection()) {
			logger.info("Creating collection: " + datasetHandler.config.collection);
			mongoConn.db.createCollection(datasetHandler.config.collection);
		}
	}

	@Override
	public long computePartitionRecords(Partition p) throws Exception {
		try (MongoDBConnectionWrapper mongoConn = datasetHandler.getNewConnection()) {
			MongoCollection<Document> coll = mongoConn.db.getCollection(datasetHandler.config.collection);
			// Without a dataset query an empty filter counts every document in the collection.
			DBObject q = datasetHandler.query == null ? new BasicDBObject() : datasetHandler.query;
			logger.info("Counting collection: " + datasetHandler.config.collection + " with filter " + q.toString());
			long result = coll.countDocuments(new BasicDBObject(q.toMap()));
			logger.info("count=" + result);
			return result;
		}
	}

	static protected DKULogger logger = DKULogger.getLogger("dku.mongodb");

	@Override
	public void clearPartitions(List<Partition> partitions) throws Exception {
		// Always throws, even for an empty list.
		throw new Exception("Unpartitioned dataset has no partitions");
	}
}
