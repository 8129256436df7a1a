/*
 * Describes a history search request as one of twelve concrete shapes under an abstract base. The
 * base holds fields shared by every search (action, revision, date bounds, user, action type,
 * operation), and each nested subclass adds at most one field naming the entity whose history is
 * searched. The @PolyJSON mapping ties each subclass to an entityType tag. Code needing per-type
 * behaviour calls accept with an IHistorySearchConfigVisitor, which routes to the visit overload
 * for the concrete subclass.
 */
package com.daltetra.gh.core.models.history.search;

import com.daltetra.dip.utils.polyjson.Mapping;
import com.daltetra.dip.utils.polyjson.PolyJSON;
import com.daltetra.gh.core.models.blueprints.BlueprintVersionId;
import com.daltetra.j2ts.annotations.UIModel;
import com.daltetra.j2ts.annotations.UINullable;

/**
 * Each subclass gets one entityType string, which need not echo the class name, as
 * GOVERN_CONFIGURATION shows. A new subclass needs an entry here, a visit overload in
 * IHistorySearchConfigVisitor and its own accept override.
 */
@UIModel
@PolyJSON(typeProperty = "entityType", value = {
    @Mapping(value = HistorySearchConfig.AllEntitiesHistorySearchConfig.class, type = "ALL"),
    @Mapping(value = HistorySearchConfig.BlueprintHistorySearchConfig.class, type = "BLUEPRINT"),
    @Mapping(value = HistorySearchConfig.BlueprintVersionHistorySearchConfig.class, type = "BLUEPRINT_VERSION"),
    @Mapping(value = HistorySearchConfig.BlueprintVersionSignoffConfigurationsHistorySearchConfig.class, type = "BLUEPRINT_VERSION_SIGNOFF_CONFIGURATIONS"),
    @Mapping(value = HistorySearchConfig.ArtifactHistorySearchConfig.class, type = "ARTIFACT"),
    @Mapping(value = HistorySearchConfig.ArtifactSignoffHistorySearchConfig.class, type = "ARTIFACT_SIGNOFFS"),
    @Mapping(value = HistorySearchConfig.UploadedFileHistorySearchConfig.class, type = "UPLOADED_FILE"),
    @Mapping(value = HistorySearchConfig.RoleHistorySearchConfig.class, type = "ROLE"),
    @Mapping(value = HistorySearchConfig.BlueprintRoleAssignmentsHistorySearchConfig.class, type = "BLUEPRINT_ROLE_ASSIGNMENTS"),
    @Mapping(value = HistorySearchConfig.BlueprintPermissionsHistorySearchConfig.class, type = "BLUEPRINT_PERMISSIONS"),
    @Mapping(value = HistorySearchConfig.CustomPageHistorySearchConfig.class, type = "CUSTOM_PAGE"),
    @Mapping(value = HistorySearchConfig.GovernConfigurationSearchConfig.class, type = "GOVERN_CONFIGURATION")
})
public abstract class HistorySearchConfig {

    // The shared fields are boxed Long or String so each can hold null; a primitive long would
    // default to 0 instead.
    @UINullable
    public Long actionId;
    @UINullable
    public Long actionAfterDate;
    @UINullable
    public Long actionBeforeDate;
    @UINullable
    public Long revisionId;
    @UINullable
    public String user;
    @UINullable
    public String actionType;
    @UINullable
    public String operation;

    // The virtual call picks the concrete subclass, and the overload call inside it picks the
    // visitor method, so callers get type-specific handling without instanceof checks.
    public abstract void accept(IHistorySearchConfigVisitor visitor);

    // region entityType specific fields

    public static class AllEntitiesHistorySearchConfig extends HistorySearchConfig {

        @Override
        public void accept(IHistorySearchConfigVisitor visitor) {
            // Overload resolution uses the compile-time type of this, so this calls
            // visit(AllEntitiesHistorySearchConfig). The body cannot move into the base class,
            // where this has the base type and the visitor declares no matching overload.
            visitor.visit(this);
        }
    }

    public static class BlueprintHistorySearchConfig extends HistorySearchConfig {

        @UINullable
        public String blueprintId;

        @Override
        public void accept(IHistorySearchConfigVisitor visitor) {
            visitor.visit(this);
        }
    }


    public static class BlueprintVersionHistorySearchConfig extends HistorySearchConfig {

        @UINullable
        public BlueprintVersionId blueprintVersionId;

        @Override
        public void accept(IHistorySearchConfigVisitor visitor) {
            visitor.visit(this);
        }
    }


    // Holds the same blueprintVersionId field as BlueprintVersionHistorySearchConfig, so only the
    // subclass, and with it the entityType tag and visit overload, tells the two searches apart.
    public static class BlueprintVersionSignoffConfigurationsHistorySearchConfig extends HistorySearchConfig {

        @UINullable
        public BlueprintVersionId blueprintVersionId;

        @Override
        public void accept(IHistorySearchConfigVisitor visitor) {
            visitor.visit(this);
        }
    }


    public static class ArtifactHistorySearchConfig extends HistorySearchConfig {

        @UINullable
        public String artifactId;

        @Override
        public void accept(IHistorySearchConfigVisitor visitor) {
            visitor.visit(this);
        }
    }


    // Shares artifactId with ArtifactHistorySearchConfig; again only the type separates them.
    public static class ArtifactSignoffHistorySearchConfig extends HistorySearchConfig {

        @UINullable
        public String artifactId;

        @Override
        public void accept(IHistorySearchConfigVisitor visitor) {
            visitor.visit(this);
        }
    }


    public static class UploadedFileHistorySearchConfig extends HistorySearchConfig {

        @UINullable
        public String uploadedFileId;

        @Override
        public void accept(IHistorySearchConfigVisitor visitor) {
            visitor.visit(this);
        }
    }


    public static class RoleHistorySearchConfig extends HistorySearchConfig {

        @UINullable
        public String roleId;

        @Override
        public void accept(IHistorySearchConfigVisitor visitor) {
            visitor.visit(this);
        }
    }

    // Holds only blueprintId, as BlueprintHistorySearchConfig and
    // BlueprintPermissionsHistorySearchConfig do; which history is searched follows from the type,
    // not the field.
    public static class BlueprintRoleAssignmentsHistorySearchConfig extends HistorySearchConfig {

        @UINullable
        public String blueprintId;

        @Override
        public void accept(IHistorySearchConfigVisitor visitor) {
            visitor.visit(this);
        }
    }

    public static class BlueprintPermissionsHistorySearchConfig extends HistorySearchConfig {

        @UINullable
        public String blueprintId;

        @Override
        public void accept(IHistorySearchConfigVisitor visitor) {
            visitor.visit(this);
        }
    }

    public static class CustomPageHistorySearchConfig extends HistorySearchConfig {

        @UINullable
        public String customPageId;

        @Override
        public void accept(IHistorySearchConfigVisitor visitor) {
            visitor.visit(this);
        }
    }

    public static class GovernConfigurationSearchConfig extends HistorySearchConfig {

        @UINullable
        public String governConfigurationId;

        @Override
        public void accept(IHistorySearchConfigVisitor visitor) {
            visitor.visit(this);
        }
    }

    // endregion
}
