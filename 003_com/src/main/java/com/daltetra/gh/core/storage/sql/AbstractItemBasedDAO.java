package com.daltetra.gh.core.storage.sql;

import com.daltetra.dip.exceptions.DataStoreIOException;
import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.gh.core.models.EntityType;
import com.daltetra.gh.core.models.cache.CacheEvent;
import com.daltetra.gh.core.models.cache.CacheEvents;
import com.daltetra.gh.core.models.commons.HasInfoRevisions;
import com.daltetra.gh.core.models.commons.InfoRevision;
import com.daltetra.gh.core.models.history.HistoryRevision;
import com.daltetra.gh.core.models.history.RevisionType;
import com.daltetra.gh.core.services.history.IHistoryDataService;
import com.daltetra.gh.core.storage.IItemBasedDAO;
import com.daltetra.gh.core.storage.cache.IGovernCacheRecomputationService;
import com.daltetra.gh.core.storage.sql.utils.QueryBuilderUtils;
import com.querydsl.core.types.Expression;
import com.querydsl.core.QueryFlag;
import com.querydsl.core.Tuple;
import com.querydsl.core.types.Predicate;
import com.querydsl.core.types.dsl.Expressions;
import com.querydsl.core.types.dsl.PathBuilder;
import com.querydsl.core.types.dsl.SimplePath;
import com.querydsl.sql.ColumnMetadata;
import com.querydsl.sql.RelationalPathBase;
import com.querydsl.sql.SQLBindings;
import com.querydsl.sql.SQLExpressions;
import com.querydsl.sql.SQLQuery;
import com.querydsl.sql.dml.SQLDeleteClause;
import com.querydsl.sql.dml.SQLInsertClause;
import com.querydsl.sql.dml.SQLUpdateClause;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataAccessException;
import org.springframework.dao.IncorrectResultSizeDataAccessException;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.SingleColumnRowMapper;

/**
 * A class that factors the code for the basic DB operations (create/get/save/delete/list...) on a documentClass
 * object coded as a Json in the DB.
 *
 * @param <ID>           The row type identifying each object stored in DB        (eg AuthorID, UUID)
 * @param <TYPE>         The data type of each object, the one stored in the DB   (eg Author, Document)
 * @param <ENRICHEDTYPE> The data type of each object, the one returned by the DAO (eg Author, DocumentInfo)
 */
