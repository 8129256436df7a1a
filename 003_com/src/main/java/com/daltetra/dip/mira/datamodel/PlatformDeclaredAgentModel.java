package com.daltetra.dip.mira.datamodel;

import com.daltetra.j2ts.annotations.UIModel;
import com.daltetra.j2ts.annotations.UINullable;

import javax.annotation.Nullable;

/**
 * With nothing set, an entry reads as a resolved, explicitly selected model with role OTHER.
 * selectionMode and resolutionStatus are separate fields, and nothing here keeps them in
 * agreement.
 */
@UIModel
public class PlatformDeclaredAgentModel {

    /** Per-model resolution status. */
    public PlatformDeclaredMetadataResolution.Status resolutionStatus = PlatformDeclaredMetadataResolution.Status.RESOLVED;

    /** Reason explaining why the model could not be resolved when not RESOLVED. */
    @Nullable
    @UINullable
    public PlatformDeclaredMetadataResolution.Error resolutionError;

    /** Model identifier from the source platform. */
    public String platformModelRef;

    /** Generic model name from the source platform registry. */
    @Nullable
    @UINullable
    public String platformModelName;

    /** Generic task type from the source platform registry. */
    @Nullable
    @UINullable
    public String platformModelTaskType;

    /** Generic model type from the source platform registry. */
    @Nullable
    @UINullable
    public String platformModelType;

    /** Generic underlying model reference from the source platform registry. */
    @Nullable
    @UINullable
    public String platformUnderlyingModelRef;

    /** Provider name exposed by the source platform, when available. */
    @Nullable
    @UINullable
    public String platformModelProvider;

    /** Version exposed by the source platform, when available. */
    @Nullable
    @UINullable
    public String platformModelVersion;

    /** Role of this model in the platform agent configuration. */
    public Role role = Role.OTHER;

    /** How this model entry was obtained from platform metadata. */
    public SelectionMode selectionMode = SelectionMode.EXPLICIT;

    /** Platform reference of the source tool declaring this model, when known. */
    @Nullable
    @UINullable
    public String sourcePlatformToolRef;

    /** Platform reference of the source agent declaring this model, when known. */
    @Nullable
    @UINullable
    public String sourcePlatformAgentRef;

    /**
     * OTHER is the default role, so an unclassified model lands here.
     */
    public enum Role {
        ORCHESTRATION,
        RESPONSE,
        ROUTING,
        SUB_AGENT,
        TOOL,
        EMBEDDING,
        RERANKING,
        OTHER
    }

    /**
     * UNRESOLVED here describes how the entry was chosen. It is independent of resolutionStatus,
     * and one can be UNRESOLVED while the other is RESOLVED.
     */
    public enum SelectionMode {
        EXPLICIT,
        AUTO,
        DEFAULT,
        UNRESOLVED
    }
}
