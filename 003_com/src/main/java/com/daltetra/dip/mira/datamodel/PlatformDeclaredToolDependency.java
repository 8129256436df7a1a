package com.daltetra.dip.mira.datamodel;

import com.daltetra.j2ts.annotations.UIModel;
import com.daltetra.j2ts.annotations.UINullable;

import javax.annotation.Nullable;

/**
 * The status starts as RESOLVED, but propagateSubAgentResolution overwrites both status and error
 * for entries that point at a sub-agent. kind has no default and is null until set.
 */
@UIModel
public class PlatformDeclaredToolDependency {

    /** Per-dependency resolution status. */
    public PlatformDeclaredMetadataResolution.Status resolutionStatus = PlatformDeclaredMetadataResolution.Status.RESOLVED;

    /** Reason explaining why the dependency could not be resolved when not RESOLVED. */
    @Nullable
    @UINullable
    public PlatformDeclaredMetadataResolution.Error resolutionError;

    /** Generic semantic category for this dependency; {@code platformTargetType} keeps the raw type. */
    public Kind kind;

    /** Dependency reference from the source platform. */
    public String platformTargetRef;

    /** Raw source platform reference type. */
    @Nullable
    @UINullable
    public String platformTargetType;

    /** Generic source platform role exposed by the registry. */
    @Nullable
    @UINullable
    public String platformTargetRole;

    /**
     * UNKNOWN must be assigned explicitly; an unset kind is null, not UNKNOWN.
     */
    public enum Kind {
        MODEL,
        TOOL,
        AGENT,
        DATASET,
        KNOWLEDGE_BANK,
        MANAGED_FOLDER,
        UNKNOWN
    }
}
