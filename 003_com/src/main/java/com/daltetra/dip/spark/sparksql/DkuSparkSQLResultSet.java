/*
 * Turns one remote statement's responses into a JDBC cursor. The constructor keeps the first
 * response, and next() walks its rows, swapping in later batches that it fetches through the
 * statement by the identifier taken from that first response. The working getters all read the
 * string list that the last successful next() left in currentRow. getString checks the cursor and
 * the index and records lastWasNull; getLong, getDouble and getBigDecimal parse its result, and
 * the byte, short, int and float getters narrow those parsed values by casts. Label getters
 * resolve the label with findColumn first, so a getter works only after next() has returned true.
 */
package com.daltetra.dip.spark.sparksql;

import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.utils.NotImplementedException;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLType;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

/**
 * Forward-only, read-only JDBC rows of a statement run in a remote Spark session. Rows come as
 * strings, in batches: when a batch is used up and the remote iterator has more rows, the next
 * batch is requested from the statement. At most maxRows rows are returned. Typed getters parse
 * the string value; a null value reads as 0 or false, and wasNull then returns true. Column n is
 * schema column n - 1, as in DkuSparkSQLResultSetMetaData; anything else throws
 * NotImplementedException.
 */
public class DkuSparkSQLResultSet implements ResultSet {
    /**
     * Supplies every batch after the first through fetchNextBatch; it is also what getStatement
     * returns and where getFetchSize reads its value.
     */
    private final DkuSparkSQLStatement statement;
    /**
     * Limit counted over all batches together, not per batch. A value of 0 or less makes the first
     * next() return false, since rowsRead starts at 0.
     */
    private final int maxRows;
    /**
     * Copied once from the first response; every later fetch passes this identifier, and the
     * identifiers carried by later responses are never read.
     */
    private final String statementIdentifier;
    /**
     * Taken from the first response only; findColumn and getMetaData both use it, while getString
     * checks indexes against the current row's size instead.
     */
    private final Schema schema;
    /**
     * Response whose rows are being served; next() replaces it each time its rows are used up.
     */
    private DkuSparkSQLExecutionResponse batch;
    /**
     * Index of the current row within batch; -1 means no row of this batch has been handed out
     * yet, because next() increments before it reads.
     */
    private int indexInBatch = -1;
    /**
     * Rows returned so far across all batches; next() compares it with maxRows, and getRow reports
     * it as the 1-based row number.
     */
    private int rowsRead = 0;
    /**
     * Null before the first next(), after next() has returned false, and after close; getString
     * throws "No current row" in each of those states.
     */
    private List<String> currentRow;
    /**
     * Set only by getString; every typed getter reads through getString, so the flag also covers
     * their null values.
     */
    private boolean lastWasNull;
    /**
     * Read only by next() and isClosed; getters stay blocked after close because close also clears
     * currentRow.
     */
    private boolean closed;

    /**
     * The response must be non-null, since its identifier and schema are read here; its rows are
     * served first, before any fetch.
     */
    DkuSparkSQLResultSet(DkuSparkSQLStatement statement, int maxRows, DkuSparkSQLExecutionResponse response) {
        this.statement = statement;
        this.maxRows = maxRows;
        this.batch = response;
        this.statementIdentifier = response.statementIdentifier;
        this.schema = response.schema;
    }

    @Override
    public boolean next() throws SQLException {
        // Checked first, so a closed set fails even when unread rows remain in the current batch.
        if (closed) {
            throw new SQLException("Result set is closed");
        }
        // Tested before the batch loop, so once the limit is reached no further remote fetch
        // happens. Example: with maxRows 2 and batches of 5 rows, the third call returns false and
        // leaves the other three rows unread.
        if (rowsRead >= maxRows) {
            currentRow = null;
            return false;
        }
        // A batch that is not ready (prepared statement) holds no rows yet: the first fetch runs
        // the statement.
        while (indexInBatch + 1 >= batch.rows.size()) {
            // The loop runs again when a fetched batch has no unread row, which also covers an
            // empty batch while the iterator still has rows. It ends the set only when the
            // iterator reports ready with nothing left. Example: 3 rows and indexInBatch 2 give 2
            // + 1 >= 3, so the code either ends here or fetches.
            if (batch.iteratorIsReady && !batch.hasNext) {
                // Clearing the row makes later getters throw rather than return the last row's
                // values.
                currentRow = null;
                return false;
            }
            // The identifier comes from the first response, so every fetch continues the same
            // remote iterator.
            batch = statement.fetchNextBatch(statementIdentifier);
            // Resetting to -1 makes the increment below land on row 0 of the new batch.
            indexInBatch = -1;
        }
        // The index and the count move together, so rowsRead counts only rows actually returned,
        // never rows skipped or fetched.
        indexInBatch++;
        rowsRead++;
        currentRow = batch.rows.get(indexInBatch);
        return true;
    }

