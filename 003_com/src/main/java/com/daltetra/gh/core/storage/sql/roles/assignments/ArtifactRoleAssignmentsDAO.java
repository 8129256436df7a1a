/*
 * Stores the role assignments attached to an artifact through the shared item-based DAO, keyed by
 * artifact id. The overrides give the base class the entity type, the row mapper, the current and
 * history tables with their JSON columns, and how the id is read from an item, located in its JSON
 * and matched in SQL. No query of its own is added.
 */
package com.daltetra.gh.core.storage.sql.roles.assignments;

import com.daltetra.gh.core.models.EntityType;
import com.daltetra.gh.core.models.roles.assignments.ArtifactRoleAssignments;
import com.daltetra.gh.core.storage.roles.assignments.IArtifactRoleAssignmentsDAO;
import com.daltetra.gh.core.storage.sql.AbstractItemBasedDAO;
import com.daltetra.gh.core.storage.sql.model.QArtifactRoleAssignments;
import com.daltetra.gh.core.storage.sql.model.QArtifactRoleAssignmentsHistory;
import com.querydsl.core.types.Predicate;
import com.querydsl.core.types.dsl.SimplePath;
import com.querydsl.sql.RelationalPathBase;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Repository;

@Repository
public class ArtifactRoleAssignmentsDAO
        extends AbstractItemBasedDAO<String, ArtifactRoleAssignments, ArtifactRoleAssignments>
        implements IArtifactRoleAssignmentsDAO {

    @Autowired
    private ArtifactRoleAssignmentsRowMapper artifactRoleAssignmentsRowMapper;

    @Override
    protected EntityType getEntityType() {
        return EntityType.ARTIFACT_ROLE_ASSIGNMENTS;
    }

    @Override
    protected RowMapper<ArtifactRoleAssignments> getRowMapper() {
        return artifactRoleAssignmentsRowMapper;
    }

    @Override
    protected RelationalPathBase<?> getItemTablePath() {
        return QArtifactRoleAssignments.artifactRoleAssignments;
    }

    @Override
    protected SimplePath<Object> getItemTableJsonColumnPath() {
        return QArtifactRoleAssignments.artifactRoleAssignments.artifactRoleAssignmentsJson;
    }

    /**
     * Matches on the artifact id column. The key is the artifact's id, not an id belonging to the
     * assignments record itself.
     */
    @Override
    protected Predicate getIdCondition(String id) {
        return QArtifactRoleAssignments.artifactRoleAssignments.artifactRoleAssignmentsArtifactId.eq(id);
    }

    @Override
    protected RelationalPathBase<?> getHistoryTablePath() {
        return QArtifactRoleAssignmentsHistory.artifactRoleAssignmentsHistory;
    }

    @Override
    protected SimplePath<Object> getHistoryRevisionColumnPath() {
        // Revision metadata column, separate from the assignments JSON.
        return QArtifactRoleAssignmentsHistory.artifactRoleAssignmentsHistory._revisionJson;
    }

    @Override
    protected SimplePath<Object> getHistoryJsonColumnPath() {
        return QArtifactRoleAssignmentsHistory.artifactRoleAssignmentsHistory.artifactRoleAssignmentsJson;
    }

    @Override
    protected Class<String> getIdClass() {
        return String.class;
    }

    /**
     * The JSON property here is artifactId, not id as in the role DAO. It must stay in step with
     * getId and getIdCondition, which read the same value from the item's artifactId field and
     * from the artifact id column.
     */
    @Override
    protected String[] getJsonPathForId() {
        return new String[] { "artifactId" };
    }

    @Override
    protected String getId(ArtifactRoleAssignments item) {
        return item.artifactId;
    }

    @Override
    protected Class<ArtifactRoleAssignments> getItemClass() {
        return ArtifactRoleAssignments.class;
    }
}
