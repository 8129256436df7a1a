/*
 * Reads, counts and deletes rows of a Cassandra table treated as a dataset partitioned on one
 * dimension column. Partitions come either from an explicit spec parsed once in the constructor or
 * from a SELECT DISTINCT on the partitioning column. Each partition becomes a PartitionSplit whose
 * push calls the outer handler's executePush with a filter term on that column bound to the
 * partition value. Single, filtered and sample splits are all built from that partition list or
 * from one sampled row. listPartitions, getSamplePartition and clearPartitions each acquire a
 * cluster connection and release it in a finally block, and pushV1 reads v1-protocol tables
 * through CassandraV1Query.
 */
package com.daltetra.dip.datasets.cassandra;

import com.daltetra.common.stereotype.Unmodified;
import com.daltetra.dip.connections.CassandraUtil;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.datalayer.ProcessorOutput;
import com.daltetra.dip.datalayer.RowFactory;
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
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.util.CassandraV1Query;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.warnings.WarningsContext;
import com.daltetra.dss.shadelibcassandra.com.datastax.driver.core.BoundStatement;
import com.daltetra.dss.shadelibcassandra.com.datastax.driver.core.ColumnDefinitions;
import com.daltetra.dss.shadelibcassandra.com.datastax.driver.core.PreparedStatement;
import com.daltetra.dss.shadelibcassandra.com.datastax.driver.core.ProtocolVersion;
import com.daltetra.dss.shadelibcassandra.com.datastax.driver.core.ResultSet;
import com.daltetra.dss.shadelibcassandra.com.datastax.driver.core.Row;
import com.daltetra.dss.shadelibcassandra.com.datastax.driver.core.SimpleStatement;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;

public class PartitionedCassandraDatasetHandler extends AbstractCassandraDatasetHandler {
    /**
     * Parsed from config.explicitPartitionsList and left null when that spec is blank; null is
     * what makes listPartitions and getSamplePartition query the table instead.
     */
    protected List<Partition> explicitPartitionsList;

    public PartitionedCassandraDatasetHandler(AuthCtx authCtx, @Unmodified Dataset dataset) {
        super(authCtx, dataset);
        // The spec is parsed only here, so a later change to config.explicitPartitionsList is not
        // seen by this handler instance.
        if(!StringUtils.isBlank(config.explicitPartitionsList)) {
            this.explicitPartitionsList = PartitionFactory.fromPartitionSpec(dataset.getPartitioningSchema(), config.explicitPartitionsList);
        }
    }

    @Override
    public void checkConfiguration() throws IllegalArgumentException, IOException {
        super.checkConfiguration();

        // These are Java asserts, so they only take effect when the JVM runs with assertions
        // enabled; they require a partitioned schema whose single dimension has the same name as
        // config.partitioningColumn.
        assert(dataset.getPartitioningSchema().isPartitioned());
        assert(dataset.getPartitioningSchema().getSingleDimension().getName().equals(config.partitioningColumn));
    }

