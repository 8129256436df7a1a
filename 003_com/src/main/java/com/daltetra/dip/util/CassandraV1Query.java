package com.daltetra.dip.util;

import com.daltetra.dip.connections.CassandraUtil;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dss.shadelibcassandra.com.datastax.driver.core.BoundStatement;
import com.daltetra.dss.shadelibcassandra.com.datastax.driver.core.ClusteringOrder;
import com.daltetra.dss.shadelibcassandra.com.datastax.driver.core.ColumnMetadata;
import com.daltetra.dss.shadelibcassandra.com.datastax.driver.core.PreparedStatement;
import com.daltetra.dss.shadelibcassandra.com.datastax.driver.core.ResultSet;
import com.daltetra.dss.shadelibcassandra.com.datastax.driver.core.Row;
import com.daltetra.dss.shadelibcassandra.com.datastax.driver.core.TableMetadata;

import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * Full scan utility class.  Maintains state across multiple requests.
 * 
 */
public class CassandraV1Query {
	/**
	 * Utility method to prepare and log a query.
	 */
    private PreparedStatement prepare(StringBuilder q) {
		logger.debug("Preparing query: " + q);
    	return dbConn.prepare(q.toString());
    }

	/**
	 * Utility method to set the variables in a prepared statement
	 */
    private BoundStatement bindValues(PreparedStatement ps, ArrayList<String> variables) {
		// Each variable name picks the value for the "?" at the same position, so the list order
		// must match the query text. The filter column binds filterValue and "_dssSpread" binds
		// spreadValue. Any other name binds raw bytes from lastRow, so that query resumes after
		// the last row returned. The initial query holds only filter and spread variables, so it
		// binds before any row is read.
		BoundStatement st = ps.bind();
		assert(ps.getVariables().size() == variables.size());
		for (int i = 0; i < variables.size(); i++) {
			String colName = variables.get(i);
			if (colName.equals(filterColumn)) {
				CassandraUtil.setCassandraValue(st, i, filterValue);
			} else if (colName.equals("_dssSpread")) {
				st.setInt(i, spreadValue);
			} else {
				st.setBytesUnsafe(i, lastRow.getBytesUnsafe(CassandraUtil.forceQuote(variables.get(i))));
			}
		}
		return st;
    }
    
