/*
 * Reads and manages a MongoDB collection divided into partitions by the values of one field, the
 * single dimension of the dataset's partitioning scheme. Partitions come either from an explicit
 * spec in the config or from the collection's distinct values of that field, narrowed by the
 * dataset's optional query. Each partition is read through a PartitionSplit that builds an
 * equality filter on the field, ANDs it with the dataset query and hands it to the inherited
 * executePush; counting and sampling use the same filter shape. Each method that touches the
 * database opens its own connection and closes it with try-with-resources.
 */
package com.daltetra.dip.datasets.mongodb;

import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.datalayer.ProcessorOutput;
import com.daltetra.dip.datalayer.RowFactory;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.input.InputSplitProgressListener;
import com.daltetra.dip.input.filter.FilterResultWithSplits;
import com.daltetra.dip.input.filter.InputFilter;
import com.daltetra.dip.input.formats.ExtractionLimit;
import com.daltetra.dip.input.row.RowSequenceInputSplit;
import com.daltetra.dip.input.row.RowsInputSplit;
import com.daltetra.dip.partitioning.Dimension;
import com.daltetra.dip.partitioning.DimensionValue;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.partitioning.PartitionFactory;
import com.daltetra.dip.partitioning.PartitioningScheme;
import com.daltetra.dip.warnings.WarningsContext;
import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;
import com.mongodb.client.DistinctIterable;
import com.mongodb.client.FindIterable;
import com.mongodb.client.MongoCollection;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.bson.Document;
import org.bson.conversions.Bson;
import org.jspecify.annotations.Nullable;

public class PartitionedMongoDBDatasetInputHandler extends MongoDBDatasetInputHandler {
    /**
     * Null unless a non-blank spec is configured; when set it replaces the database lookup in
     * listPartitions and getSamplePartition.
     */
    protected List<Partition> explicitPartitionsList;
    protected String column;
    protected PartitioningScheme scheme;
    
    public PartitionedMongoDBDatasetInputHandler(MongoDBDatasetHandler datasetHandler) {
        this.datasetHandler = datasetHandler;
        column = datasetHandler.config.partitioningColumn;
        scheme = datasetHandler.getDataset().getPartitioningSchema();
        // The partitioning dimension's name must equal the configured column; this is checked only
        // when assertions are enabled.
        assert scheme.getSingleDimension().getName().equals(column);
        String explicitPartitionSpec = datasetHandler.config.explicitPartitionsList;
        if (StringUtils.isNotBlank(explicitPartitionSpec)) {
            explicitPartitionsList = PartitionFactory.fromPartitionSpec(scheme, explicitPartitionSpec);
        }
    }
    
    @Override
    public void createManaged() throws Exception {
        try (MongoDBConnectionWrapper mongoConn = datasetHandler.getNewConnection()) {
        	logger.infoV("Creating collection %s with index on %s", datasetHandler.config.collection, column);
        	mongoConn.db.createCollection(datasetHandler.config.collection);
        	// Ascending index on the partition field, which every per-partition equality filter
        	// and the distinct lookup query on.
        	mongoConn.db.getCollection(datasetHandler.config.collection).createIndex(new BasicDBObject(column, 1));
        }
    }
    
    @Override
    public List<Partition> listPartitions() throws Exception {
        // The explicit list is returned as-is, without applying the dataset query or checking the
        // collection.
        if (explicitPartitionsList != null) {
            return explicitPartitionsList;
        }
        Dimension dimension = scheme.getSingleDimension();
        try (MongoDBConnectionWrapper mongoConn = datasetHandler.getNewConnection()) {
            MongoCollection<Document> coll = mongoConn.db.getCollection(datasetHandler.config.collection);
            logger.info("Listing partitions for collection: " + datasetHandler.config.collection + " with column " + column +
                    (datasetHandler.query != null ? (" with query " + datasetHandler.query) : "" ));
            Bson bsonFilter;

			if (datasetHandler.query != null) {
				bsonFilter = new BasicDBObject( datasetHandler.query.toMap());
			} else {
				bsonFilter = new BasicDBObject();
			}
			// Each distinct value of the field becomes one partition; the filter is passed only
			// when a dataset query exists.
			DistinctIterable<String> values = datasetHandler.query == null ? coll.distinct(column, String.class) : coll.distinct(column, bsonFilter, String.class);
            List<Partition> result = new ArrayList<Partition>();
            
            for (Object v: values) {
               Partition part = new Partition(scheme);
               // The partition id is the value's string form, e.g. a stored "FR" gives a dimension
               // value with id "FR".
               DimensionValue value = dimension.getValueFromId(v.toString());
               part.setDimensionValue(column, value); 
               result.add(part);
            }
            
            return result;
        }
    
        
    }
    
    private Partition getSamplePartition() throws IOException, DKUSecurityException {
        if (explicitPartitionsList != null) {
            // An empty explicit list means there is nothing to sample.
            return explicitPartitionsList.isEmpty() ? null : explicitPartitionsList.get(0);
        }
        Dimension dimension = scheme.getSingleDimension();
        try (MongoDBConnectionWrapper mongoConn = datasetHandler.getNewConnection()) {
            MongoCollection<Document> coll = mongoConn.db.getCollection(datasetHandler.config.collection);
            logger.info("Looking up sample partition value for collection: " + datasetHandler.config.collection + " with column " + column +
                    (datasetHandler.query != null ? (" with query " + datasetHandler.query) : "" ));
            // Matches documents where the field exists and is not null, so the sample has a usable
            // partition value.
            DBObject filter = new BasicDBObject(column, new BasicDBObject("$exists", true).append("$ne", null));
            final DBObject q = (datasetHandler.query != null) ?
                    new BasicDBObject("$and", new BasicDBList() {{
                        add(filter);
                        add(datasetHandler.query);
                    }}) : filter;
            Bson bsonFilter = new BasicDBObject(q.toMap());
            // Only the partition field is projected; first() yields one matching document or null.
            FindIterable<Document> obj = coll.find(bsonFilter).projection(new BasicDBObject(column, 1));
            Document first = obj.first();
            Object v = first == null ? null : first.get(column);
            if (v == null) {
                // not found
                return null;
            }
            Partition part = new Partition(scheme);
            DimensionValue value = dimension.getValueFromId(v.toString());
            part.setDimensionValue(column, value);
            return part;
        }
    }
    
