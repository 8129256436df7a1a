package com.daltetra.dip.mira.datamodel;

import com.daltetra.j2ts.annotations.UIModel;

/**
 * Resolution metadata shared across {@link PlatformDeclaredAgentConfiguration} and its
 * linked types ({@link PlatformDeclaredAgentTool}, {@link PlatformDeclaredToolDependency}).
 */
@UIModel
public final class PlatformDeclaredMetadataResolution {

    /**
     * This class only holds the enums and the static helper, and the private constructor prevents
     * instances.
     */
    private PlatformDeclaredMetadataResolution() {
    }

    public enum Status {
        /** All metadata needed to reason about the entity has been recovered. */
        RESOLVED,
        /** Some metadata is missing but part of it was recovered. */
        PARTIAL,
        /** No usable metadata could be recovered. */
        UNRESOLVED
    }

    public enum Error {
        /** Metadata is inaccessible because of authentication or authorization issues. */
        PERMISSION_DENIED,
        /** Metadata could not be retrieved because the platform was unavailable. */
        UNAVAILABLE
    }

    /**
     * Propagates a sub-agent's non-resolved status to the dependency, and demotes the owning tool and
     * configuration to {@code PARTIAL} unless they are already {@code UNRESOLVED}. The sub-agent's error
     * is copied to the owning tool and configuration when they have none yet, and always when it is
     * {@code PERMISSION_DENIED}.
     *
     * @param subAgentConfiguration the configuration of the sub-agent referenced by {@code dependency};
     *                              nothing happens when its status is null or {@code RESOLVED}
     * @param dependency            the AGENT dependency entry that receives the sub-agent's status
     * @param owningTool            the tool that declared the dependency
     * @param owningConfiguration   the configuration that declared the tool usage
     */
    public static void propagateSubAgentResolution(PlatformDeclaredAgentConfiguration subAgentConfiguration, PlatformDeclaredToolDependency dependency, PlatformDeclaredAgentTool owningTool, PlatformDeclaredAgentConfiguration owningConfiguration) {
        // subAgentConfiguration and the other three arguments are dereferenced, so all must be
        // non-null. Only the status may be null, and a null status is treated like RESOLVED.
        PlatformDeclaredMetadataResolution.Status subAgentStatus = subAgentConfiguration.resolutionStatus;
        if (subAgentStatus == null || subAgentStatus == PlatformDeclaredMetadataResolution.Status.RESOLVED) {
            return;
        }
        // The dependency takes the sub-agent's status and error as they are, including UNRESOLVED
        // and a null error, and overwrites whatever it held.
        dependency.resolutionStatus = subAgentStatus;
        dependency.resolutionError = subAgentConfiguration.resolutionError;
        // UNRESOLVED is kept, so a partially readable sub-agent never upgrades an owner that has
        // no usable metadata.
        if (owningTool.resolutionStatus != PlatformDeclaredMetadataResolution.Status.UNRESOLVED) {
            owningTool.resolutionStatus = PlatformDeclaredMetadataResolution.Status.PARTIAL;
        }
        if (owningConfiguration.resolutionStatus != PlatformDeclaredMetadataResolution.Status.UNRESOLVED) {
            owningConfiguration.resolutionStatus = PlatformDeclaredMetadataResolution.Status.PARTIAL;
        }
        // PERMISSION_DENIED overrides any earlier error; other errors only fill an empty slot. For
        // example, an owner holding UNAVAILABLE switches to PERMISSION_DENIED, but not the
        // reverse. A null sub-agent error never clears an existing one.
        if (subAgentConfiguration.resolutionError == PlatformDeclaredMetadataResolution.Error.PERMISSION_DENIED || owningTool.resolutionError == null) {
            owningTool.resolutionError = subAgentConfiguration.resolutionError;
        }
        if (subAgentConfiguration.resolutionError == PlatformDeclaredMetadataResolution.Error.PERMISSION_DENIED || owningConfiguration.resolutionError == null) {
            owningConfiguration.resolutionError = subAgentConfiguration.resolutionError;
        }
    }

}
