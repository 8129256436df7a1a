/*
 * Persists custom pages as JSON documents in the custom pages table and copies them into a
 * matching history table. It implements the SQL hooks of the generic item DAO: existence check,
 * row lock, insert, revision copy, update, delete, single read and ordered listing. It also
 * supplies the table, column and id metadata the base class asks for. Writes serialize the page
 * with the jsonb helpers. Reads select only the JSON column through buildSelectQuery and map it
 * with the injected CustomPageRowMapper, which getRowMapper also returns.
 */
package com.daltetra.gh.core.storage.sql.custom_pages;

import java.util.stream.Stream;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.dao.IncorrectResultSizeDataAccessException;
import org.apache.commons.lang3.tuple.Pair;
import com.querydsl.sql.RelationalPathBase;
import com.querydsl.core.types.dsl.SimplePath;
import com.querydsl.core.types.Predicate;
import static com.daltetra.gh.core.storage.sql.model.QCustomPages.customPages;
import static com.daltetra.gh.core.storage.sql.model.QCustomPagesHistory.customPagesHistory;
import static com.daltetra.gh.core.storage.sql.utils.QueryBuilderUtils.toJsonb;
import static com.daltetra.gh.core.storage.sql.utils.QueryBuilderUtils.toJsonbAsExpression;

import com.daltetra.gh.core.models.EntityType;
import com.daltetra.gh.core.models.custom_pages.CustomPage;
import com.daltetra.gh.core.models.history.HistoryRevision;
import com.daltetra.gh.core.storage.custom_pages.ICustomPageDAO;
import com.daltetra.gh.core.storage.sql.AbstractItemBasedDAO;
import com.querydsl.core.types.dsl.Expressions;
import com.querydsl.sql.SQLQuery;
import com.querydsl.sql.dml.SQLDeleteClause;
import com.querydsl.sql.dml.SQLInsertClause;
import com.querydsl.sql.dml.SQLUpdateClause;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.SingleColumnRowMapper;

public class CustomPageDAO extends AbstractItemBasedDAO<String, CustomPage, CustomPage> implements ICustomPageDAO {
    
    @Autowired
    private CustomPageRowMapper customPageRowMapper;
    
    @Override
    protected EntityType getEntityType() {
        return EntityType.CUSTOM_PAGE;
    }
    
    @Override
    protected String getId(CustomPage item) {
        return item.id;
    }
    
    @Override
    protected boolean sqlExists(String id) {
        // Selects a constant for each row whose id matches and reports existence as "at least one
        // row came back", so no page JSON is read or parsed.
        SQLQuery<Integer> query = sqlQueryFactory
                .select(Expressions.constant(1))
                .from(customPages)
                .where(customPages.customPageId.eq(id));
        return !querydslJdbcTemplate.query(query, new SingleColumnRowMapper<>(String.class)).isEmpty();
    }
    
    @Override
    protected void sqlLock(String id) {
        // SELECT ... FOR UPDATE takes a row lock that lasts until the surrounding transaction
        // ends; the returned rows are discarded. An unknown id matches nothing, so it locks
        // nothing and raises no error.
        SQLQuery<Integer> query = sqlQueryFactory
                .select(Expressions.constant(1))
                .from(customPages)
                .where(customPages.customPageId.eq(id))
                .forUpdate();
        querydslJdbcTemplate.queryForList(query);
    }
    
    @Override
    protected CustomPage sqlCreate(CustomPage item) {
        // Only the JSON column is supplied on insert. The item is returned when exactly one row
        // was inserted; any other count returns null instead of throwing.
        SQLInsertClause query = sqlQueryFactory
                .insert(customPages)
                .columns(customPages.customPageJson)
                .values(toJsonbAsExpression(item));
        return querydslJdbcTemplate.update(query) == 1 ? item : null;
    }
    
