/*
 * Writes streamed rows to a SQL table dataset and keeps the stream's progress state in the same
 * database through configurable read and write queries. The constructor merges connection and
 * dataset properties, expands the queries with the project variables plus datasetName, sourceId
 * and splitId, and works out which values bind to each placeholder. Partitions opened by
 * subclasses share one SQL connection through connectionShare. checkpoint closes those partitions,
 * runs the write statements on that shared connection, then replaces the share. getRecordedState
 * reads the state back on a separate connection.
 */
package com.daltetra.dip.datasets.streamwrite;

import com.daltetra.dip.connections.AbstractSQLConnection.CustomDatabaseProperty;
import com.daltetra.dip.connections.SQLConnectionProvider.SQLConnectionWrapper;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.datasets.sql.AbstractSQLTableDatasetHandler;
import com.daltetra.dip.datasets.sql.CanShareSQLConnection;
import com.daltetra.dip.datasets.sql.CanShareSQLConnection.SQLConnectionShare;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.output.Output.WriteMode;
import com.daltetra.dip.partitioning.PartitionFactory;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.sql.SQLDialect;
import com.daltetra.dip.sql.queries.Splitter;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.variables.VariablesContext;
import com.daltetra.dip.variables.VariablesService;
import com.daltetra.dip.warnings.WarningsContext;
import com.google.common.collect.Lists;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Stream writer to a SQL dataset, storing the stream state through SQL queries on the output connection
 * Always append
 */
public abstract class SQLBasedStreamWriter extends StreamWriter {

	private static Logger logger = Logger.getLogger("dip.stream.writer.sql");

    protected final AbstractSQLTableDatasetHandler outputSQLDH;

    /**
     * Read query after variable expansion; the first column of its first row is the recorded
     * state.
     */
    protected final String streamStateReadQuery;
    /**
     * Write query split into separate statements, executed in order on each checkpoint.
     */
    protected final String[] streamStateWriteQueries;
    /**
     * Names bound in order to the read query placeholders; only sourceId and splitId are accepted
     * when binding.
     */
    protected final List<String> streamStateReadQueryParameters;
    /**
     * One list of parameter names per write statement, matched by position with
     * streamStateWriteQueries; the accepted names are sourceId, splitId and state.
     */
    protected final List<List<String>> streamStateWriteQueryParameters;
    protected final SQLDialect dialect;

	@Autowired protected VariablesService variablesService;

	/**
	 * True only when both the read and the write state query are set to a non-blank value, looking
	 * at the connection's properties together with the dataset's. The factory uses this to decide
	 * whether a SQL table gets a SQL-based writer.
	 */
	public static boolean hasStreamStateWriteQuery(AuthCtx authCtx, AbstractSQLTableDatasetHandler dh) throws DKUSecurityException {
		List<CustomDatabaseProperty> properties = Lists.newArrayList();
		properties.addAll(dh.getDSSConnection().getDkuProperties(authCtx));
		properties.addAll(dh.getDataset().getModel().dkuProperties);
		return CustomDatabaseProperty.hasNotBlankDkuProperty(properties, "streamstate.read.query") && CustomDatabaseProperty.hasNotBlankDkuProperty(properties, "streamstate.write.query") ;
	}

    /**
     * Opens a partition as the base class does, but hands the current connection share to outputs
     * that accept one, so partition writes and the checkpoint state statements go through the same
     * share.
     */
    protected class SQLBasedOpenOutputPartition extends OpenOutputPartition {
        @Override
        public void setupNewOpenOutputPartition(String partition) throws Exception, IOException, DKUSecurityException, InterruptedException, CodedException {
            this.partition = PartitionFactory.fromIdentifier(outputDH.getDataset().getPartitioningSchema(), partition);
            output = outputDH.buildOutput(this.partition, splitId, 1, new WarningsContext());
            if (output instanceof CanShareSQLConnection) {
            	((CanShareSQLConnection) output).shareSQLConnection(connectionShare);
            }
            writer = output.getWriter(WriteMode.APPEND);
            writer.init(cf);
        }
    }

    /**
     * Replaced by a fresh share after each checkpoint, because the previous one is closed there.
     */
    protected CanShareSQLConnection.SQLConnectionShare connectionShare;