public abstract class AbstractItemBasedDAO<ID, TYPE, ENRICHEDTYPE> extends AbstractPostgreSQLClient
    implements IItemBasedDAO<ID, TYPE, ENRICHEDTYPE> {

    private static final DKULogger logger = DKULogger.getLogger("gh.storage.item-based-postgresql-client");

    @Autowired
    private IHistoryDataService historyDataService;

    @Autowired
    protected IGovernCacheRecomputationService governCacheRecomputationService;

/*
 *                                FIELDS THAT NEED TO BE IMPLEMENTED
 */

    protected abstract ID getId(final TYPE obj);

    protected abstract  Class<TYPE> getItemClass();

    protected abstract String[] getJsonPathForId();

    /**
     * The class of the documentId
     */
    protected abstract Class<ID> getIdClass();

    /**
     * The name of the object as it is known by end-users (eg: "Author", "Document"...). Used in error messages.
     */
    protected final String getItemName() {
        return getEntityType().entityName;
    }

    protected abstract EntityType getEntityType();

    protected abstract RowMapper<ENRICHEDTYPE> getRowMapper();

    protected abstract RelationalPathBase<?> getItemTablePath();

    protected abstract SimplePath<Object> getItemTableJsonColumnPath();

    protected abstract Predicate getIdCondition(final ID id);

    protected abstract RelationalPathBase<?> getHistoryTablePath();

    protected abstract SimplePath<Object> getHistoryRevisionColumnPath();

    protected abstract SimplePath<Object> getHistoryJsonColumnPath();


/*
 *                           CACHE PROPAGATION
 */

    protected @Nullable CacheEvent getCreateCacheEvent(final TYPE item) {
        // The default hooks return no event and propagateCache skips null, so subclasses opt in to
        // cache propagation by overriding them.
        return null;
    }

    protected @Nullable CacheEvent getUpdateCacheEvent(final TYPE oldItem, final TYPE newItem) {
        return null;
    }

    protected @Nullable CacheEvent getDeleteCacheEvent(final ID id) {
        return null;
    }

/*
 *                            CLASS METHODS
 */

    /**
     * Test if an {@link TYPE} exists
     *
     * @param id id of the object to test
     */
    protected boolean sqlExists(final ID id) {
        SQLQuery<Integer> query = sqlQueryFactory.select(Expressions.constant(1)) //
            .from(getItemTablePath()) //
            .where(getIdCondition(id));
        // Only whether a row comes back matters, so the mapped column type is irrelevant.
        return !querydslJdbcTemplate.query(query, new SingleColumnRowMapper<>(String.class)).isEmpty();
    }

    @Override
    public boolean exists(final ID id) throws IOException {
        if (id == null) {
            return false;
        }
        try {
            return sqlExists(id);
        } catch (DataAccessException e) {
            logger.error("Cannot reach Daltetra Govern database", e);
            throw new DataStoreIOException("Cannot reach Daltetra Govern database", e);
        }
    }

    /**
     * Lock an instance.
     * Has to be executed inside a transaction to be efficient
     *
     * @param id The id of the Item
     */
    protected void sqlLock(final ID id) {
        SQLQuery<Integer> query = sqlQueryFactory.select(Expressions.constant(1)) //
            .from(getItemTablePath()) //
            .where(getIdCondition(id)) //
            .forUpdate();
        // The result is discarded; only the row lock taken by FOR UPDATE matters. The lock lasts
        // until the surrounding transaction ends, so with no transaction it is released at once. A
        // missing id locks nothing and raises no error.
        querydslJdbcTemplate.queryForList(query);
    }

    @Override
    public void lock(final ID id) throws IOException {
        try {
            sqlLock(id);
        } catch (DataAccessException e) {
            logger.error("Cannot reach Daltetra Govern database", e);
            throw new DataStoreIOException("Cannot reach Daltetra Govern database", e);
        }
    }

    /**
     * Insert a row in DB for the particular item
     *
     * @param item The item to insert in DB
     * @return The inserted item.
     */
    protected TYPE sqlCreate(final TYPE item) {
        SQLInsertClause createQuery = sqlQueryFactory.insert(getItemTablePath()) //
            .columns(getItemTableJsonColumnPath()) //
            .values(QueryBuilderUtils.toJsonbAsExpression(item)) //
            .addFlag(QueryFlag.Position.END, Expressions.stringTemplate(" RETURNING {0}", getItemTableJsonColumnPath()));
        // The item is read back from the RETURNING column, so the returned object reflects the
        // JSON as stored.
        return querydslJdbcTemplate.queryForObject(createQuery, (rs, rowNum) -> JSON.parse(rs.getString(ColumnMetadata.getName(getItemTableJsonColumnPath())), getItemClass()));
    }

    @Override
    public void create(TYPE item) throws IOException {
        try {
            HistoryRevision revision = historyDataService.createRevision(RevisionType.ADD, getEntityType());
            item = prepareItemForCreate(item, revision);
            TYPE createdItem = sqlCreate(item);
            if (createdItem == null)
                throw new DataStoreIOException("Cannot create " + getItemName() + ": " + getId(item));
            // The revision copies the item's stored JSON, so it must be persisted after the insert
            // to capture the created state. It uses the id of the row as returned by the database.
            persistRevision(getId(createdItem), revision);
            propagateCache(getCreateCacheEvent(createdItem));
        } catch (DataAccessException e) {
            logger.error("Cannot reach Daltetra Govern database", e);
            throw new DataStoreIOException("Cannot reach Daltetra Govern database", e);
        }
    }

    /**
     * Update a row in DB of a particular {@link TYPE}
     *
     * @param item The item to update in the DB.
     * @return A pair of object : {@link TYPE} object before the update and the item updated
     */
    protected Pair<TYPE, TYPE> sqlSave(TYPE item) {
        // CTE names must be unique and must not clash with column names
        String oldItemCTEName = "old_item";
        String updatedItemCTEName = "updated_item";
        // Columns name
        String oldItemJsonColumnName = "old_item_json";
        String newItemJsonColumnName = "new_item_json";

        SQLBindings oldItemQuery = sqlQueryFactory.select(getItemTableJsonColumnPath().as(oldItemJsonColumnName)) //
            .from(getItemTablePath()) //
            .where(getIdCondition(getId(item))) //
            .getSQL();
        SQLUpdateClause query = sqlQueryFactory.update(getItemTablePath());
        // For items with info revisions, the stored creationRevision is passed along with the new
        // JSON, so a save keeps the creation revision set at create time. prepareItemForSave only
        // changes lastModificationRevision.
        if (item instanceof HasInfoRevisions) {
            Object mergedJsonExpr = QueryBuilderUtils.copyJsonFieldIfExists(
                getItemTableJsonColumnPath(),
                Expressions.constant("creationRevision"),
                QueryBuilderUtils.toJsonbAsExpression(item)
            );
            query.set(getItemTableJsonColumnPath(), mergedJsonExpr);
        } else {
            query.set(getItemTableJsonColumnPath(), QueryBuilderUtils.toJsonb(item));
        }
        query.where(getIdCondition(getId(item)))
            .addFlag(
                QueryFlag.Position.END,
                Expressions.stringTemplate(" RETURNING {0} AS {1s}", getItemTableJsonColumnPath(), newItemJsonColumnName)
            );
        SQLBindings updateQuery = query.getSQL().get(0);
        // Paths named after the CTEs, so the outer select can read their aliased columns.
        PathBuilder<Tuple> oldItemPath = new PathBuilder<>(Tuple.class, oldItemCTEName);
        PathBuilder<Tuple> updatedItemPath = new PathBuilder<>(Tuple.class, updatedItemCTEName);

        SQLQuery<?> saveAndReturnDiffQuery = sqlQueryFactory.query() //
            .select(oldItemPath.get(oldItemJsonColumnName), updatedItemPath.get(newItemJsonColumnName)) //
            .from(oldItemPath, updatedItemPath);
        // Both sub-statements run in one WITH query, so old_item reads the row as it was before
        // updated_item changes it; PostgreSQL gives every part of a WITH the same snapshot. Their
        // SQL is inlined as plain text, so their bindings have to be passed separately below.
        saveAndReturnDiffQuery.addFlag(
            QueryFlag.Position.WITH,
            Expressions.template(
                Object.class,
                "{0s} AS ({1s}), {2s} AS ({3s})",
                Expressions.constant(oldItemCTEName),
                Expressions.constant(oldItemQuery.getSQL()),
                Expressions.constant(updatedItemCTEName),
                Expressions.constant(updateQuery.getSQL())
            )
        );
        // Placeholders appear in the combined text in this order: the old-item select first, then
        // the update. Swapping the two arrays would bind each value to the wrong parameter.
        Object[] combinedBindingsInOrder = Stream.of(
            QueryDslJdbcTemplate.getBindingsObjArray(oldItemQuery),
            QueryDslJdbcTemplate.getBindingsObjArray(updateQuery)
        ).flatMap(Arrays::stream).toArray();

        // If no row matches the id, both CTEs are empty and so is their cross join, so this throws
        // the same exception sqlGet does. save then reports it as a database error.
        return querydslJdbcTemplate.queryForObject(
            saveAndReturnDiffQuery.getSQL().getSQL(),
            (rs, rowNum) -> Pair.of(
                JSON.parse(rs.getString(oldItemJsonColumnName), getItemClass()),
                JSON.parse(rs.getString(newItemJsonColumnName), getItemClass())
            ),
            combinedBindingsInOrder
        );
    }

    @Override
    public void save(TYPE item) throws IOException {
        try {
            HistoryRevision revision = historyDataService.createRevision(RevisionType.UPDATE, getEntityType());
            item = prepareItemForSave(item, revision);
            Pair<TYPE, TYPE> itemsOldNew = sqlSave(item);
            // The revision records the post-update JSON, so it runs after sqlSave. The cache hook
            // receives both the old and the new item.
            persistRevision(getId(itemsOldNew.getRight()), revision);
            propagateCache(getUpdateCacheEvent(itemsOldNew.getLeft(), itemsOldNew.getRight()));
        } catch (DataAccessException e) {
            logger.error("Cannot reach Daltetra Govern database", e);
            throw new DataStoreIOException("Cannot reach Daltetra Govern database", e);
        }
    }

    /**
     * Delete a row in DB for the {@link TYPE}.
     *
     * @param id id of the object to delete
     * @return the number of deleted rows
     */
    protected int sqlDelete(final ID id) {
        SQLDeleteClause query = sqlQueryFactory.delete(getItemTablePath()) //
            .where(getIdCondition(id));
        return querydslJdbcTemplate.update(query);
    }

    @Override
    public void delete(ID id) throws IOException {
        try {
            // A null id is reported as not found, since exists(null) returns false.
            if (!exists(id)) {
                throw new NotFoundException(getItemName() + " does not exist: " + id);
            }
            HistoryRevision revision = historyDataService.createRevision(RevisionType.DELETE, getEntityType());
            // The history snapshot is read from the row, so it must be written before the row is
            // deleted.
            persistRevision(id, revision);
            if (sqlDelete(id) != 1) {
                throw new DataStoreIOException("Cannot delete " + getItemName() + ": " + id);
            }
            propagateCache(getDeleteCacheEvent(id));
        } catch (DataAccessException e) {
            logger.error("Cannot reach Daltetra Govern database", e);
            throw new DataStoreIOException("Cannot reach Daltetra Govern database", e);
        }
    }

    protected SQLQuery<?> buildBaseSelectQuery() {
        return sqlQueryFactory.select(getItemTableJsonColumnPath()) //
            .from(getItemTablePath());
    }


    /**
     * Get an instance from database.
     *
     * @param id The id of the {@link TYPE}
     * @return The associated {@link TYPE} if it exists, or throws an IncorrectResultSizeDataAccessException.
     */
    protected ENRICHEDTYPE sqlGet(final ID id) {
        SQLQuery<?> query = buildBaseSelectQuery().where(getIdCondition(id));
        return querydslJdbcTemplate.queryForObject(query, getRowMapper());
    }

    @Override
    public ENRICHEDTYPE getOrNull(ID id) throws IOException {
        try {
            return sqlGet(id);
        } catch (IncorrectResultSizeDataAccessException e) {
            return null;
        } catch (DataAccessException e) {
            logger.error("Cannot reach Daltetra Govern database", e);
            throw new DataStoreIOException("Cannot reach Daltetra Govern database", e);
        }
    }

    @Override
    public ENRICHEDTYPE getMandatory(ID id) throws IOException {
        ENRICHEDTYPE obj = getOrNull(id);
        if (obj == null) {
            throw new NotFoundException(getItemName() + " does not exist: " + id);
        }
        return obj;
    }

    protected Stream<ENRICHEDTYPE> sqlListStream() {
        return querydslJdbcTemplate.queryForStream(buildBaseSelectQuery(), getRowMapper());
    }

    /**
     * @return A {@link Stream} of all items.
     * @throws IOException query error
     */
    @Override
    public Stream<ENRICHEDTYPE> listStream() throws IOException {
        try {
            return sqlListStream();
        } catch (DataAccessException e) {
            logger.error("Cannot reach Daltetra Govern database", e);
            throw new DataStoreIOException("Cannot reach Daltetra Govern database", e);
        }
    }

    /**
     * @return A list of all items.
     * @throws IOException query error
     */
    @Override
    public List<ENRICHEDTYPE> list() throws IOException {
        // Closing the stream frees the query's JDBC resources; callers of listStream must close it
        // the same way.
        try (Stream<ENRICHEDTYPE> stream = listStream()) {
            return stream.toList();
        }
    }

    /*
     * Methods related to history revisions of any items
     */
    protected int sqlCreateRevision(final ID id, final HistoryRevision revision) {
        SQLQuery<Object> selectData = sqlQueryFactory.select(getItemTableJsonColumnPath())
            .from(getItemTablePath())
            .where(getIdCondition(id));
        SQLInsertClause insertRevision = sqlQueryFactory.insert(getHistoryTablePath())
            .set(getHistoryRevisionColumnPath(), QueryBuilderUtils.toJsonb(revision))
            .set(getHistoryJsonColumnPath(), (Object) selectData);
        return querydslJdbcTemplate.update(insertRevision);
    }

    /* Builds an insert of history revisions for all the items selected from the given CTE */
    protected SQLInsertClause batchCreateRevisions(String CTEName, RevisionType revisionType) throws IOException {
        HistoryRevision noIdRevision = historyDataService.createRevisionWithoutId(revisionType, getEntityType());
        return sqlBatchCreateRevisions(CTEName, getItemTableJsonColumnPath(), getHistoryTablePath(), getHistoryJsonColumnPath(), getHistoryRevisionColumnPath(), noIdRevision);
    }

    /*
     * Helper methods for history revisions
     */
    @SuppressWarnings("unchecked")
    private SQLInsertClause sqlBatchCreateRevisions(
        String CTEName,
        SimplePath<Object> itemTableColumnPath,
        RelationalPathBase<?> historyTablePath,
        SimplePath<Object> itemHistoryColumnPath,
        SimplePath<Object> revisionHistoryColumnPath,
        HistoryRevision initialRevision
    ) {
        // Each selected row draws its own value from history_revisions_seq. The nextval is
        // computed in an inner query and added as the "id" key of the revision JSON in an outer
        // query, because a column alias cannot be used in the same select list that defines it.
        String revisionSequenceName = "history_revisions_seq";
        String revisionIdColumnName = "revisionId";
        String revisionIdKeyName = "id";
        String initialRevisionColumnName = "initialRevision";
        // The CTE must expose a column with the same name as the item table's JSON column, since
        // it is referenced by that bare name.
        String itemColumnName = ColumnMetadata.getName(itemTableColumnPath);
        // Create a Select = (initialRevision but "no id", nextId, current Value of all items in the CTE)
        SQLQuery<?> itemsToUpdateNoIdRevision = sqlQueryFactory
            .select(
                Expressions.as(
                    QueryBuilderUtils.toJsonbAsExpression(initialRevision),
                    initialRevisionColumnName
                ),
                SQLExpressions.nextval(revisionSequenceName).as(revisionIdColumnName),
                Expressions.stringTemplate(itemColumnName)
            )
            .from(Expressions.stringTemplate(CTEName))
        ;
        // The initial revision, created without an ID, is not stored as is. A new ID is generated
        // and inserted in the initial revision.
        SQLQuery<?> itemsToUpdateWithIdRevision = sqlQueryFactory
            .select(
                QueryBuilderUtils.jsonAddBuiltField(
                    Expressions.stringTemplate(revisionIdColumnName),
                    Expressions.stringTemplate(initialRevisionColumnName),
                    revisionIdKeyName
                ),
                Expressions.stringTemplate(itemColumnName)
            )
            .from(itemsToUpdateNoIdRevision.as("itemsToUpdateNoIdRevision"));
        // Update the DB with INSERTING those items inside
        return sqlQueryFactory.insert(historyTablePath)
            .columns(revisionHistoryColumnPath, itemHistoryColumnPath)
            .select(itemsToUpdateWithIdRevision);
    }

    /*
     * Helper methods to do for bulk-update / bulk-delete / bulk-insert.
     */

    protected List<ID> batchDelete(SQLDeleteClause sqlDeleteClause) throws IOException {
        try {
            // The deleted rows, returned by RETURNING *, become the CTE that the history insert
            // reads, so each deleted row gets one history row holding its last JSON. The insert
            // then returns the id found at getJsonPathForId() in that stored JSON, and mapId
            // parses it into the ID class.
            String itemsToRevision = "items_to_revision";
            // Append to the sqlDeleteClause a " RETURNING *" to return the data that have to be written to the history
            SQLBindings itemsDeleted = sqlDeleteClause
                .addFlag(QueryFlag.Position.END, " RETURNING *")
                .getSQL().get(0);
            SQLBindings revisionCreationQuery = batchCreateRevisions(itemsToRevision, RevisionType.DELETE)
                .addFlag(QueryFlag.Position.END, Expressions.stringTemplate(" RETURNING {0} AS id", QueryBuilderUtils.jsonObject(getHistoryJsonColumnPath(), getJsonPathForId())))
                .getSQL().get(0);
            // Combine the two queries with a WITH CTE (Common Table Expression).
            String deleteItemsAndStoreRevisions = String.format("WITH %s AS (%s)\n%s", itemsToRevision, itemsDeleted.getSQL(), revisionCreationQuery.getSQL());
            // The delete text comes first in the combined SQL, so its bindings must come first.
            Object[] combinedBindingsInOrder = Stream.of(
                QueryDslJdbcTemplate.getBindingsObjArray(itemsDeleted),
                QueryDslJdbcTemplate.getBindingsObjArray(revisionCreationQuery)
            ).flatMap(Arrays::stream).toArray();
            List<ID> modifiedIds = querydslJdbcTemplate.query(
                deleteItemsAndStoreRevisions,
                (rs, i) -> mapId(rs.getString("id")),
                combinedBindingsInOrder
            );
            // No cache event is sent when nothing was deleted.
            if (CollectionUtils.isNotEmpty(modifiedIds)) {
                propagateCache(CacheEvents.of(modifiedIds.stream().map(this::getDeleteCacheEvent).toList()));
            }
            return modifiedIds;
        } catch (DataAccessException e) {
            logger.error("Cannot reach Daltetra Govern database", e);
            throw new DataStoreIOException("Cannot reach Daltetra Govern database", e);
        }
    }

    /*
     * Runs between the creation of a new revision by the DAO and the persist of this revision.
     */

    protected TYPE prepareItemForCreate(final TYPE item, final HistoryRevision historyRevision) {
        // On create, the creation and last modification revisions are both stamped with the same
        // revision.
        if (item instanceof HasInfoRevisions itemWithRev) {
            InfoRevision infoRevision = InfoRevision.buildFromHistoryRevision(historyRevision);
            itemWithRev.setCreationRevision(infoRevision);
            itemWithRev.setLastModificationRevision(infoRevision);
        }
        return item;
    }

    protected TYPE prepareItemForSave(final TYPE item, final HistoryRevision historyRevision) {
        if (item instanceof HasInfoRevisions itemWithRev) {
            itemWithRev.setLastModificationRevision(InfoRevision.buildFromHistoryRevision(historyRevision));
        }
        return item;
    }

    protected void persistRevision(final ID id, final HistoryRevision historyRevision) throws IOException {
        // Exactly one history row is expected per item revision.
        if (sqlCreateRevision(id, historyRevision) != 1) {
            throw new DataStoreIOException("Cannot create revision for " + getItemName() + ": " + id);
        }
    }

    private ID mapId(String serializedId) {
        return JSON.parse(serializedId, getIdClass());
    }

    protected void propagateCache(final @Nullable CacheEvents cacheEvents) throws IOException {
        if (cacheEvents != null) {
            governCacheRecomputationService.propagate(cacheEvents);
        }
    }

    protected void propagateCache(final @Nullable CacheEvent cacheEvent) throws IOException {
        if (cacheEvent != null) {
            governCacheRecomputationService.propagate(cacheEvent);
        }
    }
}
