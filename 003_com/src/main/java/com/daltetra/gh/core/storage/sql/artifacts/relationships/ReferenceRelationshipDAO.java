/*
 * Stores reference relationships between artifacts in SQL through QueryDSL by overriding a generic
 * relationship base class. The overrides supply the relationship table, the artifacts table and
 * its key, the source and target artifact columns, the JSON column and the row mapper.
 * sqlCreateRevision writes one history row per revision. The three cache-event methods turn a
 * created, updated or deleted relationship into a cache event. They choose the event by whether
 * the relationship data is an attachment or a field, and for a field by whether its details are
 * plain or list.
 */
package com.daltetra.gh.core.storage.sql.artifacts.relationships;

import static com.daltetra.gh.core.storage.sql.model.QArtifacts.artifacts;
import static com.daltetra.gh.core.storage.sql.model.QReferenceRelationships.referenceRelationships;
import static com.daltetra.gh.core.storage.sql.model.QReferenceRelationshipsHistory.referenceRelationshipsHistory;

import com.daltetra.dip.exceptions.DataStoreIOException;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.gh.core.models.EntityType;
import com.daltetra.gh.core.models.cache.CacheEvent;
import com.daltetra.gh.core.models.history.HistoryRevision;
import com.daltetra.gh.core.models.history.RevisionType;
import com.daltetra.gh.core.models.relationships.AttachmentRelationshipData;
import com.daltetra.gh.core.models.relationships.FieldRelationshipData;
import com.daltetra.gh.core.models.relationships.ListFieldRelationshipDataDetails;
import com.daltetra.gh.core.models.relationships.PlainFieldRelationshipDataDetails;
import com.daltetra.gh.core.models.relationships.ReferenceRelationship;
import com.daltetra.gh.core.storage.artifacts.IReferenceRelationshipDAO;
import com.daltetra.gh.core.storage.sql.AbstractSQLRelationshipDAO;
import com.daltetra.gh.core.storage.sql.utils.QueryBuilderUtils;
import com.querydsl.core.types.dsl.SimplePath;
import com.querydsl.core.types.dsl.StringExpression;
import com.querydsl.sql.RelationalPath;

import org.apache.commons.lang3.tuple.Pair;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Repository;

@Repository
public class ReferenceRelationshipDAO extends AbstractSQLRelationshipDAO<ReferenceRelationship> implements IReferenceRelationshipDAO {
    private static final DKULogger logger = DKULogger.getLogger("gh.storage.artifacts.relationships");

    @Autowired
    private ReferenceRelationshipsRowMapper referenceRelationshipsRowMapper;

    @Override
    protected DKULogger getLogger() {
        return logger;
    }

    @Override
    protected EntityType getEntityType() {
        return EntityType.REFERENCE_RELATIONSHIP;
    }

    @Override
    protected void sqlCreateRevision(Pair<ReferenceRelationship, ReferenceRelationship> referenceRelationship, HistoryRevision revision) throws DataStoreIOException {
        // On DELETE the pair's left element is recorded in the history JSON, otherwise the right
        // one.
        var relationship = revision.operation == RevisionType.DELETE ? referenceRelationship.getLeft() : referenceRelationship.getRight();
        var insertHistory = sqlQueryFactory.insert(referenceRelationshipsHistory)
                .set(referenceRelationshipsHistory._revisionJson, QueryBuilderUtils.toJsonb(revision))
                .set(referenceRelationshipsHistory.referenceRelationshipJson, QueryBuilderUtils.toJsonb(relationship));
        // Only UPDATE fills the previous-target column, with the left element's entity id; CREATE
        // and DELETE rows leave it unset.
        if (revision.operation == RevisionType.UPDATE) {
            insertHistory.set(referenceRelationshipsHistory.referenceRelationshipPreviousArtifactIdTo, referenceRelationship.getLeft().getEntityId());
        }
        // The update call returns the affected row count, so anything but exactly one inserted row
        // is reported as a DataStoreIOException.
        int ret = querydslJdbcTemplate.update(insertHistory);
        if (ret != 1) throw new DataStoreIOException("Cannot create history item");
    }

    @Override
    protected RelationalPath<?> getRelationshipTable() {
        return referenceRelationships;
    }

    @Override
    protected RelationalPath<?> getEntityTable() {
        return artifacts;
    }

    @Override
    protected StringExpression getEntityKey() {
        return artifacts.artifactId;
    }