    public SQLBasedStreamWriter(AuthCtx authCtx, AbstractSQLTableDatasetHandler outputDH, String sourceId, int splitId) throws DKUSecurityException {
        super(authCtx, outputDH, sourceId, splitId);
        this.outputSQLDH = outputDH;

		List<CustomDatabaseProperty> properties = Lists.newArrayList();
		properties.addAll(outputDH.getDSSConnection().getDkuProperties(authCtx));
		properties.addAll(outputDH.getDataset().getModel().dkuProperties);

    	// Autowiring has to run before variablesService is used on the next line.
    	SpringUtils.getInstance().autowire(this);
    	VariablesContext vc = variablesService.getForProject(outputDH.getDataset().getProjectKey());
		vc.add("datasetName", outputDH.getDataset().getName());
		vc.add("sourceId", sourceId);
		vc.add("splitId", Integer.toString(splitId));

    	streamStateReadQuery = vc.expandAllowUnresolved(CustomDatabaseProperty.getDkuPropertyOrNull(properties, "streamstate.read.query"));
    	String streamStateWriteQuery = vc.expandAllowUnresolved(CustomDatabaseProperty.getDkuPropertyOrNull(properties, "streamstate.write.query"));
        dialect = outputDH.getConnectionData().getDialect();
        // Splits the write query into statements with the dialect's rules for semicolons that must
        // not split. For example, "DELETE FROM s; INSERT INTO s VALUES (?)" becomes two
        // statements.
        Splitter splitter = new Splitter(dialect.getSemicolonExclusionPortionFinders());
        streamStateWriteQueries = splitter.split(streamStateWriteQuery);

        // Parameters

    	String streamStatreReadQueryParametersRaw = CustomDatabaseProperty.getDkuPropertyOrNull(properties, "streamstate.read.query.params");
        // Without an explicit JSON list, a read query containing any '?' binds only sourceId to
        // its first placeholder, otherwise nothing. The raw parameter properties are parsed as
        // JSON and are not variable-expanded.
        if (StringUtils.isBlank(streamStatreReadQueryParametersRaw)) {
        	if (streamStateReadQuery.contains("?")) {
        		streamStateReadQueryParameters = Lists.newArrayList("sourceId");
        	} else {
        		streamStateReadQueryParameters = new ArrayList<>();
        	}
        } else {
        	streamStateReadQueryParameters = JSON.parse(streamStatreReadQueryParametersRaw, new TypeToken<List<String>>() {});
        }

    	String streamStatreWriteQueryParametersRaw = CustomDatabaseProperty.getDkuPropertyOrNull(properties, "streamstate.write.query.params");
        // By default each statement with any '?' binds state and any other binds nothing, so the
        // two statements above give [[], ["state"]]. An explicit value must be a JSON list of
        // lists, one per statement.
        if (StringUtils.isBlank(streamStatreWriteQueryParametersRaw)) {
        	streamStateWriteQueryParameters = Lists.newArrayList();
        	for (String q : streamStateWriteQueries) {
        		streamStateWriteQueryParameters.add(q.contains("?") ? Lists.newArrayList("state") : new ArrayList<String>());
        	}
        } else {
        	streamStateWriteQueryParameters = JSON.parse(streamStatreWriteQueryParametersRaw, new TypeToken<List<List<String>>>() {});
        }

        connectionShare = new SQLConnectionShare(this.outputSQLDH.getConnectionData());
    }

    @Override
	public void checkpoint(String newState) throws Exception {
		// Takes the connection held by the share before closing partitions, whose outputs were
		// given this same share.
		SQLConnectionWrapper connForState = connectionShare.take(authCtx, outputSQLDH.getDataset().getProjectKey());
		try {
	        // Partitions are closed first so their writers finish before the new state is stored.
	        closeOpenPartitions();
	        writeStateToConnection(newState, connForState);
	        connectionShare.give(false);
		} finally {
			// The share is closed even when a step fails; in that case the replacement share below
			// is not created.
			connectionShare.close();
		}
		// Partitions opened after this checkpoint receive the new share.
		connectionShare = new SQLConnectionShare(outputSQLDH.getConnectionData());
	}

	/**
	 * Runs each write statement with its own parameter list, binding by 1-based JDBC index.
	 * splitId is bound as BIGINT from its string form, and an unknown name throws SQLException.
	 */
	private void writeStateToConnection(String newState, SQLConnectionWrapper conn) throws SQLException {
        logger.info("Store stream state with " + JSON.log(streamStateWriteQueries));
        int queryIndex = 0;
        for (String q : streamStateWriteQueries) {
        	try (PreparedStatement stmt = conn.prepareStatement(q)) {
        		// A JSON parameter list with fewer entries than there are statements makes this
        		// get throw IndexOutOfBoundsException.
        		List<String> queryParameters = streamStateWriteQueryParameters.get(queryIndex);
        		for (int i = 0; i < queryParameters.size(); i++) {
        			String param = queryParameters.get(i);
        			if ("sourceId".equals(param)) {
        				dialect.fill(stmt, Type.STRING, i + 1, sourceId);
        			} else if ("splitId".equals(param)) {
        				dialect.fill(stmt, Type.BIGINT, i + 1, Integer.toString(splitId));
        			} else if ("state".equals(param)) {
        				dialect.fill(stmt, Type.STRING, i + 1, newState);
        			} else {
        				throw new SQLException("Can't handle param '" + param + "' in write state query");
        			}
        		}
        		stmt.execute();
        	}
        	queryIndex++;
        }
	}

	@Override
	public String getRecordedState() throws Exception {
		// Uses a dedicated connection rather than the share and closes it when done.
		try (SQLConnectionWrapper wrapper = outputSQLDH.getConnectionData().buildConnection(authCtx, outputSQLDH.getDataset().getProjectKey(), null, true)) {
	        logger.info("Retrieve stream state with " + streamStateReadQuery);
			try (PreparedStatement stmt = wrapper.prepareStatement(streamStateReadQuery)) {
        		// 'state' is not accepted here, so a read parameter list containing it throws
        		// SQLException.
        		for (int i = 0; i < streamStateReadQueryParameters.size(); i++) {
        			String param = streamStateReadQueryParameters.get(i);
        			if ("sourceId".equals(param)) {
        				dialect.fill(stmt, Type.STRING, i + 1, sourceId);
        			} else if ("splitId".equals(param)) {
        				dialect.fill(stmt, Type.BIGINT, i + 1, Integer.toString(splitId));
        			} else {
        				throw new SQLException("Can't handle param '" + param + "' in read state query");
        			}
        		}
				try (ResultSet rs = stmt.executeQuery()) {
					// Only the first column of the first row is read; a query returning no row
					// yields null, meaning no state is recorded.
					if (rs.next()) {
						return rs.getString(1);
					} else {
						return null;
					}
				}
			}
		}
	}
}