    /**
     * Changes local state only: afterwards next() throws and every getter reports no current row.
     */
    @Override
    public void close() throws SQLException {
        closed = true;
        currentRow = null;
    }

    @Override
    public boolean isClosed() throws SQLException {
        return closed;
    }

    @Override
    public boolean wasNull() throws SQLException {
        // Reports the last getString call, including the ones that typed and label getters make
        // internally; next() does not reset it.
        return lastWasNull;
    }

    /**
     * All reading getters go through here, so its two checks and the wasNull bookkeeping apply to
     * every one of them.
     */
    @Override
    public String getString(int columnIndex) throws SQLException {
        if (currentRow == null) {
            throw new SQLException("No current row");
        }
        // Bounds come from the current row's size, not the schema. Example: with a 3-value row,
        // index 3 reads element 2 and index 4 throws.
        if (columnIndex < 1 || columnIndex > currentRow.size()) {
            throw new SQLException("Invalid column index " + columnIndex);
        }
        String value = currentRow.get(columnIndex - 1);
        // Recorded before returning, so wasNull stays correct even for getters that turn null into
        // 0 or false.
        lastWasNull = value == null;
        return value;
    }

    @Override
    public String getString(String columnLabel) throws SQLException {
        return getString(findColumn(columnLabel));
    }

    /**
     * Linear, case-insensitive search that returns a 1-based index, with the first match winning
     * among duplicate names. Example: for columns [id, Name], "NAME" gives 2. A null label matches
     * nothing, since equalsIgnoreCase(null) is false, so it ends in the SQLException.
     */
    @Override
    public int findColumn(String columnLabel) throws SQLException {
        for (int i = 0; i < schema.columns.size(); i++) {
            if (schema.columns.get(i).getName().equalsIgnoreCase(columnLabel)) {
                return i + 1;
            }
        }
        throw new SQLException("No column named " + columnLabel);
    }

    /**
     * Only "1" or "true" in any letter case give true. "0", "yes", "t", an empty string or null
     * all give false; for null, wasNull then returns true.
     */
    @Override
    public boolean getBoolean(int columnIndex) throws SQLException {
        String value = getString(columnIndex);
        return value != null && (value.equals("1") || Boolean.parseBoolean(value));
    }

    @Override
    public boolean getBoolean(String columnLabel) throws SQLException {
        return getBoolean(findColumn(columnLabel));
    }

    @Override
    public byte getByte(int columnIndex) throws SQLException {
        // Narrowed from getLong by a cast that keeps the low 8 bits, so "300" reads as 44 with no
        // error.
        return (byte) getLong(columnIndex);
    }

    @Override
    public byte getByte(String columnLabel) throws SQLException {
        return getByte(findColumn(columnLabel));
    }

    @Override
    public short getShort(int columnIndex) throws SQLException {
        // Low 16 bits of getLong, so "70000" reads as 4464 (70000 - 65536) with no error.
        return (short) getLong(columnIndex);
    }

    @Override
    public short getShort(String columnLabel) throws SQLException {
        return getShort(findColumn(columnLabel));
    }

    @Override
    public int getInt(int columnIndex) throws SQLException {
        // Low 32 bits of getLong, so "4294967301" (2^32 + 5) reads as 5 with no error.
        return (int) getLong(columnIndex);
    }

    @Override
    public int getInt(String columnLabel) throws SQLException {
        return getInt(findColumn(columnLabel));
    }

    /**
     * Trimming lets " 42 " read as 42. Decimal text such as "42.0" or "1e3" is not an integer for
     * Long.parseLong and comes back as an SQLException with the NumberFormatException as its
     * cause.
     */
    @Override
    public long getLong(int columnIndex) throws SQLException {
        String value = getString(columnIndex);
        if (value == null) {
            return 0;
        }
        try {
            // Values outside the long range also fail here, for example "9223372036854775808".
            return Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            throw new SQLException("Not an integer: " + value, e);
        }
    }

    @Override
    public long getLong(String columnLabel) throws SQLException {
        return getLong(findColumn(columnLabel));
    }

