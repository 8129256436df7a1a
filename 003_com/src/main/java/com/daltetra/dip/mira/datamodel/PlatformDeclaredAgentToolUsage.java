package com.daltetra.dip.mira.datamodel;

import com.daltetra.j2ts.annotations.UIModel;
import com.daltetra.j2ts.annotations.UINullable;

import javax.annotation.Nullable;

/**
 * A usage of one tool by the declaring agent.
 * The tool itself lives in {@link PlatformDeclaredAgentConfiguration#tools}; this entry only carries the
 * per-usage information.
 */
@UIModel
public class PlatformDeclaredAgentToolUsage {

    /** Reference into {@link PlatformDeclaredAgentConfiguration#tools} for the tool used. */
    public String platformToolRef;

    /** Source platform reference of the agent declaring this usage, when known. */
    @Nullable
    @UINullable
    public String sourcePlatformAgentRef;

}