    @Override
    protected int sqlCreateRevision(String id, HistoryRevision revision) {
        // Copy the page's current JSON into the history table through a sub-select
        SQLQuery<?> selectData = buildSelectQuery().where(customPages.customPageId.eq(id));
        // The revision JSON is written as a value, and the page JSON comes from the sub-select in
        // the same statement. The returned value is the inserted row count.
        SQLInsertClause insert = sqlQueryFactory.insert(customPagesHistory)
                .set(customPagesHistory._revisionJson, toJsonb(revision))
                .set(customPagesHistory.customPageJson, (Object) selectData);
        return querydslJdbcTemplate.update(insert);
    }
    
    @Override
    protected Pair<CustomPage, CustomPage> sqlSave(CustomPage item) {
        // The whole stored JSON is replaced by the serialized item; the row is found by the
        // customPageId column compared with item.id.
        SQLUpdateClause query = sqlQueryFactory
                .update(customPages)
                .set(customPages.customPageJson, toJsonb(item))
                .where(customPages.customPageId.eq(item.id));
        int updated = querydslJdbcTemplate.update(query);
        // A count of 0 (no page with that id) or more than 1 is reported as an
        // IncorrectResultSizeDataAccessException built with expected 1 and the actual count.
        if (updated != 1) {
            throw new IncorrectResultSizeDataAccessException(1, updated);
        }
        // Only the saved item is known here; no cache event needs the previous one.
        return Pair.of(null, item);
    }
    
    @Override
    protected int sqlDelete(String id) {
        // Returns the number of deleted rows, which is 0 when no page has the id.
        SQLDeleteClause query = sqlQueryFactory
                .delete(customPages)
                .where(customPages.customPageId.eq(id));
        return querydslJdbcTemplate.update(query);
    }
    
    @Override
    protected CustomPage sqlGet(String id) {
        SQLQuery<?> query = buildSelectQuery().where(customPages.customPageId.eq(id));
        // Reads the single JSON column of the matching row and maps it with customPageRowMapper.
        return querydslJdbcTemplate.queryForObject(query, customPageRowMapper);
    }
    
    @Override
    protected Stream<CustomPage> sqlListStream() {
        // Pages are streamed in ascending customPageIndex order, so the list order follows that
        // column and not insertion or id order.
        SQLQuery<?> query = buildSelectQuery().orderBy(customPages.customPageIndex.asc());
        return querydslJdbcTemplate.queryForStream(query, customPageRowMapper);
    }
    
    /**
     * Shared by sqlGet, sqlListStream and sqlCreateRevision. It selects only the JSON column, so
     * the row mapper and the history sub-select both see exactly one column.
     */
    private SQLQuery<Object> buildSelectQuery() {
        return sqlQueryFactory.select(customPages.customPageJson).from(customPages);
    }

    @Override
    protected RowMapper<CustomPage> getRowMapper() {
        return customPageRowMapper;
    }

    @Override
    protected Class<CustomPage> getItemClass() {
        return CustomPage.class;
    }

    @Override
    protected Class<String> getIdClass() {
        return String.class;
    }

    @Override
    protected String[] getJsonPathForId() {
        // One-element path naming the JSON key "id", the same field getId reads from the item.
        return new String[] { "id" };
    }

    @Override
    protected RelationalPathBase<?> getItemTablePath() {
        return customPages;
    }

    @Override
    protected SimplePath<Object> getItemTableJsonColumnPath() {
        return customPages.customPageJson;
    }

    @Override
    protected Predicate getIdCondition(String id) {
        return customPages.customPageId.eq(id);
    }

    @Override
    protected RelationalPathBase<?> getHistoryTablePath() {
        // The history table and the two column getters below name the same table and columns that
        // sqlCreateRevision writes.
        return customPagesHistory;
    }

    @Override
    protected SimplePath<Object> getHistoryRevisionColumnPath() {
        return customPagesHistory._revisionJson;
    }

    @Override
    protected SimplePath<Object> getHistoryJsonColumnPath() {
        return customPagesHistory.customPageJson;
    }
}