    /**
     * List explicit partitions specified in the partitions tab
     * or query the DB if no partitions were defined
     */
    @Override
    public List<Partition> listPartitions() throws Exception {
        // The explicit list is returned as is, so callers share the same List instance held by
        // this handler.
        if(this.explicitPartitionsList != null) {
            return this.explicitPartitionsList;
        }

        Dimension dimension = dataset.getPartitioningSchema().getSingleDimension();

        logger.info("Connecting to cluster, connection=" + config.connection);
        CassandraUtil.ClusterConnection dbConn = CassandraUtil.acquireConnection(authCtx, config.connection);

        try {

        	// Listing by query is refused on v1-protocol connections; for those tables the
        	// explicit list returned above is the only way to get partitions.
        	if(dbConn.getProtocolVersion() == ProtocolVersion.V1) {
        		throw ErrorContext.iae("cannot list partitions for Cassandra v1 tables - partition list must be explicitly configured");
        	}

            logger.info("Listing partitions for table: "+ config.table + " with partitioning config.partitioningColumn " + config.partitioningColumn);

            // With a positive partitionSpread the _dssSpread column is selected too, so for column
            // day and spread 4 the query returns one row per (day, _dssSpread) pair; only column
            // 0, the partition value, is read below.
            String cql = "SELECT DISTINCT "+ CassandraUtil.quote(config.partitioningColumn)
            		+ (config.partitionSpread > 0 ? ", "+ CassandraUtil.quote("_dssSpread") : "")
            		+ " FROM " + CassandraUtil.quote(config.table);

            logger.debug("sending cql: " + cql);

            ResultSet res = dbConn.getSession().execute(new SimpleStatement(cql).setFetchSize(config.fetchSize));

            // A set collapses the repeated partition values that the spread column produces, e.g.
            // four rows for one day become one entry; result order then follows the set's
            // iteration order, not the table's.
            HashSet<String> values = new HashSet<String>();

            for (Row dbRow : res) {
                values.add(CassandraUtil.getCassandraValue(dbRow, 0));
            }

            List<Partition> result = new ArrayList<>();
            for(String val : values) {
                final Partition part = new Partition(dataset.getPartitioningSchema());
                // The raw string read from the row is turned into the dimension's value via
                // getValueFromId before being stored on the partition.
                part.setDimensionValue(config.partitioningColumn, dimension.getValueFromId(val));
                result.add(part);
            }

            return result;
        } finally {
            CassandraUtil.releaseConnection(dbConn);
        }
    }

    /**
     * Either get the first explicit partition or query the DB for a partition
     */
    private Partition getSamplePartition() throws Exception {
        // An empty explicit list gives null, which getSampleSplit turns into a null split.
        if(this.explicitPartitionsList != null) {
            return this.explicitPartitionsList.size() == 0 ? null : this.explicitPartitionsList.get(0);
        }

        // This check runs only when there is no explicit list, before any connection is acquired.
        if(StringUtils.isBlank(config.partitioningColumn)) {
            throw new IllegalArgumentException("Partitionning column undefined in cassandra partitioned dataset.");
        }

        Dimension dimension = dataset.getPartitioningSchema().getSingleDimension();

        logger.info("Connecting to cluster, config.connection=" + config.connection);
        CassandraUtil.ClusterConnection dbConn = CassandraUtil.acquireConnection(authCtx, config.connection);

        try {

            logger.info("Looking up sample partition value for table: "+ config.table + " with partitioning partitioningColumn " + config.partitioningColumn);

            // LIMIT 1 with no ordering, so the sample is whichever row the cluster returns first.
            String cql = "SELECT "+ CassandraUtil.quote(config.partitioningColumn)
                         + " FROM " + CassandraUtil.quote(config.table) + " LIMIT 1";

            logger.debug("sending cql: " + cql);

            ResultSet res = dbConn.getSession().execute(cql);

            Row dbRow = res.one();
            // An empty table and a null value in the partitioning column both yield null, meaning
            // no sample partition.
            if(dbRow == null) {
                return null;
            } else {
                String val = CassandraUtil.getCassandraValue(dbRow, 0);
                if(val == null) {
                    return null;
                }

                Partition part = new Partition(dataset.getPartitioningSchema());
                DimensionValue value = dimension.getValueFromId(val);
                part.setDimensionValue(config.partitioningColumn, value);

                return part;
            }
        } finally {
            CassandraUtil.releaseConnection(dbConn);
        }
    }

    /**
     * Return the split to read the given partition
     */
    @Override
    public RowsInputSplit getPartitionSplit(Partition partition) throws Exception {
        return new PartitionSplit(partition);
    }

    /**
     * A non-static inner class, so each split reads the handler's config through the outer
     * instance when push runs, not when the split is built.
     */
    class PartitionSplit extends RowsInputSplit {
        Partition partition;

        PartitionSplit(Partition partition) {
            super();
            this.partition = partition;
        }

        @Override
        public long push(ProcessorOutput out, ColumnFactory cf, RowFactory rf, @Nullable ExtractionLimit limit, InputSplitProgressListener listener, WarningsContext warningsContext) throws Exception {
        	// The partition must carry a value for config.partitioningColumn; otherwise get
        	// returns null and calling id() on it throws. That value's id is bound to the filter
        	// term built from the column name and partitionSpread.
        	return PartitionedCassandraDatasetHandler.this.executePush(out, cf, rf, limit, listener, warningsContext, CassandraUtil.partitionFilterTerm(PartitionedCassandraDatasetHandler.this.config.partitioningColumn, PartitionedCassandraDatasetHandler.this.config.partitionSpread), partition.getDimensionValues().get(PartitionedCassandraDatasetHandler.this.config.partitioningColumn).id());
        }

