/*
 * Runs Spark SQL through the connection's remote handler and exposes the outcome as a JDBC
 * Statement. Execution sends the SQL together with the fetch size and keeps the handler's response
 * in a shared field. getResultSet later wraps that stored response, together with maxRows, in a
 * new result set. Further rows are pulled one batch at a time through fetchNextBatch, keyed by a
 * statement identifier. An error field on any handler response becomes a SQLException whose cause
 * is the deserialized API error. A second entry point ships the local resources needed by script
 * steps before running SQL plus a script in one remote call.
 */
package com.daltetra.dip.spark.sparksql;

import com.daltetra.common.server.APIError;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.shaker.model.ScriptStep;
import com.daltetra.dip.shaker.resources.ResourcesGatherer;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.NotImplementedException;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Statement which at first executes the request, but then fetches lines in batches.
 */
public class DkuSparkSQLStatement implements Statement {
    private static Logger logger = Logger.getLogger("dip.livy.statement");

    protected final DkuSparkSQLConnection connection;
    /**
     * Holds the last execution response; it stays null until an execute call succeeds, and each
     * new execution replaces it, so getResultSet must follow an execute.
     */
    protected DkuSparkSQLExecutionResponse response = null;
    private boolean isClosed;
    /**
     * The constructor always overwrites this default; the value read at call time is sent with
     * each execution and each batch request.
     */
    private int fetchSize = 1000;
    /**
     * Defaults to no practical limit; it is read only when getResultSet builds a result set, so
     * changing it afterwards does not affect a result set already built.
     */
    private int maxRows = Integer.MAX_VALUE;


    /**
     * Package-private: statements are created with the owning connection and its fetch size, and
     * start open.
     */
    DkuSparkSQLStatement(DkuSparkSQLConnection connection, int fetchSize) {
        this.connection = connection;
        this.fetchSize = fetchSize;
        this.isClosed = false;
    }

    @Override
    public void close() throws SQLException {
        // Closing only flips the flag; calling close twice has no further effect.
        if (!isClosed) {
            isClosed = true;
        }
    }

    @Override
    public void setMaxRows(int max) throws SQLException {
        logger.info("Set maxRows=" + max);
        this.maxRows = max;
    }

    @Override
    public int getMaxRows() throws SQLException {
        return this.maxRows;
    }

    @Override
    public void cancel() throws SQLException {
        // not a statement_identifier-specific cancel but a general interrupt
        connection.getSparkSQLHandler().cancel();
    }

    @Override
    public void setFetchSize(int rows) throws SQLException {
        logger.info("Set fetchSize=" + rows);
        // Takes effect on the next execution or the next batch fetch, since both read the field at
        // call time.
        this.fetchSize = rows;
    }

    @Override
    public int getFetchSize() throws SQLException {
        return this.fetchSize;
    }

    @Override
    public void addBatch(String sql) throws SQLException {
        // do nothing on batches
    }

    @Override
    public void clearBatch() throws SQLException {
        // do nothing on batches
    }

    /**
     * Asks the handler for up to fetchSize more rows of the statement named by the identifier, so
     * a result set can keep reading past the first response.
     */
    DkuSparkSQLExecutionResponse fetchNextBatch(String statementIdentifier) throws SQLException {
        DkuSparkSQLExecutionResponse nextBatch = connection.getSparkSQLHandler().nextBatch(fetchSize, statementIdentifier);
        // The handler reports failures through the response's error field rather than by throwing,
        // so the error is checked here and wrapped as the cause.
        if(nextBatch.error != null) {
            throw new SQLException("Failed to get next batch", new APIError.SerializedErrorException(nextBatch.error));
        }
        return nextBatch;
    }

    @Override
    public boolean execute(String sql) throws SQLException {
        return doExecute(sql);
    }
    protected boolean doExecute(String sql) throws SQLException {

        // Runs against the connection's current database and passes the fetch size, so the first
        // response can already carry the first batch of rows.
        response = connection.getSparkSQLHandler().executeStatement(connection.getDatabase(), fetchSize, sql);

        if(response.error != null) {
            throw new SQLException("Failed to execute sql", new APIError.SerializedErrorException(response.error));
        }

        // Returns true whenever no error was reported, which tells JDBC callers that a result set
        // is available.
        return true;
    }
    /**
     * Gathers, maps and uploads the resources the script steps refer to, then sends the SQL, the
     * steps, the output schema, the report location and the resource mapping in one handler call;
     * the response is stored like a plain execute.
     */
    public boolean doExecuteAndScript(String sql, List<ScriptStep> scriptSteps, Schema scriptOutputSchema, String reportLocation) throws SQLException {
        // ship the local resources needed by the steps before running the script
        Map<String, String> resourceMapping;
        try {
            // The gatherer is used in a fixed order: gather from the steps, compute the mapping,
            // then read the mappings, which are taken only after computeMapping has run.
            ResourcesGatherer gatherer = new ResourcesGatherer();
            gatherer.gatherResources(scriptSteps);
            gatherer.computeMapping();
            resourceMapping = gatherer.getResourceMapping();

            Map<String, String> localResourceMapping = gatherer.getFullLocalPathResourceMapping();
            // Files are uploaded only when at least one local resource is needed; with an empty
            // mapping no addFiles call is made.
            if (localResourceMapping.size() > 0) {
                DkuSparkAddFilesResponse added = connection.getSparkSQLHandler().addFiles(localResourceMapping);
                if(added.error != null) {
                    throw new SQLException("Failed to add files", new APIError.SerializedErrorException(added.error));
                }
                logger.info("File additions outcome is " + JSON.json(added.added));
            }
        } catch (SQLException e) {
            throw e;
        } catch (Exception e) {
            // Any other failure while gathering or mapping becomes a SQLException; because both
            // catches throw, resourceMapping is always assigned before it is used below.
            throw new SQLException("Failed to gather files needed by steps", e);
        }

        response = connection.getSparkSQLHandler().executeStatementAndScript(connection.getDatabase(), fetchSize, sql,
                scriptSteps, scriptOutputSchema, reportLocation, resourceMapping);

        if (response.error != null) {
            throw new SQLException("Failed to execute sql and script", new APIError.SerializedErrorException(response.error));
        }

        return true;
    }