    @Override
    public RowsInputSplit getPartitionSplit(Partition partition) throws Exception {
        return new PartitionSplit(partition);
    }

    /**
     * Split bound to one partition; it reads the enclosing handler's column and datasetHandler, so
     * it is only created through getPartitionSplit.
     */
    class PartitionSplit extends RowsInputSplit {
        Partition partition;

        PartitionSplit(Partition partition) {
            this.partition = partition;
        }

        @Override
        public long push(ProcessorOutput out, ColumnFactory cf, RowFactory rf, @Nullable ExtractionLimit limit,
                InputSplitProgressListener listener, WarningsContext warningsContext) throws Exception {
            // Equality on the partition id, the same string built from the field value in
            // listPartitions.
            DBObject partitionQuery = new BasicDBObject(column, partition.getDimensionValues().get(column).id());
            final DBObject q = (datasetHandler.query == null) ? partitionQuery :
                    new BasicDBObject("$and", new BasicDBList() {{
                        add(partitionQuery);
                        add(datasetHandler.query);
                    }});
            // The inherited executePush runs the combined filter and pushes the rows it reads to
            // out.
            return executePush(q, out, cf, rf, limit, listener, warningsContext);
        }

        @Override
        public String getDesc() {
            return "MongoDB partition " + partition.id();				
        }
    }
    
    @Override
    public RowsInputSplit getSingleSplit() throws Exception {
        // Chains one split per listed partition into a RowSequenceInputSplit; listPartitions may
        // query the database.
        List<RowsInputSplit> splits = new ArrayList<RowsInputSplit>();
        for (Partition part: listPartitions()) {
            RowsInputSplit split = getPartitionSplit(part);
            splits.add(split);
        }
        return new RowSequenceInputSplit(splits);
    }
    
    @Override
    public FilterResultWithSplits getFilterSplits(InputFilter filter) throws Exception {
        if (filter == null) throw new IllegalArgumentException("Filter cannot be null");
        FilterResultWithSplits result = new FilterResultWithSplits();
        // Without a partition clause every listed partition matches; otherwise the filter's
        // partitions are used directly without checking that they exist.
        if (!filter.hasPartitionsFiltering()) {
            for (Partition partition : listPartitions()) {
                result.withMatchingPartition(partition).withSplit(getPartitionSplit(partition));
            }
        } else {
            for (Partition partition : filter.getPartitionsClause()) {
                result.withMatchingPartition(partition).withSplit(getPartitionSplit(partition));
            }
        }
        return result;
    }

	@Override
	public RowsInputSplit getSampleSplit() throws Exception {
	    Partition part = getSamplePartition();
	    // A null result means no sample partition was found, so there is no sample split.
	    return part == null ? null : getPartitionSplit(part);
	}
    
    @Override
    public long computePartitionRecords(Partition partition) throws Exception {
        try (MongoDBConnectionWrapper mongoConn = datasetHandler.getNewConnection()) {
            MongoCollection<Document> coll = mongoConn.db.getCollection(datasetHandler.config.collection);
            // Same filter as PartitionSplit.push, so the count matches what that split reads.
            DBObject partitionQuery = new BasicDBObject(column, partition.getDimensionValues().get(column).id());
            final DBObject q = (datasetHandler.query == null) ? partitionQuery :
                    new BasicDBObject("$and", new BasicDBList() {{
                        add(partitionQuery);
                        add(datasetHandler.query);
                    }});
            logger.info("Counting collection partition: " + datasetHandler.config.collection + " with filter " + q);
			Bson bsonFilter = new BasicDBObject(q.toMap());
			long result = coll.countDocuments(bsonFilter);
			logger.info("partition=" + partition.getDimensionValues().get(column).id() + " count=" + result);
            return result;
        }
    }

    @Override
    public void clearPartitions(List<Partition> partitions) throws Exception {
        logger.info("MongoDB clearPartition");
        // Returning early avoids building an $or with an empty array, which MongoDB does not
        // accept as a query.
        if(partitions.isEmpty()) {
            return;
        }

        BasicDBList partitionQueries = new BasicDBList();
        for(Partition p: partitions) {
            // For ids "FR" and "DE" the loop builds {column: "FR"} and {column: "DE"}, combined
            // under $or below.
            String partitionId = p.getDimensionValues().get(column).id();
            DBObject partitionQuery = new BasicDBObject(column, partitionId);
            partitionQueries.add(partitionQuery);
        }

        // A document belongs to any one of the partitions to clear
        BasicDBObject query = new BasicDBObject("$or", partitionQueries);
        logger.info("MongoDB clearPartitions query: " + query);
        try (MongoDBConnectionWrapper mongoConn = datasetHandler.getNewConnection()) {
            MongoCollection<Document> coll = mongoConn.db.getCollection(datasetHandler.config.collection);
            // The dataset query is not part of this filter, so every document with a listed id is
            // deleted, including ones outside the query.
            coll.deleteMany(query);
        }
    }

}