    @Override
    public float getFloat(int columnIndex) throws SQLException {
        // Narrowed from getDouble, so digits beyond float precision are rounded and very large
        // values become infinite.
        return (float) getDouble(columnIndex);
    }

    @Override
    public float getFloat(String columnLabel) throws SQLException {
        return getFloat(findColumn(columnLabel));
    }

    /**
     * Accepts Java double syntax, including exponents ("1e3" gives 1000.0) and the words NaN and
     * Infinity. A null value gives 0 with wasNull true.
     */
    @Override
    public double getDouble(int columnIndex) throws SQLException {
        String value = getString(columnIndex);
        if (value == null) {
            return 0;
        }
        try {
            return Double.parseDouble(value.trim());
        } catch (NumberFormatException e) {
            throw new SQLException("Not a number: " + value, e);
        }
    }

    @Override
    public double getDouble(String columnLabel) throws SQLException {
        return getDouble(findColumn(columnLabel));
    }

    /**
     * Unlike the primitive getters, a null value comes back as null rather than 0. Exponent forms
     * parse, so "1.5e2" gives 150.
     */
    @Override
    public BigDecimal getBigDecimal(int columnIndex) throws SQLException {
        String value = getString(columnIndex);
        if (value == null) {
            return null;
        }
        try {
            return new BigDecimal(value.trim());
        } catch (NumberFormatException e) {
            throw new SQLException("Not a number: " + value, e);
        }
    }

    @Override
    public BigDecimal getBigDecimal(String columnLabel) throws SQLException {
        return getBigDecimal(findColumn(columnLabel));
    }

    /**
     * Values travel as strings, so the object is the string value.
     */
    @Override
    public Object getObject(int columnIndex) throws SQLException {
        return getString(columnIndex);
    }

    @Override
    public Object getObject(String columnLabel) throws SQLException {
        return getObject(findColumn(columnLabel));
    }

    @Override
    public ResultSetMetaData getMetaData() throws SQLException {
        // A new metadata object per call, built on the first response's schema, which numbers
        // columns the same way findColumn does.
        return new DkuSparkSQLResultSetMetaData(schema);
    }

    @Override
    public Statement getStatement() throws SQLException {
        return statement;
    }

    @Override
    public int getType() throws SQLException {
        // Matches next(): rows are only read forward, and every positioning method below throws.
        return ResultSet.TYPE_FORWARD_ONLY;
    }

    @Override
    public int getConcurrency() throws SQLException {
        return ResultSet.CONCUR_READ_ONLY;
    }

    @Override
    public int getFetchDirection() throws SQLException {
        return ResultSet.FETCH_FORWARD;
    }

    @Override
    public int getFetchSize() throws SQLException {
        // Read from the statement on each call; setFetchSize below throws, so the statement is the
        // only place this value is set.
        return statement.getFetchSize();
    }

    @Override
    public int getRow() throws SQLException {
        // Zero whenever there is no current row: before the first row, after the end, or after
        // close. Example: after three successful next() calls it returns 3.
        return currentRow == null ? 0 : rowsRead;
    }

    @Override
    public SQLWarning getWarnings() throws SQLException {
        // Warnings are never collected here, so this is always null and clearWarnings has nothing
        // to clear.
        return null;
    }

    @Override
    public void clearWarnings() throws SQLException {
    }

    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException {
        // Only this object can be unwrapped, since nothing is wrapped. Any interface it
        // implements, such as ResultSet, returns this, and any other type throws.
        if (iface.isInstance(this)) {
            return iface.cast(this);
        }
        throw new SQLException("Not a wrapper for " + iface);
    }