    @Override
    public ResultSet getResultSet() throws SQLException {
        // Each call builds a new result set over the same stored response, handing it this
        // statement so that it can fetch further batches.
        return new DkuSparkSQLResultSet(this, maxRows, response);
    }

    @Override
    public int getUpdateCount() throws SQLException {
        return 0;
    }

    @Override
    public int[] executeBatch() throws SQLException {
        throw new NotImplementedException("Should not be accessed");
    }

    @Override
    public ResultSet executeQuery(String sql) throws SQLException {
        // Runs the SQL through execute, which can be overridden, and then wraps the stored
        // response.
        if(this.execute(sql)) {
            return getResultSet();
        } else { 
            throw new SQLException("Query didn't return a result set");
        }
    }

    @Override
    public int executeUpdate(String sql) throws SQLException {
        if(this.execute(sql)) {
            return this.getUpdateCount();
        } else {
            throw new SQLException("Query didn't return an update count");
        }
    }

    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException {
        throw new NotImplementedException("Should not be accessed");
    }

    @Override
    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        throw new NotImplementedException("Should not be accessed");
    }

    @Override
    public int getMaxFieldSize() throws SQLException {
        throw new NotImplementedException("Should not be accessed");
    }

    @Override
    public void setMaxFieldSize(int max) throws SQLException {
        throw new NotImplementedException("Should not be accessed");
    }

    @Override
    public void setEscapeProcessing(boolean enable) throws SQLException {
        throw new NotImplementedException("Should not be accessed");
    }

    @Override
    public int getQueryTimeout() throws SQLException {
        throw new NotImplementedException("Should not be accessed");
    }

    @Override
    public void setQueryTimeout(int seconds) throws SQLException {
        throw new NotImplementedException("Should not be accessed");
    }

    @Override
    public SQLWarning getWarnings() throws SQLException {
        throw new NotImplementedException("Should not be accessed");
    }

    @Override
    public void clearWarnings() throws SQLException {
        throw new NotImplementedException("Should not be accessed");
    }

    @Override
    public void setCursorName(String name) throws SQLException {
        throw new NotImplementedException("Should not be accessed");
    }

    @Override
    public boolean getMoreResults() throws SQLException {
        throw new NotImplementedException("Should not be accessed");
    }

    @Override
    public void setFetchDirection(int direction) throws SQLException {
        throw new NotImplementedException("Should not be accessed");
    }

    @Override
    public int getFetchDirection() throws SQLException {
        throw new NotImplementedException("Should not be accessed");
    }

    @Override
    public int getResultSetConcurrency() throws SQLException {
        throw new NotImplementedException("Should not be accessed");
    }

    @Override
    public int getResultSetType() throws SQLException {
        throw new NotImplementedException("Should not be accessed");
    }

    @Override
    public Connection getConnection() throws SQLException {
        return this.connection;
    }

    @Override
    public boolean getMoreResults(int current) throws SQLException {
        throw new NotImplementedException("Should not be accessed");
    }

    @Override
    public ResultSet getGeneratedKeys() throws SQLException {
        throw new NotImplementedException("Should not be accessed");
    }

    /**
     * The key and column arguments are ignored; all three overloads run the plain executeUpdate.
     */
    @Override
    public int executeUpdate(String sql, int autoGeneratedKeys) throws SQLException {
        return executeUpdate(sql);
    }

    @Override
    public int executeUpdate(String sql, int[] columnIndexes) throws SQLException {
        return executeUpdate(sql);
    }

    @Override
    public int executeUpdate(String sql, String[] columnNames) throws SQLException {
        return executeUpdate(sql);
    }

    /**
     * As with executeUpdate, the extra argument is ignored and the plain execute runs.
     */
    @Override
    public boolean execute(String sql, int autoGeneratedKeys) throws SQLException {
        return execute(sql);
    }

    @Override
    public boolean execute(String sql, int[] columnIndexes) throws SQLException {
        return execute(sql);
    }

    @Override
    public boolean execute(String sql, String[] columnNames) throws SQLException {
        return execute(sql);
    }

    @Override
    public int getResultSetHoldability() throws SQLException {
        throw new NotImplementedException("Should not be accessed");
    }

    @Override
    public boolean isClosed() throws SQLException {
        // Reflects only the flag set by close.
        return isClosed;
    }

    @Override
    public void setPoolable(boolean poolable) throws SQLException {
        throw new NotImplementedException("Should not be accessed");
    }

    @Override
    public boolean isPoolable() throws SQLException {
        throw new NotImplementedException("Should not be accessed");
    }

    @Override
    public void closeOnCompletion() throws SQLException {
        throw new NotImplementedException("Should not be accessed");
    }

    @Override
    public boolean isCloseOnCompletion() throws SQLException {
        throw new NotImplementedException("Should not be accessed");
    }

}
