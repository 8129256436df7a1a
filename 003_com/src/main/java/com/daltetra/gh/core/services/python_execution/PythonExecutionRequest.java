/*
 * Declares the abstract base of the Python execution requests and holds the single field they
 * share. The PolyJSON mapping ties a type string to each of seven request subclasses.
 */
package com.daltetra.gh.core.services.python_execution;

import com.daltetra.dip.utils.polyjson.Mapping;
import com.daltetra.dip.utils.polyjson.PolyJSON;
import com.daltetra.gh.core.services.python_execution.artifact_action.ArtifactActionScriptRequest;
import com.daltetra.gh.core.services.python_execution.autogovernance_script.AutoGovernanceScriptRequest;
import com.daltetra.gh.core.services.python_execution.instance_action.ActionScriptRequest;
import com.daltetra.gh.core.services.python_execution.logical_hooks.LogicalHookRequest;
import com.daltetra.gh.core.services.python_execution.logical_hooks.PostLogicalHookRequest;
import com.daltetra.gh.core.services.python_execution.migration_paths.MigrationPathRequest;
import com.daltetra.gh.core.services.python_execution.plugin_install_script.PluginInstallScriptRequest;

/**
 * The artifact and instance action requests take their strings from their TYPE constants, while
 * the other five are literals here. Editing either place changes the type name bound to that
 * class.
 */
@PolyJSON({ 
    @Mapping(value = LogicalHookRequest.class, type = "logical-hook-request"),
    @Mapping(value = PostLogicalHookRequest.class, type = "post-logical-hook-request"),
    @Mapping(value = ArtifactActionScriptRequest.class, type = ArtifactActionScriptRequest.TYPE),
    @Mapping(value = ActionScriptRequest.class, type = ActionScriptRequest.TYPE),
    @Mapping(value = MigrationPathRequest.class, type = "migration-path-request"),
    @Mapping(value = AutoGovernanceScriptRequest.class, type = "autogovernance-script-request"),
    @Mapping(value = PluginInstallScriptRequest.class, type = "plugin-install-script-request"),
})
public abstract class PythonExecutionRequest {

    // Public and mutable. The protected constructor sets it; the no-argument constructor leaves it
    // null.
    public String ticketSecret;

    // Leaves ticketSecret null so subclasses can offer a no-argument constructor.
    protected PythonExecutionRequest() {}

    // Subclass constructors pass the value up through this constructor, so it is the single place
    // where it is assigned on construction.
    protected PythonExecutionRequest(String ticketSecret) {
        this.ticketSecret = ticketSecret;
    }

}
