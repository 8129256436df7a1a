/*
 * Wraps a connection from the user-supplied BigQuery JDBC driver so that the rest of the program
 * holds a distinct Connection object while each call, close included, is forwarded unchanged to
 * that driver connection. No state is kept besides the delegate, and nothing is checked or
 * translated: arguments, return values and exceptions pass straight through. Objects it returns,
 * such as statements, metadata and savepoints, come from the driver itself and are not wrapped, so
 * they lead back to the driver connection rather than to this wrapper.
 */
package com.daltetra.dip.connections.bigquery.simba;

import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;

/**
 * Connection handed out for a BigQuery connection that uses a user-supplied (Simba) JDBC driver.
 * Every call goes to the pooled driver connection it wraps.
 */
public class BigQuerySimbaConnectionWrapper implements Connection {
    /**
     * Target of every forwarded call, fixed at construction.
     */
    private final Connection delegate;

    /**
     * No null check here; a null delegate fails with NullPointerException on the first forwarded
     * call.
     */
    public BigQuerySimbaConnectionWrapper(Connection delegate) {
        this.delegate = delegate;
    }

    @Override
    public void abort(Executor arg0) throws SQLException {
        // The executor is passed on as given; the wrapper adds no abort logic of its own.
        delegate.abort(arg0);
    }

    @Override
    public void clearWarnings() throws SQLException {
        delegate.clearWarnings();
    }

    @Override
    public void close() throws SQLException {
        // No close logic of its own: a second close reaches the delegate again, and isClosed
        // afterwards reflects the delegate's state.
        delegate.close();
    }

    @Override
    public void commit() throws SQLException {
        // Transaction calls such as commit, rollback and setAutoCommit act on the delegate, so
        // their effect depends on the driver's transaction handling.
        delegate.commit();
    }

    @Override
    public Array createArrayOf(String arg0, Object[] arg1) throws SQLException {
        return delegate.createArrayOf(arg0, arg1);
    }

    @Override
    public Blob createBlob() throws SQLException {
        return delegate.createBlob();
    }

    @Override
    public Clob createClob() throws SQLException {
        return delegate.createClob();
    }

    @Override
    public NClob createNClob() throws SQLException {
        return delegate.createNClob();
    }

    @Override
    public SQLXML createSQLXML() throws SQLException {
        return delegate.createSQLXML();
    }

    @Override
    public Statement createStatement() throws SQLException {
        // The statement is the driver's own, so its getConnection() gives the driver connection
        // that produced it, not this wrapper.
        return delegate.createStatement();
    }

    @Override
    public Statement createStatement(int arg0, int arg1, int arg2) throws SQLException {
        // The three ints are result set type, concurrency and holdability, in the order the
        // Connection interface defines.
        return delegate.createStatement(arg0, arg1, arg2);
    }

    @Override
    public Statement createStatement(int arg0, int arg1) throws SQLException {
        return delegate.createStatement(arg0, arg1);
    }

    @Override
    public Struct createStruct(String arg0, Object[] arg1) throws SQLException {
        return delegate.createStruct(arg0, arg1);
    }

    @Override
    public boolean getAutoCommit() throws SQLException {
        return delegate.getAutoCommit();
    }

    @Override
    public String getCatalog() throws SQLException {
        return delegate.getCatalog();
    }

    @Override
    public Properties getClientInfo() throws SQLException {
        return delegate.getClientInfo();
    }

    @Override
    public String getClientInfo(String arg0) throws SQLException {
        return delegate.getClientInfo(arg0);
    }

    @Override
    public int getHoldability() throws SQLException {
        return delegate.getHoldability();
    }

    @Override
    public DatabaseMetaData getMetaData() throws SQLException {
        // Metadata comes from the driver too, and its getConnection() likewise reports the driver
        // connection.
        return delegate.getMetaData();
    }

    @Override
    public int getNetworkTimeout() throws SQLException {
        // Per JDBC, the value is in milliseconds, with 0 meaning no limit.
        return delegate.getNetworkTimeout();
    }

    @Override
    public String getSchema() throws SQLException {
        return delegate.getSchema();
    }

    @Override
    public int getTransactionIsolation() throws SQLException {
        return delegate.getTransactionIsolation();
    }

    @Override
    public Map<String, Class<?>> getTypeMap() throws SQLException {
        return delegate.getTypeMap();
    }

    @Override
    public SQLWarning getWarnings() throws SQLException {
        return delegate.getWarnings();
    }

    @Override
    public boolean isClosed() throws SQLException {
        return delegate.isClosed();
    }

    @Override
    public boolean isReadOnly() throws SQLException {
        return delegate.isReadOnly();
    }

    @Override
    public boolean isValid(int arg0) throws SQLException {
        // The argument is a timeout in seconds, passed on unchanged.
        return delegate.isValid(arg0);
    }