        @Override
        public String getDesc() {
            return "Cassandra partition " + partition.id();
        }
    }

    /**
     * Pushes the rows of a Cassandra v1 table matching the given partition filter value
     */
    protected long pushV1(CassandraUtil.ClusterConnection dbConn, ProcessorOutput out, ColumnFactory cf, RowFactory rf, ExtractionLimit limit, String filterValue) throws Exception {
        // The filter value is required; like the other asserts, this one only fires with
        // assertions enabled.
        assert(filterValue != null);

		// A maxRecords of 0 means no limit; a null limit or a non-positive maxRecords both become
		// 0.
		long maxRecords = (limit != null && limit.maxRecords > 0) ? limit.maxRecords : 0;

		logger.info("Enumerating Cassandra v1 config.table: " + config.table + (maxRecords > 0 ? (" with limit "+ maxRecords) : "") );

        // Stays null when the dataset has no schema or the schema has no columns; either way it is
        // passed unchanged to CassandraV1Query in both branches below.
        HashSet<String> fields = null;

        // Load only the declared columns when the schema has any
        if(dataset.getSchema() != null && dataset.getSchema().getColumns().size() > 0) {
        	fields = new HashSet<>();
        	for(SchemaColumn sc : dataset.getSchema().getColumns()) {
        		fields.add(sc.getName());
        	}
        }
        
        long rowsPushed = 0;
                
        // Managed datasets are read with one query per spread value from 0 to partitionSpread-1;
        // with partitionSpread 0 the loop never runs and 0 is returned.
        if (dataset.isManaged()) {
        	for(int spreadValue = 0; spreadValue < config.partitionSpread; spreadValue++) {        	
	            logger.info("Pushing partition records for spreadValue="+ spreadValue);
	        	assert(maxRecords == 0 || rowsPushed < maxRecords);
	        	// Each spread query gets only the remaining budget: with maxRecords 1000 and 300
	        	// rows pushed so far, the next query is built with 700; 0 stays 0, meaning
	        	// unlimited.
	        	CassandraV1Query query = new CassandraV1Query(dbConn, config.table, config.fetchSize, fields, config.partitioningColumn, filterValue, spreadValue, maxRecords == 0 ? 0 : (maxRecords - rowsPushed));
	
	            while (query.hasNext()) {
	                Row dbRow = query.next();
	                ColumnDefinitions dbCols = dbRow.getColumnDefinitions();
	
	                com.daltetra.dip.datalayer.Row r = rf.row();
	                for (int i = 0; i < dbCols.size(); i++) {
	                    if (!dbRow.isNull(i)) {
	                        // Columns whose names start with _dss, such as _dssSpread, are left
	                        // out of the emitted row, as are null cells and cells whose string
	                        // value is null.
	                        if (dbCols.getName(i).startsWith("_dss")) {
	                            continue;
	                        }
	                        String val = CassandraUtil.getCassandraValue(dbRow, i);
	                        if(val != null) {
	                            r.put(cf.column(dbCols.getName(i)), val);
	                        }
	                    }
	                }
	
	                rowsPushed++;
	                out.emitRow(r);
	
	                // Logs progress at debug level every 100000 rows.
	                if (rowsPushed % 100000 == 0) {
	                    logger.debug("Got " + rowsPushed + " rows");
	                }
	            }
	        	// Stops before querying further spread values once the budget is used up, which
	        	// keeps the assert at the top of the loop true.
	        	if(maxRecords > 0 && rowsPushed >= maxRecords) {
	        		break;
	        	}
        	}
        } else {
        	// Unmanaged datasets are read with one query, spread value -1 and the whole limit.
        	CassandraV1Query query = new CassandraV1Query(dbConn, config.table, config.fetchSize, fields, config.partitioningColumn, filterValue, -1, maxRecords);

            while (query.hasNext()) {
                Row dbRow = query.next();
                ColumnDefinitions dbCols = dbRow.getColumnDefinitions();

                com.daltetra.dip.datalayer.Row r = rf.row();
                for (int i = 0; i < dbCols.size(); i++) {
                    if (!dbRow.isNull(i)) {
                        if (dbCols.getName(i).startsWith("_dss")) {
                            continue;
                        }
                        String val = CassandraUtil.getCassandraValue(dbRow, i);
                        if(val != null) {
                            r.put(cf.column(dbCols.getName(i)), val);
                        }
                    }
                }

                rowsPushed++;
                out.emitRow(r);

                if (rowsPushed % 100000 == 0) {
                    logger.debug("Got " + rowsPushed + " rows");
                }
            }        	
        }

        logger.debug("Done pushing, got " + rowsPushed + " rows");
        return rowsPushed;
    }

