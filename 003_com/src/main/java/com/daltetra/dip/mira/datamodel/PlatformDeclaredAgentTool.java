package com.daltetra.dip.mira.datamodel;

import com.daltetra.j2ts.annotations.UIModel;
import com.daltetra.j2ts.annotations.UINullable;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

/**
 * Tool entries are referenced from toolUsages by platformToolRef. The status starts as RESOLVED.
 * propagateSubAgentResolution demotes it to PARTIAL, and may overwrite its error, when an AGENT
 * dependency points at a sub-agent that is not resolved. The dependencies list starts empty rather
 * than null.
 */
@UIModel
public class PlatformDeclaredAgentTool {

    /** Coarse resolution status for this tool entry. */
    public PlatformDeclaredMetadataResolution.Status resolutionStatus = PlatformDeclaredMetadataResolution.Status.RESOLVED;

    /** Reason why {@link #resolutionStatus} is not RESOLVED, when known. */
    @Nullable
    @UINullable
    public PlatformDeclaredMetadataResolution.Error resolutionError;

    /** Platform-native tool reference as declared by the source platform. */
    public String platformToolRef;

    /** Generic tool name exposed by the source platform registry. */
    public String platformToolName;

    /** Generic tool description exposed by the source platform registry. */
    @Nullable
    @UINullable
    public String platformToolDescription;

    /** Generic tool type exposed by the source platform registry. */
    @Nullable
    @UINullable
    public String platformToolType;

    /** Generic tool state exposed by the source platform registry. */
    @Nullable
    @UINullable
    public String platformToolState;

    /** Fingerprint of the tool input schema exposed by the source platform registry. */
    @Nullable
    @UINullable
    public String platformInputSchemaFingerprint;

    /** Native target instantiated by this tool, when known. */
    @Nullable
    @UINullable
    public PlatformDeclaredToolTarget target;

    /** Models, datasets, knowledge banks, and sub-agents referenced by the tool. */
    public List<PlatformDeclaredToolDependency> dependencies = new ArrayList<>();

}
