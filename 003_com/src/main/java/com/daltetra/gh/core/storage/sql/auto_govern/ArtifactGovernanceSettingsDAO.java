/*
 * Persists per-artifact auto-governance configurations by supplying a generic item-based DAO with
 * its table, JSON column, history table and its revision and JSON columns, and the id type. Items
 * are keyed by an artifact id string. The stored item type and the read type are the same class,
 * so the row mapper yields ArtifactAutoGovernanceConfiguration directly.
 */
package com.daltetra.gh.core.storage.sql.auto_govern;

import com.daltetra.dip.utils.DKULogger;
import com.daltetra.gh.core.models.EntityType;
import com.daltetra.gh.core.models.governance.ArtifactAutoGovernanceConfiguration;
import com.daltetra.gh.core.storage.auto_govern.IArtifactGovernanceSettingsDAO;
import com.daltetra.gh.core.storage.sql.AbstractItemBasedDAO;
import com.daltetra.gh.core.storage.sql.model.QArtifactGovernanceSettings;
import com.daltetra.gh.core.storage.sql.model.QArtifactGovernanceSettingsHistory;
import com.querydsl.core.types.Predicate;
import com.querydsl.core.types.dsl.SimplePath;
import com.querydsl.sql.RelationalPathBase;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Repository;

@Repository
public class ArtifactGovernanceSettingsDAO extends AbstractItemBasedDAO<String, ArtifactAutoGovernanceConfiguration, ArtifactAutoGovernanceConfiguration> implements IArtifactGovernanceSettingsDAO {
    private static final DKULogger logger = DKULogger.getLogger("gh.storage.artifact-governance-settings");

    @Autowired
    private ArtifactGovernanceSettingsRowMapper artifactGovernanceSettingsRowMapper;

    @Override
    protected EntityType getEntityType() {
        return EntityType.AUTO_GOVERN_CONFIGURATION;
    }

    @Override
    protected RowMapper<ArtifactAutoGovernanceConfiguration> getRowMapper() {
        return artifactGovernanceSettingsRowMapper;
    }

    @Override
    protected RelationalPathBase<?> getItemTablePath() {
        return QArtifactGovernanceSettings.artifactGovernanceSettings;
    }

    @Override
    protected SimplePath<Object> getItemTableJsonColumnPath() {
        return QArtifactGovernanceSettings.artifactGovernanceSettings.artifactGovernanceSettingsJson;
    }

    /**
     * Rows are matched on the artifact id column, so the id passed in is the governed artifact's
     * id.
     */
    @Override
    protected Predicate getIdCondition(String id) {
        return QArtifactGovernanceSettings.artifactGovernanceSettings.artifactGovernanceSettingsArtifactId.eq(id);
    }

    @Override
    protected RelationalPathBase<?> getHistoryTablePath() {
        return QArtifactGovernanceSettingsHistory.artifactGovernanceSettingsHistory;
    }

    @Override
    protected SimplePath<Object> getHistoryRevisionColumnPath() {
        return QArtifactGovernanceSettingsHistory.artifactGovernanceSettingsHistory._revisionJson;
    }

    @Override
    protected SimplePath<Object> getHistoryJsonColumnPath() {
        return QArtifactGovernanceSettingsHistory.artifactGovernanceSettingsHistory.artifactGovernanceSettingsJson;
    }

    @Override
    protected Class<String> getIdClass() {
        return String.class;
    }

    /**
     * Names the artifactId property inside the stored JSON, the same field getId reads from the
     * item.
     */
    @Override
    protected String[] getJsonPathForId() {
        return new String[]{"artifactId"};
    }

    @Override
    protected String getId(ArtifactAutoGovernanceConfiguration item) {
        return item.artifactId;
    }

    @Override
    protected Class<ArtifactAutoGovernanceConfiguration> getItemClass() {
        return ArtifactAutoGovernanceConfiguration.class;
    }
}