    @Override
    public RowsInputSplit getSingleSplit() throws Exception {
        // listPartitions may query the cluster; every partition's split is then wrapped, in list
        // order, into one sequential split.
        List<RowsInputSplit> splits = new ArrayList<>();
        for(Partition part : listPartitions()) {
            RowsInputSplit split = getPartitionSplit(part);
            splits.add(split);
        }
        return new RowSequenceInputSplit(splits);
    }

    @Override
    public FilterResultWithSplits getFilterSplits(InputFilter filter) throws Exception {
        assert(filter != null);

        FilterResultWithSplits result = new FilterResultWithSplits();

        // Without partition filtering every listed partition matches; otherwise the filter's
        // partitions are used as given, without checking that they exist in the table.
        if(!filter.hasPartitionsFiltering()) {
            for(Partition partition : listPartitions()) {
                result.withMatchingPartition(partition)
                        .withSplit(getPartitionSplit(partition));
            }
        } else {
            for(Partition partition : filter.getPartitionsClause()) {
                result.withMatchingPartition(partition)
                        .withSplit(getPartitionSplit(partition));
            }
        }

        return result;
    }

    @Override
    public RowsInputSplit getSampleSplit() throws Exception {
        Partition part = getSamplePartition();
        // A null sample partition gives a null split instead of an exception.
        return part == null ? null : getPartitionSplit(part);
    }

    @Override
    public long getPartitionRecords(Partition partition) throws Exception {
        // Counts with the same filter term and partition value that PartitionSplit.push uses, so
        // counts and reads cover the same rows.
        return this.countRecords(CassandraUtil.partitionFilterTerm(config.partitioningColumn, config.partitionSpread),
                partition.getDimensionValues().get(config.partitioningColumn).id());
    }

    @Override
    public void clearPartitions(List<Partition> partitions) throws Exception {
        logger.info("Connecting to cluster, config.connection=" + config.connection);
        CassandraUtil.ClusterConnection dbConn = CassandraUtil.acquireConnection(authCtx, config.connection);

        try {

            logger.info("Deleting partitions for config.table " + config.table);
            // One prepared DELETE, keyed on the partition filter term, is reused for every
            // partition in the list.
            String cql = "DELETE FROM "+ CassandraUtil.quote(config.table) + " WHERE "+ CassandraUtil.partitionFilterTerm(config.partitioningColumn, config.partitionSpread);

            logger.debug("Preparing cql: " + cql);
            PreparedStatement ps = dbConn.prepare(cql);

            for(Partition p : partitions) {
                logger.info("Deleting partition " + p.id());
                BoundStatement st = ps.bind();
                // Each partition's id is bound to bind marker 0 before the DELETE is executed.
                CassandraUtil.setCassandraValue(st, 0, p.id());
                dbConn.getSession().execute(st);
            }
        } finally {
            CassandraUtil.releaseConnection(dbConn);
        }
    }

    @Override
    public long getRecords() throws Exception {
        return countRecords(null, null);
    }

    @Override
    public boolean partitionExists(Partition p) throws Exception {
        // Does a linear scan of listPartitions, so each call may query the cluster; partitions are
        // matched by id only.
        for(Partition _p : listPartitions()) {
            if(_p.id().equals(p.id())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean outputHandlesClear() {
        return true;
    }
}
