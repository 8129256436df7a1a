/*
 * Lets QueryDSL queries and DML clauses run through Spring's JdbcTemplate: each method renders its
 * argument to SQL text plus bindings, turns the bindings into a positional argument array with
 * getBindingsObjArray, and delegates to the matching inherited overload.
 */
package com.daltetra.gh.core.storage.sql;

import com.querydsl.sql.SQLBindings;
import com.querydsl.sql.SQLQuery;
import com.querydsl.sql.dml.AbstractSQLClause;
import com.querydsl.sql.types.Null;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.sql.DataSource;

import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.ResultSetExtractor;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.RowMapperResultSetExtractor;

public class QueryDslJdbcTemplate extends JdbcTemplate {
    public QueryDslJdbcTemplate(DataSource dataSource) {
        super(dataSource);
    }

    /**
     * Expects exactly one row with one column convertible to requiredType; Spring raises an
     * incorrect-result-size error for zero or several rows.
     */
    public <T> T queryForObject(SQLQuery<?> sqlQuery, Class<T> requiredType) throws DataAccessException {
        SQLBindings sqlBindings = sqlQuery.getSQL();
        return queryForObject(sqlBindings.getSQL(), requiredType, getBindingsObjArray(sqlBindings));
    }

    public <T> T queryForObject(SQLQuery<?> sqlQuery, RowMapper<T> rowMapper) {
        SQLBindings sqlBindings = sqlQuery.getSQL();
        return queryForObject(sqlBindings.getSQL(), rowMapper, getBindingsObjArray(sqlBindings));
    }

    /**
     * A clause renders one SQLBindings entry per batched row; only the first is used, so extra
     * batched rows are not run here.
     */
    public <T> T queryForObject(AbstractSQLClause<?> sqlQuery, RowMapper<T> rowMapper) throws DataAccessException {
        SQLBindings sqlBindings = sqlQuery.getSQL().get(0);
        return queryForObject(sqlBindings.getSQL(), rowMapper, getBindingsObjArray(sqlBindings));
    }

    /**
     * Wraps the mapper so the list holds one mapped element per row, in result-set order.
     */
    public <T> List<T> query(SQLQuery<?> sqlQuery, RowMapper<T> rowMapper) throws DataAccessException {
        SQLBindings sqlBindings = sqlQuery.getSQL();
        return query(sqlBindings.getSQL(), new RowMapperResultSetExtractor<T>(rowMapper), getBindingsObjArray(sqlBindings));
    }

    public <T> T query(SQLQuery<?> sqlQuery, ResultSetExtractor<T> resultSetExtractor) throws DataAccessException {
        SQLBindings sqlBindings = sqlQuery.getSQL();
        return query(sqlBindings.getSQL(), resultSetExtractor, getBindingsObjArray(sqlBindings));
    }

    /**
     * Each row comes back as a map from column label to value.
     */
    public List<Map<String, Object>> queryForList(SQLQuery<?> sqlQuery) throws DataAccessException {
        SQLBindings sqlBindings = sqlQuery.getSQL();
        return queryForList(sqlBindings.getSQL(), getBindingsObjArray(sqlBindings));
    }

    /**
     * Returns the affected row count of the first rendered statement only.
     */
    public int update(AbstractSQLClause<?> sqlQuery) throws DataAccessException {
        SQLBindings sqlBindings = sqlQuery.getSQL().get(0);
        return update(sqlBindings.getSQL(), getBindingsObjArray(sqlBindings));
    }

    /**
     * Every entry reuses the first entry's SQL text and adds one argument array; for example,
     * three batched insert rows give three arrays and three update counts. An empty list fails at
     * get(0).
     */
    public int[] batchUpdate(AbstractSQLClause<?> sqlQuery) throws DataAccessException {
        List<SQLBindings> listSqlBindings = sqlQuery.getSQL();
        String sql = listSqlBindings.get(0).getSQL();
        List<Object[]> batchArgs = listSqlBindings.stream().map((bindings) -> getBindingsObjArray(bindings)).collect(Collectors.toList());
        return batchUpdate(sql, batchArgs);
    }

    public void execute(AbstractSQLClause<?> sqlQuery) {
        List<SQLBindings> listSqlBindings = sqlQuery.getSQL();
        // Runs the first statement only, with its bindings.
        String sql = listSqlBindings.get(0).getSQL();
        this.update(sql, getBindingsObjArray(listSqlBindings.get(0)));
    }

    /**
     * Argument order follows the SQL placeholder order; QueryDSL's Null marker becomes Java null
     * so the driver binds SQL NULL.
     */
    public static Object[] getBindingsObjArray(SQLBindings sqlBindings) {
        // Some null-friendly bindings are of type null, while others are of type Null.
        return sqlBindings.getNullFriendlyBindings().stream().map((obj) -> {
            if (obj instanceof Null) {
                return null;
            } else {
                return obj ;
            }
        }).toArray();
    }

    /**
     * The stream keeps its connection and result set open until it is closed, so callers need to
     * close it, for example with try-with-resources.
     */
    public <T> Stream<T> queryForStream(SQLQuery<?> sqlQuery, RowMapper<T> rowMapper) {
        SQLBindings sqlBindings = sqlQuery.getSQL();
        return queryForStream(sqlBindings.getSQL(), rowMapper, getBindingsObjArray(sqlBindings));
    }
}
