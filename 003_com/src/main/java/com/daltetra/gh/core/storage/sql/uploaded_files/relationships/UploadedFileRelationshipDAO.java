package com.daltetra.gh.core.storage.sql.uploaded_files.relationships;

import static com.daltetra.gh.core.storage.sql.model.QUploadedFiles.uploadedFiles;
import static com.daltetra.gh.core.storage.sql.model.QUploadedFileRelationships.uploadedFileRelationships;
import static com.daltetra.gh.core.storage.sql.model.QUploadedFileRelationshipsHistory.uploadedFileRelationshipsHistory;

import com.daltetra.dip.exceptions.DataStoreIOException;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.gh.core.models.EntityType;
import com.daltetra.gh.core.models.cache.CacheEvent;
import com.daltetra.gh.core.models.history.HistoryRevision;
import com.daltetra.gh.core.models.history.RevisionType;
import com.daltetra.gh.core.models.relationships.UploadedFileRelationship;
import com.daltetra.gh.core.storage.sql.AbstractSQLRelationshipDAO;
import com.daltetra.gh.core.storage.sql.utils.QueryBuilderUtils;
import com.daltetra.gh.core.storage.uploaded_files.IUploadedFileRelationshipDAO;
import com.querydsl.core.types.dsl.SimplePath;
import com.querydsl.core.types.dsl.StringExpression;
import com.querydsl.sql.RelationalPath;
import com.querydsl.sql.dml.SQLInsertClause;

import org.apache.commons.lang3.tuple.Pair;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Repository;

/**
 * Supplies the uploaded file tables, key columns, row mapper and cache events to the shared
 * relationship DAO. It also writes the history row for each revision.
 */
@Repository
public class UploadedFileRelationshipDAO extends AbstractSQLRelationshipDAO<UploadedFileRelationship> implements IUploadedFileRelationshipDAO {
    private static final DKULogger logger = DKULogger.getLogger("gh.storage.uploaded-files.relationships");

    @Autowired
    private UploadedFileRelationshipsRowMapper uploadedFileRelationshipsRowMapper;

    @Override
    protected DKULogger getLogger() {
        return logger;
    }

    @Override
    protected EntityType getEntityType() {
        return EntityType.UPLOADED_FILE_RELATIONSHIP;
    }

    /**
     * The pair holds the previous relationship on the left and the new one on the right.
     */
    @Override
    protected void sqlCreateRevision(Pair<UploadedFileRelationship, UploadedFileRelationship> uploadedFileRelationship, HistoryRevision revision) throws DataStoreIOException {
        // store the deleted item in history for delete operations, the future item for other operations
        UploadedFileRelationship relationship = (revision.operation == RevisionType.DELETE) ? uploadedFileRelationship.getLeft() : uploadedFileRelationship.getRight();

        // add the new model of the relationship to the history
        SQLInsertClause insertHistory = this.sqlQueryFactory.insert(uploadedFileRelationshipsHistory)
                .set(uploadedFileRelationshipsHistory._revisionJson, QueryBuilderUtils.toJsonb(revision))
                .set(uploadedFileRelationshipsHistory.uploadedFileRelationshipJson, QueryBuilderUtils.toJsonb(relationship));

        // A history insert must touch exactly one row. Any other count is reported as a failure.
        int ret = this.querydslJdbcTemplate.update(insertHistory);
        if (ret != 1) {
            throw new DataStoreIOException("Cannot create history item");
        }
    }

    @Override
    protected RelationalPath<?> getRelationshipTable() {
        return uploadedFileRelationships;
    }

    @Override
    protected RelationalPath<?> getEntityTable() {
        return uploadedFiles;
    }

    @Override
    protected StringExpression getEntityKey() {
        return uploadedFiles.uploadedFileId;
    }

    /**
     * This is the relationship-table column holding the uploaded file id. It corresponds to
     * getEntityKey on the uploaded file table.
     */
    @Override
    protected StringExpression getRelationshipEntityKey() {
        return uploadedFileRelationships.uploadedFileRelationshipUploadedFileId;
    }

    @Override
    protected StringExpression getArtifactIdKey() {
        return uploadedFileRelationships.uploadedFileRelationshipArtifactId;
    }

    @Override
    protected SimplePath<Object> getRelationshipJson() {
        return uploadedFileRelationships.uploadedFileRelationshipJson;
    }

    @Override
    protected RowMapper<UploadedFileRelationship> getRowMapper() {
        return uploadedFileRelationshipsRowMapper;
    }

    /**
     * Cache events are keyed by the relationship's artifact id.
     */
    @Override
    protected CacheEvent getCreateCacheEvent(UploadedFileRelationship item) {
        return new CacheEvent.UploadedFileRelationshipsCacheEvent(item.artifactId);
    }

    /**
     * Only the new item's artifact id is used. If the artifact id changed, no event is raised for
     * the old artifact.
     */
    @Override
    protected CacheEvent getUpdateCacheEvent(UploadedFileRelationship oldItem, UploadedFileRelationship newItem) {
        return new CacheEvent.UploadedFileRelationshipsCacheEvent(newItem.artifactId);
    }

    @Override
    protected CacheEvent getDeleteCacheEvent(UploadedFileRelationship item) {
        return new CacheEvent.UploadedFileRelationshipsCacheEvent(item.artifactId);
    }
}