    /**
     * Paired with getEntityKey, this names the relationship's target column (artifactIdTo) beside
     * the artifacts table's artifactId key.
     */
    @Override
    protected StringExpression getRelationshipEntityKey() {
        return referenceRelationships.referenceRelationshipArtifactIdTo;
    }

    /**
     * Artifact-id lookups for this DAO use the source column (artifactIdFrom), not the target.
     */
    @Override
    protected StringExpression getArtifactIdKey() {
        return referenceRelationships.referenceRelationshipArtifactIdFrom;
    }

    @Override
    protected SimplePath<Object> getRelationshipJson() {
        return referenceRelationships.referenceRelationshipJson;
    }

    @Override
    protected RowMapper<ReferenceRelationship> getRowMapper() {
        return referenceRelationshipsRowMapper;
    }

    /**
     * Attachment relationships give an event keyed only by the source artifact. Field
     * relationships also carry the field id, a list index and the target. The index is null for
     * plain details and the list's index for list details, so a list field at index 2 from A to B
     * gives (A, fieldId, 2, B).
     */
    @Override
    protected CacheEvent getCreateCacheEvent(ReferenceRelationship item) {
        if (item.relationshipData instanceof AttachmentRelationshipData) {
            return new CacheEvent.ReferenceAttachmentRelationshipsCacheEvent(item.artifactIdFrom);
        } else if (item.relationshipData instanceof FieldRelationshipData fieldData) {
            if (fieldData.details instanceof PlainFieldRelationshipDataDetails) {
                return new CacheEvent.ReferenceFieldRelationshipsCreatedCacheEvent(item.artifactIdFrom, fieldData.fieldId, null, item.artifactIdTo);
            } else if (fieldData.details instanceof ListFieldRelationshipDataDetails list) {
                return new CacheEvent.ReferenceFieldRelationshipsCreatedCacheEvent(item.artifactIdFrom, fieldData.fieldId, list.index, item.artifactIdTo);
            }
            // Reached only when a field relationship's details are neither plain nor list.
            throw new IllegalStateException("Unsupported relationshipData.details type: "+ fieldData.details.getClass());
        } else {
            // Any relationship data other than attachment or field data is rejected here.
            throw new IllegalStateException("Unsupported relationshipData type: "+ item.relationshipData);
        }
    }

    @Override
    protected CacheEvent getUpdateCacheEvent(ReferenceRelationship oldItem, ReferenceRelationship newItem) {
        if (newItem.relationshipData instanceof AttachmentRelationshipData) {
            return new CacheEvent.ReferenceAttachmentRelationshipsCacheEvent(newItem.artifactIdFrom);
        } else if (newItem.relationshipData instanceof FieldRelationshipData fieldData) {
            if (fieldData.details instanceof PlainFieldRelationshipDataDetails) {
                return new CacheEvent.ReferenceFieldRelationshipsUpdatedCacheEvent(newItem.artifactIdFrom, fieldData.fieldId, null, newItem.artifactIdTo);
            } else if (fieldData.details instanceof ListFieldRelationshipDataDetails list) {
                return new CacheEvent.ReferenceFieldRelationshipsUpdatedCacheEvent(newItem.artifactIdFrom, fieldData.fieldId, list.index, newItem.artifactIdTo);
            }
            throw new IllegalStateException("Unsupported relationshipData.details type: "+ fieldData.details.getClass());
        } else {
            throw new IllegalStateException("Unsupported relationshipData type: "+ newItem.relationshipData.getClass());
        }
    }

    @Override
    protected CacheEvent getDeleteCacheEvent(ReferenceRelationship item) {
        if (item.relationshipData instanceof AttachmentRelationshipData) {
            return new CacheEvent.ReferenceAttachmentRelationshipsCacheEvent(item.artifactIdFrom);
        } else if (item.relationshipData instanceof FieldRelationshipData fieldData) {
            if (fieldData.details instanceof PlainFieldRelationshipDataDetails) {
                return new CacheEvent.ReferenceFieldRelationshipsDeletedCacheEvent(item.artifactIdFrom, fieldData.fieldId, null);
            } else if (fieldData.details instanceof ListFieldRelationshipDataDetails list) {
                return new CacheEvent.ReferenceFieldRelationshipsDeletedCacheEvent(item.artifactIdFrom, fieldData.fieldId, list.index);
            }
            throw new IllegalStateException("Unsupported relationshipData.details type: "+ fieldData.details.getClass());
        } else {
            throw new IllegalStateException("Unsupported relationshipData type: "+ item.relationshipData.getClass());
        }
    }
}