    /**
     * Set up prepared statements for this query.  This builds up the query parts that will be re-used across multiple
     * requests, and prepares the initial query.
     */
    public CassandraV1Query(CassandraUtil.ClusterConnection dbConn, String table, int fetchSizeParam, Set<String> fields,
    							String filterColumn, String filterValue, int spreadValue, long maxRecords) {
    	this.dbConn = dbConn;
    	this.table = table;
        this.fields = fields;
        this.filterColumn = filterColumn;
        this.filterValue = filterValue;
        this.spreadValue = spreadValue;
        this.maxRecords = maxRecords;
        // Defaults to 5000 rows per query and is capped by maxRecords: maxRecords 100 gives LIMIT
        // 100. A non-positive maxRecords means no cap.
        this.fetchSize = (fetchSizeParam > 0 ? fetchSizeParam : 5000);
        if (maxRecords > 0 && maxRecords < fetchSize) {
        	fetchSize = (int)maxRecords;
        }

        //
        // Find out if we have an expression that we can use to scan the full table by
        // segmenting on a single (non-composite) partition key. If not then we'll need
        // to segment by column.
		//
		TableMetadata meta = dbConn.getKeyspaceMetadata().getTable(CassandraUtil.quote(table));
		partitionColumns = meta.getPartitionKey();
		clusterColumns = meta.getClusteringColumns();
		clusteringOrder = meta.getClusteringOrder();
        // partitionKeyFilter applies when the filter is the only partition key and there is no
        // spread, or when it is the first of two partition keys with "_dssSpread" second and a
        // spread given. clusterKeyFilter applies when the filter is the first clustering column.
        // Other primary-key columns are rejected. Non-key columns fall through to a plain equality
        // added later.
        if (filterColumn != null) {
        	if (partitionColumns.size() == 1 && filterColumn.equals(partitionColumns.get(0).getName())
                    && spreadValue < 0) {
        		partitionKeyFilter = true;
        	} else if (partitionColumns.size() == 2 && filterColumn.equals(partitionColumns.get(0).getName())
                    && "_dssSpread".equals(partitionColumns.get(1).getName())
                    && spreadValue >= 0) {
        		partitionKeyFilter = true;
        	} else if (clusterColumns.size() > 0 && filterColumn.equals(clusterColumns.get(0).getName())) {
        		clusterKeyFilter = true;
        	} else {
        		// no filter support for this yet
        		for (ColumnMetadata col : meta.getPrimaryKey()) {
    				if (filterColumn.equals(col.getName())) {
    					throw ErrorContext.iaef("filtering column not supported for enumeration: %s", filterColumn);
    				}
                }
        	}
        }

        // Query columns from the primary key, but only once, even if it shows up more than once.
    	StringBuilder prefix = new StringBuilder("SELECT ");
    	if (fields == null) {
    		prefix.append("*");
    	} else {
    		int fieldNum = 0;
    		for (String f : fields) {
    			if (fieldNum++ > 0) {
    				prefix.append(",");
    			}
    			prefix.append(CassandraUtil.quote(f));
    		}
    		// Every primary-key column is selected even if not requested, because bindValues reads
    		// them from lastRow to resume.
    		for (ColumnMetadata col : meta.getPrimaryKey()) {
                String colName = col.getName();
    			if (!fields.contains(colName)) {
        			if (fieldNum++ > 0) {
        				prefix.append(",");
        			}
        			prefix.append(CassandraUtil.quote(colName));
    			}
    		}
    	}
    	prefix.append(" FROM " + CassandraUtil.quote(table));
    	
    	// Prepare the initial query.
        initialQuery = new StringBuilder(prefix);
        initialVariables = new ArrayList<String>();

        // Prepare the query to use if we're scanning by partition.
    	afterRowQuery = new StringBuilder(prefix);
    	afterRowVariables = new ArrayList<String>();
    	
    	// Prepare the array of queries to use if we're scanning by column.
    	afterColQuery = new StringBuilder[clusterColumns.size()];
    	afterColVariables = new ArrayList<ArrayList<String>>();
    	for (int i = 0; i < clusterColumns.size(); i++) {
    		afterColQuery[i] = new StringBuilder(prefix);
    		afterColVariables.add(new ArrayList<String>());
    	}
    	
        // Append filter details
    	if (partitionKeyFilter) {
            // Filter mode #1: init=KEY, row=KEY, col=KEY
            String filterString = " WHERE " + CassandraUtil.quote(filterColumn) + "=?";
            if(spreadValue >= 0) {
                filterString += " AND " + CassandraUtil.quote("_dssSpread") + "=?";
            }

            initialQuery.append(filterString);
            initialVariables.add(filterColumn);
            if(spreadValue >= 0) {
                initialVariables.add("_dssSpread");
            }

            afterRowQuery.append(filterString);
            afterRowVariables.add(filterColumn);
            if(spreadValue >= 0) {
                afterRowVariables.add("_dssSpread");
            }

            for (int i = 0; i < afterColQuery.length; i++) {
    			afterColQuery[i].append(filterString);
    			afterColVariables.get(i).add(filterColumn);
                if(spreadValue >= 0) {
                    afterColVariables.get(i).add("_dssSpread");
                }
            }
    	} else {
            // Filter mode #2: init=N=0, row=EXCL_ROW, col=EXCL_COL

            // Create the strings "token(partition_column_1,partition_column_2,...)" and "token(?,?,...)"
        	StringBuilder partColNames = new StringBuilder("token(");
        	StringBuilder partColValues = new StringBuilder("token(");
        	ArrayList<String> partColVariables = new ArrayList<String>();
            for (int i = 0; i < partitionColumns.size(); i++) {
            	if (i > 0) {
            		partColNames.append(",");
            		partColValues.append(",");
            	}
            	partColNames.append(CassandraUtil.quote(partitionColumns.get(i).getName()));
            	partColValues.append("?");
            	partColVariables.add(partitionColumns.get(i).getName());
            }
            partColNames.append(")");
            partColValues.append(")");

            // On "next row", use the token of the current partition.
        	afterRowQuery.append(" WHERE " + partColNames + ">" + partColValues);
        	afterRowVariables.addAll(partColVariables);
        	// On "next column", use the same partition key.
        	for (int i = 0; i < clusterColumns.size(); i++) {
				afterColQuery[i].append(" WHERE " + partColNames + "=" + partColValues);
				afterColVariables.get(i).addAll(partColVariables);
        	}
    	}
        
        // Append " AND col0=? AND col1=? AND coli>?" (or "<?" for descending order) for the cluster keys
        for (int i = 0; i < afterColQuery.length; i++) {
            for (int j = 0; j <= i; j++) {
            	// For any particular column, we're done with the load when the
            	// column immediately to the left does not have the same value.
            	// In the case of matching clustering direction, we need to search
            	// beyond the current column: col0=? AND col1=? AND col2>?
            	// In the case of mismatching clustering direction, we can detect
            	// the end of the partition early: col0=? AND col1<?
                afterColQuery[i].append(" AND ");
                afterColQuery[i].append(CassandraUtil.quote(clusterColumns.get(j).getName()));
                afterColQuery[i].append(j < i ? "=?" : (clusteringOrder.get(j) == ClusteringOrder.ASC ? ">?" : "<?"));
                afterColVariables.get(i).add(clusterColumns.get(j).getName());
            }
        }

        // For filters not on the partition key, add the filter to the queries.
        if (filterColumn != null && !partitionKeyFilter) {
            initialQuery.append(" WHERE " + CassandraUtil.quote(filterColumn) + "=?");
            initialVariables.add(filterColumn);
            afterRowQuery.append(" AND " + CassandraUtil.quote(filterColumn) + "=?");
        	afterRowVariables.add(filterColumn);
        	if (!clusterKeyFilter) {
	        	for (int i = 0; i < afterColQuery.length; i++) {
	        		afterColQuery[i].append(" AND " + CassandraUtil.quote(filterColumn) + "=?");
	        		afterColVariables.get(i).add(filterColumn);
	        	}
        	}
        }
        
        // Add LIMIT to queries, allow filtering for cluster key or late filter.
        initialQuery.append(" LIMIT " + fetchSize);
        afterRowQuery.append(" LIMIT " + fetchSize);
        if (filterColumn != null && !partitionKeyFilter) {
        	initialQuery.append(" ALLOW FILTERING");
            afterRowQuery.append(" ALLOW FILTERING");
        }
        for (int i = 0; i < afterColQuery.length; i++) {
        	afterColQuery[i].append(" LIMIT " + fetchSize + " ALLOW FILTERING");            
        }

        // Prepare the queries
        initialPS = prepare(initialQuery);
        afterRowPS = prepare(afterRowQuery);
        afterColPS = new PreparedStatement[afterColQuery.length];
        for (int i = 0; i < afterColQuery.length; i++) {
        	afterColPS[i] = prepare(afterColQuery[i]);
        }
        
        // Start the initial query
		logger.debug("sending initial query");
        // The constructor runs the first query immediately, so construction does network I/O.
        rs = dbConn.getSession().execute(bindValues(initialPS, initialVariables));
    }
    
