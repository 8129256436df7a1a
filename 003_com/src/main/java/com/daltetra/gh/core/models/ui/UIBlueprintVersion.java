/*
 * Bundles a blueprint, one of its versions, its trace, a role and permission context, and signoff
 * configurations for the UI. It also carries two flags on conditional workflow and conditional
 * view. build stores the first four arguments as given, copies the signoff list, and sets both
 * flags on the details object created by the field initializer. UIArtifact also reuses the details
 * type.
 */
package com.daltetra.gh.core.models.ui;

import com.daltetra.gh.core.models.blueprints.Blueprint;
import com.daltetra.gh.core.models.blueprints.BlueprintVersion;
import com.daltetra.gh.core.models.blueprints.BlueprintVersionTrace;
import com.daltetra.gh.core.models.roles.AssignedRolesAndPermissionsCtx;
import com.daltetra.gh.core.models.signoff.SignoffConfiguration;
import com.daltetra.j2ts.annotations.UIModel;
import com.daltetra.j2ts.annotations.UINotRequired;

import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.Nullable;

@UIModel
public class UIBlueprintVersion {

    public Blueprint blueprint;
    public BlueprintVersion blueprintVersion;
    public BlueprintVersionTrace blueprintVersionTrace;
    public AssignedRolesAndPermissionsCtx assignedRolesAndPermissionsCtx;
    @UINotRequired
    public List<SignoffConfiguration> signoffConfigurations = new ArrayList<>();
    public UIBlueprintVersionDetails uiBlueprintVersionDetails = new UIBlueprintVersionDetails();


    public static UIBlueprintVersion build(
            final Blueprint blueprint,
            final BlueprintVersion blueprintVersion,
            final BlueprintVersionTrace blueprintVersionTrace,
            final AssignedRolesAndPermissionsCtx assignedRolesAndPermissionsCtx,
            final @Nullable List<SignoffConfiguration> signoffConfigurations,
            final boolean hasConditionalWorkflow,
            final boolean hasConditionalView
    ) {
        UIBlueprintVersion uiBlueprintVersion = new UIBlueprintVersion();

        uiBlueprintVersion.blueprint = blueprint;
        uiBlueprintVersion.blueprintVersion = blueprintVersion;
        uiBlueprintVersion.blueprintVersionTrace = blueprintVersionTrace;
        uiBlueprintVersion.assignedRolesAndPermissionsCtx = assignedRolesAndPermissionsCtx;

        // Null keeps the default empty list. A non-null list is copied, so the caller's later
        // edits do not leak in.
        if (signoffConfigurations != null) {
            uiBlueprintVersion.signoffConfigurations = new ArrayList<>(signoffConfigurations);
        }

        // Written onto the details object from the field initializer, which is never null at this
        // point.
        uiBlueprintVersion.uiBlueprintVersionDetails.hasConditionalWorkflow = hasConditionalWorkflow;
        uiBlueprintVersion.uiBlueprintVersionDetails.hasConditionalView = hasConditionalView;
        return uiBlueprintVersion;
    }

    @UIModel
    public static class UIBlueprintVersionDetails {
        /**
         * Both default to false when the details object is created outside build.
         */
        public boolean hasConditionalWorkflow = false;
        public boolean hasConditionalView = false;
    }

}
