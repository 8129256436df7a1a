/*
 * Declares row access for tables identified by integer ids: single-row lookup, counting, reading
 * unmatched rows and flagging rows as matched, each able to throw SQLException.
 */
package com.daltetra.dip.dataflow.exec.fuzzyjoin.builtinengine.io;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public interface IRowsDAO {
    Map<String, String> getRow(int table, int id) throws SQLException;
    int countRows(int table)throws SQLException;
    List<Map<String, String>> getUnmatchedRows(int table)throws SQLException;
    void setRowAsMatch(int table, Collection<Integer> indexes)throws SQLException;
    void close();
    Statement createStatement()throws SQLException;
    /**
     * The Statement is supplied by the caller, typically from createStatement, so the caller owns
     * its lifetime.
     */
    ResultSet selectAllRows(int table, Statement statement)throws SQLException;
    /**
     * Copies the current result-set row into the supplied map using the given metadata.
     */
    void fillRow(int table, ResultSet h2ResultSet, ResultSetMetaData h2Metadata, Map<String, String> nextRow) throws SQLException;
}