    ////////////////////////////////////////////////////////////////////////////////
    // Iterator over partition table
    ////////////////////////////////////////////////////////////////////////////////
    
	/**
     * Fetch another result set.
     * 
     * @return true if query successfully sent (even if no results or not more data), false if all queries complete
     */
    private boolean fetch() {
        // State machine: nCols 0 means the last query was the row query, and k > 0 means
        // afterColQuery[k-1]. A query that returned fewer than fetchSize rows is complete. The
        // constructor's initial query counts as a row query because nCols starts at 0.
        if (nCols == 0) {
            // Previous query was a row query
            if (nRows < fetchSize) {
            	// The current row didn't fill up a result set, so all done
            	return false;
            }
            // Under clusterKeyFilter, column queries are needed only with at least two clustering
            // columns.
            if (clusterColumns.size() > (clusterKeyFilter ? 1 : 0)) {
            	// Current row was full, and we have more than just the cluster key (if filtering on the cluster key).
            	// Before moving to the next row, fetch all the columns in the current row.
                nCols = clusterColumns.size();
            } else {
            	// When there's only one cluster key, we
            	// proceed to the next row.
            	nCols = 0;
            }
        } else if (nCols == 1) {
            // Previous query was a column query on the first cluster column
            if (nRows < fetchSize) {
            	// Under a partition key filter there is only one partition, so finishing its first
            	// clustering column ends the scan.
            	if (partitionKeyFilter) {
            		return false;
            	}
            	// We fetched one column.  Move to the next partition.
            	nCols = 0;
            } else {
            	// Keep querying rows
            	nCols = clusterColumns.size();
            }
        } else {
        	// Last query did a column query
        	if (nRows < fetchSize) {
        		// We're now on the last column of the row
        		if (nCols == 2 && clusterKeyFilter) {
        			// When there are two cluster keys but we're doing an exact query on the first,
        			// we can go straight to a row query.
        			nCols = 0;
        		} else {
	        		// Query one column less
	                nCols--;
        		}
        	} else {
        		// Resume row fetching from the top
            	nCols = clusterColumns.size();
        	}
        }
        if (nCols == 0) {
			logger.debug("sending row query");
            rs = dbConn.getSession().execute(bindValues(afterRowPS, afterRowVariables));
        } else {
			logger.debug("sending column query, nCols=" + nCols);
            rs = dbConn.getSession().execute(bindValues(afterColPS[nCols-1], afterColVariables.get(nCols-1)));
        }
        // nRows counts rows consumed from the new result set, which the next fetch() compares with
        // fetchSize.
        nRows = 0;
        return true;
    }