    @Override
    public boolean isWrapperFor(Class<?> arg0) throws SQLException {
        // Answered by the delegate alone, so whether this reports BigQuerySimbaConnectionWrapper
        // itself depends on the driver's answer.
        return delegate.isWrapperFor(arg0);
    }

    @Override
    public String nativeSQL(String arg0) throws SQLException {
        return delegate.nativeSQL(arg0);
    }

    @Override
    public CallableStatement prepareCall(String arg0, int arg1, int arg2, int arg3) throws SQLException {
        // The ints are result set type, concurrency and holdability, as for createStatement.
        return delegate.prepareCall(arg0, arg1, arg2, arg3);
    }

    @Override
    public CallableStatement prepareCall(String arg0, int arg1, int arg2) throws SQLException {
        return delegate.prepareCall(arg0, arg1, arg2);
    }

    @Override
    public CallableStatement prepareCall(String arg0) throws SQLException {
        return delegate.prepareCall(arg0);
    }

    @Override
    public PreparedStatement prepareStatement(String arg0, int[] arg1) throws SQLException {
        // The arrays name the columns whose generated keys the driver should return, by index here
        // and by name in the next overload.
        return delegate.prepareStatement(arg0, arg1);
    }

    @Override
    public PreparedStatement prepareStatement(String arg0, String[] arg1) throws SQLException {
        return delegate.prepareStatement(arg0, arg1);
    }

    @Override
    public PreparedStatement prepareStatement(String arg0, int arg1, int arg2, int arg3) throws SQLException {
        return delegate.prepareStatement(arg0, arg1, arg2, arg3);
    }

    @Override
    public PreparedStatement prepareStatement(String arg0, int arg1, int arg2) throws SQLException {
        return delegate.prepareStatement(arg0, arg1, arg2);
    }

    @Override
    public PreparedStatement prepareStatement(String arg0, int arg1) throws SQLException {
        // The int is the generated-keys flag of the Connection interface, forwarded as is.
        return delegate.prepareStatement(arg0, arg1);
    }

    @Override
    public PreparedStatement prepareStatement(String arg0) throws SQLException {
        return delegate.prepareStatement(arg0);
    }

    @Override
    public void releaseSavepoint(Savepoint arg0) throws SQLException {
        delegate.releaseSavepoint(arg0);
    }

    @Override
    public void rollback() throws SQLException {
        delegate.rollback();
    }

    @Override
    public void rollback(Savepoint arg0) throws SQLException {
        delegate.rollback(arg0);
    }

    @Override
    public void setAutoCommit(boolean arg0) throws SQLException {
        delegate.setAutoCommit(arg0);
    }

    @Override
    public void setCatalog(String arg0) throws SQLException {
        delegate.setCatalog(arg0);
    }

    @Override
    public void setClientInfo(String arg0, String arg1) throws SQLClientInfoException {
        // Declared with SQLClientInfoException, the same exception the delegate's method throws,
        // so it passes through without conversion.
        delegate.setClientInfo(arg0, arg1);
    }

    @Override
    public void setClientInfo(Properties arg0) throws SQLClientInfoException {
        delegate.setClientInfo(arg0);
    }

    @Override
    public void setHoldability(int arg0) throws SQLException {
        delegate.setHoldability(arg0);
    }

    @Override
    public void setNetworkTimeout(Executor arg0, int arg1) throws SQLException {
        // The timeout is in milliseconds and the executor is the one the driver will use, both
        // forwarded unchanged.
        delegate.setNetworkTimeout(arg0, arg1);
    }

    @Override
    public void setReadOnly(boolean arg0) throws SQLException {
        delegate.setReadOnly(arg0);
    }

    @Override
    public Savepoint setSavepoint() throws SQLException {
        // Savepoints are the driver's objects and are meant to be handed back to releaseSavepoint
        // or rollback on this same connection.
        return delegate.setSavepoint();
    }

    @Override
    public Savepoint setSavepoint(String arg0) throws SQLException {
        return delegate.setSavepoint(arg0);
    }

    @Override
    public void setSchema(String arg0) throws SQLException {
        delegate.setSchema(arg0);
    }

    @Override
    public void setTransactionIsolation(int arg0) throws SQLException {
        delegate.setTransactionIsolation(arg0);
    }

    @Override
    public void setTypeMap(Map<String, Class<?>> arg0) throws SQLException {
        delegate.setTypeMap(arg0);
    }

    @Override
    public <T> T unwrap(Class<T> arg0) throws SQLException {
        // Forwarded, so unwrap never yields this wrapper unless the driver returns it;
        // unwrap(Connection.class) gives whatever the driver returns.
        return delegate.unwrap(arg0);
    }
}