    @Override
    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        return iface.isInstance(this);
    }

    @Override
    public BigDecimal getBigDecimal(int columnIndex, int scale) throws SQLException {
        // Scaled reads are not offered; getBigDecimal(int) returns the parsed value, and its scale
        // can be set afterwards.
        throw new NotImplementedException("Should not be used");
    }

    @Override
    public byte[] getBytes(int columnIndex) throws SQLException {
        throw new NotImplementedException("Should not be used");
    }

    /**
     * No conversion from the string form to date or time types exists; these values can only be
     * read as text through getString.
     */
    @Override
    public Date getDate(int columnIndex) throws SQLException {
        throw new NotImplementedException("Should not be used");
    }

    @Override
    public Time getTime(int columnIndex) throws SQLException {
        throw new NotImplementedException("Should not be used");
    }

    @Override
    public Timestamp getTimestamp(int columnIndex) throws SQLException {
        // Timestamps are likewise read only as text through getString.
        throw new NotImplementedException("Should not be used");
    }

    @Override
    public InputStream getAsciiStream(int columnIndex) throws SQLException {
        throw new NotImplementedException("Should not be used");
    }

    @Override
    public InputStream getUnicodeStream(int columnIndex) throws SQLException {
        throw new NotImplementedException("Should not be used");
    }

    @Override
    public InputStream getBinaryStream(int columnIndex) throws SQLException {
        throw new NotImplementedException("Should not be used");
    }

    @Override
    public BigDecimal getBigDecimal(String columnLabel, int scale) throws SQLException {
        throw new NotImplementedException("Should not be used");
    }

    @Override
    public byte[] getBytes(String columnLabel) throws SQLException {
        throw new NotImplementedException("Should not be used");
    }

    @Override
    public Date getDate(String columnLabel) throws SQLException {
        throw new NotImplementedException("Should not be used");
    }

    @Override
    public Time getTime(String columnLabel) throws SQLException {
        throw new NotImplementedException("Should not be used");
    }

    @Override
    public Timestamp getTimestamp(String columnLabel) throws SQLException {
        throw new NotImplementedException("Should not be used");
    }

    @Override
    public InputStream getAsciiStream(String columnLabel) throws SQLException {
        throw new NotImplementedException("Should not be used");
    }

    @Override
    public InputStream getUnicodeStream(String columnLabel) throws SQLException {
        throw new NotImplementedException("Should not be used");
    }

    @Override
    public InputStream getBinaryStream(String columnLabel) throws SQLException {
        throw new NotImplementedException("Should not be used");
    }

    @Override
    public String getCursorName() throws SQLException {
        throw new NotImplementedException("Should not be used");
    }

    @Override
    public Reader getCharacterStream(int columnIndex) throws SQLException {
        // Character streams are not offered; the whole value is already a String, available from
        // getString.
        throw new NotImplementedException("Should not be used");
    }

    @Override
    public Reader getCharacterStream(String columnLabel) throws SQLException {
        throw new NotImplementedException("Should not be used");
    }

    @Override
    public boolean isBeforeFirst() throws SQLException {
        // The position queries throw; getRow, which tracks rowsRead, is the only position
        // information this set reports.
        throw new NotImplementedException("Should not be used");
    }

    @Override
    public boolean isAfterLast() throws SQLException {
        throw new NotImplementedException("Should not be used");
    }

    @Override
    public boolean isFirst() throws SQLException {
        throw new NotImplementedException("Should not be used");
    }

    @Override
    public boolean isLast() throws SQLException {
        throw new NotImplementedException("Should not be used");
    }

    @Override
    public void beforeFirst() throws SQLException {
        // The cursor moves only forward through next(), so every repositioning method throws.
        throw new NotImplementedException("Should not be used");
    }

    @Override
    public void afterLast() throws SQLException {
        throw new NotImplementedException("Should not be used");
    }

    @Override
    public boolean first() throws SQLException {
        throw new NotImplementedException("Should not be used");
    }

    @Override
    public boolean last() throws SQLException {
        throw new NotImplementedException("Should not be used");
    }

    @Override
    public boolean absolute(int row) throws SQLException {
        throw new NotImplementedException("Should not be used");
    }

    @Override
    public boolean relative(int rows) throws SQLException {
        throw new NotImplementedException("Should not be used");
    }

    /**
     * Rows already passed are not kept: only the current batch is held, and it is replaced when
     * used up.
     */
    @Override
    public boolean previous() throws SQLException {
        throw new NotImplementedException("Should not be used");
    }

    @Override
    public void setFetchDirection(int direction) throws SQLException {
        throw new NotImplementedException("Should not be used");
    }

    @Override
    public void setFetchSize(int rows) throws SQLException {
        // Throws here; the fetch size reported by getFetchSize belongs to the statement.
        throw new NotImplementedException("Should not be used");
    }

    @Override
    public boolean rowUpdated() throws SQLException {
        throw new NotImplementedException("Should not be used");
    }

    @Override
    public boolean rowInserted() throws SQLException {
        throw new NotImplementedException("Should not be used");
    }

    @Override
    public boolean rowDeleted() throws SQLException {
        throw new NotImplementedException("Should not be used");
    }

    @Override
    public void updateNull(int columnIndex) throws SQLException {
        // The set is read-only, as getConcurrency reports, so every update method throws.
        throw new NotImplementedException("Should not be used");
    }

    @Override
    public void updateBoolean(int columnIndex, boolean x) throws SQLException {
        throw new NotImplementedException("Should not be used");
    }

    @Override
    public void updateByte(int columnIndex, byte x) throws SQLException {
        throw new NotImplementedException("Should not be used");
    }

    @Override
    public void updateShort(int columnIndex, short x) throws SQLException {
        throw new NotImplementedException("Should not be used");
    }

    @Override
    public void updateInt(int columnIndex, int x) throws SQLException {
        throw new NotImplementedException("Should not be used");
    }

    @Override
    public void updateLong(int columnIndex, long x) throws SQLException {
        throw new NotImplementedException("Should not be used");
    }

    @Override
    public void updateFloat(int columnIndex, float x) throws SQLException {
        throw new NotImplementedException("Should not be used");
    }

    @Override
    public void updateDouble(int columnIndex, double x) throws SQLException {
        throw new NotImplementedException("Should not be used");
    }

    @Override
    public void updateBigDecimal(int columnIndex, BigDecimal x) throws SQLException {
        throw new NotImplementedException("Should not be used");
    }

    @Override
    public void updateString(int columnIndex, String x) throws SQLException {
        throw new NotImplementedException("Should not be used");
    }

    @Override
    public void updateBytes(int columnIndex, byte[] x) throws SQLException {
        throw new NotImplementedException("Should not be used");
    }

    @Override
    public void updateDate(int columnIndex, Date x) throws SQLException {
        throw new NotImplementedException("Should not be used");
    }

    @Override
    public void updateTime(int columnIndex, Time x) throws SQLException {
        throw new NotImplementedException("Should not be used");
    }

    @Override
    public void updateTimestamp(int columnIndex, Timestamp x) throws SQLException {
        throw new NotImplementedException("Should not be used");
    }

    @Override
    public void updateAsciiStream(int columnIndex, InputStream x, int length) throws SQLException {
        throw new NotImplementedException("Should not be used");
    }

    @Override
    public void updateBinaryStream(int columnIndex, InputStream x, int length) throws SQLException {
        throw new NotImplementedException("Should not be used");
    }

    @Override
    public void updateCharacterStream(int columnIndex, Reader x, int length) throws SQLException {
        throw new NotImplementedException("Should not be used");
    }

    @Override
    public void updateObject(int columnIndex, Object x, int scaleOrLength) throws SQLException {
        throw new NotImplementedException("Should not be used");
    }

    @Override
    public void updateObject(int columnIndex, Object x) throws SQLException {
        // Object updates fail the same way as the typed ones, with either index or label.
        throw new NotImplementedException("Should not be used");
    }

    @Override
    public void updateNull(String columnLabel) throws SQLException {
        throw new NotImplementedException("Should not be used");
    }

    @Override
    public void updateBoolean(String columnLabel, boolean x) throws SQLException {
        throw new NotImplementedException("Should not be used");
    }

    @Override
    public void updateByte(String columnLabel, byte x) throws SQLException {
        throw new NotImplementedException("Should not be used");
    }

    @Override
    public void updateShort(String columnLabel, short x) throws SQLException {
        throw new NotImplementedException("Should not be used");
    }

    @Override
    public void updateInt(String columnLabel, int x) throws SQLException {
        throw new NotImplementedException("Should not be used");
    }

    @Override
    public void updateLong(String columnLabel, long x) throws SQLException {
        throw new NotImplementedException("Should not be used");
    }

    @Override
    public void updateFloat(String columnLabel, float x) throws SQLException {
        throw new NotImplementedException("Should not be used");
    }

    @Override
    public void updateDouble(String columnLabel, double x) throws SQLException {
        throw new NotImplementedException("Should not be used");
    }

    @Override
    public void updateBigDecimal(String columnLabel, BigDecimal x) throws SQLException {
        throw new NotImplementedException("Should not be used");
    }

    @Override
    public void updateString(String columnLabel, String x) throws SQLException {
        throw new NotImplementedException("Should not be used");
    }

    @Override
    public void updateBytes(String columnLabel, byte[] x) throws SQLException {
        throw new NotImplementedException("Should not be used");
    }

    @Override
    public void updateDate(String columnLabel, Date x) throws SQLException {
        throw new NotImplementedException("Should not be used");
    }

    @Override
    public void updateTime(String columnLabel, Time x) throws SQLException {
        throw new NotImplementedException("Should not be used");
    }

    @Override
    public void updateTimestamp(String columnLabel, Timestamp x) throws SQLException {
        throw new NotImplementedException("Should not be used");
    }

    @Override
    public void updateAsciiStream(String columnLabel, InputStream x, int length) throws SQLException {
        throw new NotImplementedException("Should not be used");
    }

    @Override
    public void updateBinaryStream(String columnLabel, InputStream x, int length) throws SQLException {
        throw new NotImplementedException("Should not be used");
    }

    @Override
    public void updateCharacterStream(String columnLabel, Reader x, int length) throws SQLException {
        throw new NotImplementedException("Should not be used");
    }

    @Override
    public void updateObject(String columnLabel, Object x, int scaleOrLength) throws SQLException {
        throw new NotImplementedException("Should not be used");
    }

    @Override
    public void updateObject(String columnLabel, Object x) throws SQLException {
        throw new NotImplementedException("Should not be used");
    }

    @Override
    public void insertRow() throws SQLException {
        // Row insertion, update, deletion and refresh all throw, along with the insert-row
        // navigation below.
        throw new NotImplementedException("Should not be used");
    }

    @Override
    public void updateRow() throws SQLException {
        throw new NotImplementedException("Should not be used");
    }

    @Override
    public void deleteRow() throws SQLException {
        throw new NotImplementedException("Should not be used");
    }

    @Override
    public void refreshRow() throws SQLException {
        throw new NotImplementedException("Should not be used");
    }

    @Override
    public void cancelRowUpdates() throws SQLException {
        throw new NotImplementedException("Should not be used");
    }

    @Override
    public void moveToInsertRow() throws SQLException {
        throw new NotImplementedException("Should not be used");
    }

    @Override
    public void moveToCurrentRow() throws SQLException {
        throw new NotImplementedException("Should not be used");
    }

    @Override
    public Object getObject(int columnIndex, Map<String, Class<?>> map) throws SQLException {
        // Type maps are not applied; getObject(int) returns the raw string instead.
        throw new NotImplementedException("Should not be used");
    }

    @Override
    public Ref getRef(int columnIndex) throws SQLException {
        throw new NotImplementedException("Should not be used");
    }

    @Override
    public Blob getBlob(int columnIndex) throws SQLException {
        // Large-object readers throw; values never arrive as anything but strings in currentRow.
        throw new NotImplementedException("Should not be used");
    }

    @Override
    public Clob getClob(int columnIndex) throws SQLException {
        throw new NotImplementedException("Should not be used");
    }

    @Override
    public Array getArray(int columnIndex) throws SQLException {
        throw new NotImplementedException("Should not be used");
    }

    @Override
    public Object getObject(String columnLabel, Map<String, Class<?>> map) throws SQLException {
        throw new NotImplementedException("Should not be used");
    }

    @Override
    public Ref getRef(String columnLabel) throws SQLException {
        throw new NotImplementedException("Should not be used");
    }

    @Override
    public Blob getBlob(String columnLabel) throws SQLException {
        throw new NotImplementedException("Should not be used");
    }

    @Override
    public Clob getClob(String columnLabel) throws SQLException {
        throw new NotImplementedException("Should not be used");
    }

    @Override
    public Array getArray(String columnLabel) throws SQLException {
        throw new NotImplementedException("Should not be used");
    }

    @Override
    public Date getDate(int columnIndex, Calendar cal) throws SQLException {
        throw new NotImplementedException("Should not be used");
    }

    @Override
    public Date getDate(String columnLabel, Calendar cal) throws SQLException {
        throw new NotImplementedException("Should not be used");
    }

    @Override
    public Time getTime(int columnIndex, Calendar cal) throws SQLException {
        throw new NotImplementedException("Should not be used");
    }

    @Override
    public Time getTime(String columnLabel, Calendar cal) throws SQLException {
        throw new NotImplementedException("Should not be used");
    }

    @Override
    public Timestamp getTimestamp(int columnIndex, Calendar cal) throws SQLException {
        throw new NotImplementedException("Should not be used");
    }

    @Override
    public Timestamp getTimestamp(String columnLabel, Calendar cal) throws SQLException {
        throw new NotImplementedException("Should not be used");
    }

    @Override
    public URL getURL(int columnIndex) throws SQLException {
        // URL values are not converted; the text is available from getString.
        throw new NotImplementedException("Should not be used");
    }

    @Override
    public URL getURL(String columnLabel) throws SQLException {
        throw new NotImplementedException("Should not be used");
    }

    @Override
    public void updateRef(int columnIndex, Ref x) throws SQLException {
        throw new NotImplementedException("Should not be used");
    }

    @Override
    public void updateRef(String columnLabel, Ref x) throws SQLException {
        throw new NotImplementedException("Should not be used");
    }

    @Override
    public void updateBlob(int columnIndex, Blob x) throws SQLException {
        throw new NotImplementedException("Should not be used");
    }

    @Override
    public void updateBlob(String columnLabel, Blob x) throws SQLException {
        throw new NotImplementedException("Should not be used");
    }

    @Override
    public void updateClob(int columnIndex, Clob x) throws SQLException {
        throw new NotImplementedException("Should not be used");
    }

    @Override
    public void updateClob(String columnLabel, Clob x) throws SQLException {
        throw new NotImplementedException("Should not be used");
    }

    @Override
    public void updateArray(int columnIndex, Array x) throws SQLException {
        throw new NotImplementedException("Should not be used");
    }

    @Override
    public void updateArray(String columnLabel, Array x) throws SQLException {
        throw new NotImplementedException("Should not be used");
    }

    @Override
    public RowId getRowId(int columnIndex) throws SQLException {
        // Row identifiers are not provided by the remote rows, so these throw.
        throw new NotImplementedException("Should not be used");
    }

    @Override
    public RowId getRowId(String columnLabel) throws SQLException {
        throw new NotImplementedException("Should not be used");
    }

    @Override
    public void updateRowId(int columnIndex, RowId x) throws SQLException {
        throw new NotImplementedException("Should not be used");
    }

    @Override
    public void updateRowId(String columnLabel, RowId x) throws SQLException {
        throw new NotImplementedException("Should not be used");
    }

    @Override
    public int getHoldability() throws SQLException {
        // Holdability is not reported and throws, unlike getType and getConcurrency above, which
        // return constants.
        throw new NotImplementedException("Should not be used");
    }

    @Override
    public void updateNString(int columnIndex, String x) throws SQLException {
        throw new NotImplementedException("Should not be used");
    }

    @Override
    public void updateNString(String columnLabel, String x) throws SQLException {
        throw new NotImplementedException("Should not be used");
    }

    @Override
    public void updateNClob(int columnIndex, NClob x) throws SQLException {
        throw new NotImplementedException("Should not be used");
    }

    @Override
    public void updateNClob(String columnLabel, NClob x) throws SQLException {
        throw new NotImplementedException("Should not be used");
    }

    @Override
    public NClob getNClob(int columnIndex) throws SQLException {
        throw new NotImplementedException("Should not be used");
    }

    @Override
    public NClob getNClob(String columnLabel) throws SQLException {
        throw new NotImplementedException("Should not be used");
    }

    @Override
    public SQLXML getSQLXML(int columnIndex) throws SQLException {
        throw new NotImplementedException("Should not be used");
    }

    @Override
    public SQLXML getSQLXML(String columnLabel) throws SQLException {
        throw new NotImplementedException("Should not be used");
    }

    @Override
    public void updateSQLXML(int columnIndex, SQLXML x) throws SQLException {
        throw new NotImplementedException("Should not be used");
    }

    @Override
    public void updateSQLXML(String columnLabel, SQLXML x) throws SQLException {
        throw new NotImplementedException("Should not be used");
    }

    @Override
    public String getNString(int columnIndex) throws SQLException {
        // The national-character variant throws even though getString(int) reads the same column;
        // callers use getString.
        throw new NotImplementedException("Should not be used");
    }

    @Override
    public String getNString(String columnLabel) throws SQLException {
        throw new NotImplementedException("Should not be used");
    }

    @Override
    public Reader getNCharacterStream(int columnIndex) throws SQLException {
        // National character streams throw too; getString returns the whole value.
        throw new NotImplementedException("Should not be used");
    }

    @Override
    public Reader getNCharacterStream(String columnLabel) throws SQLException {
        throw new NotImplementedException("Should not be used");
    }

    @Override
    public void updateNCharacterStream(int columnIndex, Reader x, long length) throws SQLException {
        throw new NotImplementedException("Should not be used");
    }

    @Override
    public void updateNCharacterStream(String columnLabel, Reader x, long length) throws SQLException {
        throw new NotImplementedException("Should not be used");
    }

    @Override
    public void updateAsciiStream(int columnIndex, InputStream x, long length) throws SQLException {
        throw new NotImplementedException("Should not be used");
    }

    @Override
    public void updateBinaryStream(int columnIndex, InputStream x, long length) throws SQLException {
        throw new NotImplementedException("Should not be used");
    }

    @Override
    public void updateCharacterStream(int columnIndex, Reader x, long length) throws SQLException {
        throw new NotImplementedException("Should not be used");
    }

    @Override
    public void updateAsciiStream(String columnLabel, InputStream x, long length) throws SQLException {
        throw new NotImplementedException("Should not be used");
    }

    @Override
    public void updateBinaryStream(String columnLabel, InputStream x, long length) throws SQLException {
        throw new NotImplementedException("Should not be used");
    }

    @Override
    public void updateCharacterStream(String columnLabel, Reader x, long length) throws SQLException {
        throw new NotImplementedException("Should not be used");
    }

    @Override
    public void updateBlob(int columnIndex, InputStream x, long length) throws SQLException {
        throw new NotImplementedException("Should not be used");
    }

    @Override
    public void updateBlob(String columnLabel, InputStream x, long length) throws SQLException {
        throw new NotImplementedException("Should not be used");
    }

    @Override
    public void updateClob(int columnIndex, Reader x, long length) throws SQLException {
        throw new NotImplementedException("Should not be used");
    }

    @Override
    public void updateClob(String columnLabel, Reader x, long length) throws SQLException {
        throw new NotImplementedException("Should not be used");
    }

    @Override
    public void updateNClob(int columnIndex, Reader x, long length) throws SQLException {
        throw new NotImplementedException("Should not be used");
    }

    @Override
    public void updateNClob(String columnLabel, Reader x, long length) throws SQLException {
        throw new NotImplementedException("Should not be used");
    }

    @Override
    public void updateNCharacterStream(int columnIndex, Reader x) throws SQLException {
        throw new NotImplementedException("Should not be used");
    }

    @Override
    public void updateNCharacterStream(String columnLabel, Reader x) throws SQLException {
        throw new NotImplementedException("Should not be used");
    }

    @Override
    public void updateAsciiStream(int columnIndex, InputStream x) throws SQLException {
        throw new NotImplementedException("Should not be used");
    }

    @Override
    public void updateBinaryStream(int columnIndex, InputStream x) throws SQLException {
        throw new NotImplementedException("Should not be used");
    }

    @Override
    public void updateCharacterStream(int columnIndex, Reader x) throws SQLException {
        throw new NotImplementedException("Should not be used");
    }

    @Override
    public void updateAsciiStream(String columnLabel, InputStream x) throws SQLException {
        throw new NotImplementedException("Should not be used");
    }

    @Override
    public void updateBinaryStream(String columnLabel, InputStream x) throws SQLException {
        throw new NotImplementedException("Should not be used");
    }

    @Override
    public void updateCharacterStream(String columnLabel, Reader x) throws SQLException {
        throw new NotImplementedException("Should not be used");
    }

    @Override
    public void updateBlob(int columnIndex, InputStream x) throws SQLException {
        throw new NotImplementedException("Should not be used");
    }

    @Override
    public void updateBlob(String columnLabel, InputStream x) throws SQLException {
        throw new NotImplementedException("Should not be used");
    }

    @Override
    public void updateClob(int columnIndex, Reader x) throws SQLException {
        throw new NotImplementedException("Should not be used");
    }

    @Override
    public void updateClob(String columnLabel, Reader x) throws SQLException {
        throw new NotImplementedException("Should not be used");
    }

    @Override
    public void updateNClob(int columnIndex, Reader x) throws SQLException {
        throw new NotImplementedException("Should not be used");
    }

    @Override
    public void updateNClob(String columnLabel, Reader x) throws SQLException {
        throw new NotImplementedException("Should not be used");
    }

    @Override
    public <T> T getObject(int columnIndex, Class<T> type) throws SQLException {
        // Typed conversion is not offered; getObject(int) returns the string value and sets
        // wasNull through getString.
        throw new NotImplementedException("Should not be used");
    }

    @Override
    public <T> T getObject(String columnLabel, Class<T> type) throws SQLException {
        // The label form throws in the same way; findColumn followed by getString gives the string
        // value.
        throw new NotImplementedException("Should not be used");
    }
}