    // Local vars
    protected static DKULogger logger = DKULogger.getLogger("dku.cassandra.v1");
	CassandraUtil.ClusterConnection dbConn;
    String table;
    Set<String> fields;
    String filterColumn;
    String filterValue;
    int spreadValue;
    long maxRecords;
    int fetchSize;
    List<ColumnMetadata> partitionColumns;
    List<ColumnMetadata> clusterColumns;
    List<ClusteringOrder> clusteringOrder;
    boolean partitionKeyFilter;
    boolean clusterKeyFilter;
    StringBuilder initialQuery;
    StringBuilder afterRowQuery;
    StringBuilder[] afterColQuery;
    ArrayList<String> initialVariables;
    ArrayList<String> afterRowVariables;
    ArrayList<ArrayList<String>> afterColVariables;
    PreparedStatement initialPS;
    PreparedStatement afterRowPS;
    PreparedStatement[] afterColPS;
    int nCols;
    ResultSet rs;
    long nRows;
    Row lastRow;
    long totalRows;

    /**
     * @return <code>true</code> if there is more data available from this query
     */
	public boolean hasNext() {
		// Enforces maxRecords across all queries. The loop is needed because a query can return
		// zero rows while fetch() still reports more work.
		if ((maxRecords > 0 && totalRows >= maxRecords)) {
			return false;
		}
        while (rs.isExhausted()) {
            if (!fetch()) {
            	return false;
            }            		
        }
        return true;
    }
    
    /**
     * @return the next record in the result set
     * @throws NoSuchElementException if there are no more records
     */
    public Row next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        // Kept so that later queries bind their resume point from this row.
        lastRow = rs.one();
        nRows++;
        totalRows++;
    	return lastRow;
    }
}
