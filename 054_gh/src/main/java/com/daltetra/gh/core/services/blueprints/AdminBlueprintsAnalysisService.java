/*
 * Checks a blueprint version against the versions it derives from and reports each difference as
 * an InfoMessage. The public overloads first check that the caller may manage Govern. They then
 * run up to two comparisons: one against the default version of a system-provided blueprint, and
 * one against the origin version recorded in the version's trace. The protected two-argument
 * analysis walks the base version's fields, views and workflow steps. It examines only items that
 * carry an AnalysisDefinition, and the message level comes from that definition's missing or
 * definitionMismatch entry.
 */
package com.daltetra.gh.core.services.blueprints;

import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dss.shadelib.com.google.common.annotations.VisibleForTesting;
import com.daltetra.gh.core.models.analysis.AnalysisDefinition;
import com.daltetra.gh.core.models.blueprints.BlueprintVersion;
import com.daltetra.gh.core.models.blueprints.BlueprintVersionId;
import com.daltetra.gh.core.models.blueprints.StepDefinition;
import com.daltetra.gh.core.models.blueprints.ui.views.View;
import com.daltetra.gh.core.models.fields.definitions.FieldDefinition;
import com.daltetra.gh.core.models.system.SystemProvidedEnrichedBlueprint;
import com.daltetra.gh.core.models.ui.UIBlueprintVersion;
import com.daltetra.gh.core.services.system.SystemProvidedConstants;
import com.daltetra.gh.core.services.utils.GHReadonlyTransaction;
import com.daltetra.gh.core.utils.IdentifiersUtils;
import com.daltetra.gh.security.IPermissionsService;

import java.io.IOException;
import java.util.Comparator;
import java.util.Map;
import java.util.Objects;
import java.util.TreeSet;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class AdminBlueprintsAnalysisService implements IAdminBlueprintsAnalysisService {

    @Autowired
    private IPermissionsService permissionsService;

    @Autowired
    private IBlueprintsService blueprintsService;

    /**
     * Loads the UI wrapper for the id and delegates to the BlueprintVersion overload, which
     * repeats the permission check.
     */
    @Override
    @GHReadonlyTransaction
    public InfoMessage.InfoMessages analysis(AuthCtx authCtx, BlueprintVersionId blueprintVersionId) throws DKUSecurityException, IOException {
        permissionsService.checkMayManageGovern(authCtx);
        UIBlueprintVersion blueprintVersion = blueprintsService.getBlueprintVersion(authCtx, blueprintVersionId);
        return analysis(authCtx, blueprintVersion.blueprintVersion);
    }

    /**
     * Collects findings from both possible base versions into one sorted set; when neither base
     * applies, the result is empty.
     */
    @Override
    @GHReadonlyTransaction
    public InfoMessage.InfoMessages analysis(AuthCtx authCtx, BlueprintVersion blueprintVersion) throws DKUSecurityException, IOException {
        permissionsService.checkMayManageGovern(authCtx);
        InfoMessage.InfoMessages infoMessages = new InfoMessage.InfoMessages();
        // Orders by severity with the highest first, then by title, then by message; this TreeSet
        // treats two messages equal on all three keys as one element.
        infoMessages.messages = new TreeSet<>(
                Comparator.comparing((InfoMessage im) -> im.severity)
                        .reversed()
                        .thenComparing(im -> im.title)
                        .thenComparing(im -> im.message)
        );
        // Only blueprints whose id has SYSTEM source are compared with a default version. The step
        // is skipped when the id is absent from SYSTEM_BLUEPRINT_BY_ID or the entry has no default
        // version id.
        if (IdentifiersUtils.getSourceFromBlueprintId(blueprintVersion.id.blueprintId).equals(IdentifiersUtils.ItemSource.SYSTEM)) {
            SystemProvidedEnrichedBlueprint systemProvidedEnrichedBlueprint = SystemProvidedConstants.SYSTEM_BLUEPRINT_BY_ID.get(blueprintVersion.id.blueprintId);
            if (Objects.nonNull(systemProvidedEnrichedBlueprint) && Objects.nonNull(systemProvidedEnrichedBlueprint.defaultBlueprintVersionId)) {
                UIBlueprintVersion defaultBlueprintVersion = blueprintsService.getBlueprintVersion(authCtx, systemProvidedEnrichedBlueprint.defaultBlueprintVersionId);
                infoMessages.mergeFrom(analysis(blueprintVersion, defaultBlueprintVersion.blueprintVersion));
            }
        }

        // The version is fetched again by id because only the UI wrapper carries the version
        // trace, which the passed BlueprintVersion lacks.
        UIBlueprintVersion uiBlueprintVersion = blueprintsService.getBlueprintVersion(authCtx, blueprintVersion.id);
        if (StringUtils.isNotBlank(uiBlueprintVersion.blueprintVersionTrace.originVersionId)) {
            // The origin is looked up as a version of the same blueprint, combining this blueprint
            // id with the traced originVersionId.
            UIBlueprintVersion originBlueprintVersion = blueprintsService.getBlueprintVersion(authCtx, BlueprintVersionId.build(blueprintVersion.id.blueprintId, uiBlueprintVersion.blueprintVersionTrace.originVersionId));
            if (Objects.nonNull(originBlueprintVersion)) {
                infoMessages.mergeFrom(analysis(blueprintVersion, originBlueprintVersion.blueprintVersion));
            }
        }
        return infoMessages;
    }

    /**
     * The forked version is the one under check and the base is the reference. A null base yields
     * no messages. Items that exist only in the forked version are never reported, because every
     * loop iterates over the base.
     */
    @VisibleForTesting
    protected InfoMessage.InfoMessages analysis(BlueprintVersion forkedBlueprintVersion, BlueprintVersion baseBlueprintVersion) {
        InfoMessage.InfoMessages infoMessages = new InfoMessage.InfoMessages();
        if (Objects.isNull(baseBlueprintVersion)) {
            return infoMessages;
        }
        // Builds the name used in messages. Name "Risk" with version id "v2" gives "Risk (v2)". A
        // blank name with a SYSTEM-source version id "v2" gives "Standard(v2)". A blank name
        // otherwise gives just "v2".
        String baseBPVDisplayName = baseBlueprintVersion.name;
        if (StringUtils.isBlank(baseBPVDisplayName)) {
            if (IdentifiersUtils.getSourceFromBlueprintVersionId(baseBlueprintVersion.id.versionId) == IdentifiersUtils.ItemSource.SYSTEM) {
                baseBPVDisplayName = "Standard(" + baseBlueprintVersion.id.versionId + ")";
            } else {
                baseBPVDisplayName = baseBlueprintVersion.id.versionId;
            }
        } else {
            baseBPVDisplayName = baseBPVDisplayName + " (" + baseBlueprintVersion.id.versionId + ")";
        }
        // A field is checked in this order: presence, field type, source type, list configuration,
        // then the full definition. Each failing check adds one message and moves to the next
        // field, so a field yields at most one message, describing the first difference found.
        for (Map.Entry<String, FieldDefinition> fieldDefinitionEntry : baseBlueprintVersion.fieldDefinitions.entrySet()) {
            String fieldId = fieldDefinitionEntry.getKey();
            FieldDefinition standardFieldDefinition = fieldDefinitionEntry.getValue();
            AnalysisDefinition analysisDefinition = standardFieldDefinition.analysisDefinition;
            // A base field without an AnalysisDefinition is not compared at all, even if the
            // forked copy is missing or differs.
            if (Objects.isNull(analysisDefinition)) {
                continue;
            }

            // Fields are paired by their map key in the two versions' fieldDefinitions.
            FieldDefinition customFieldDefinition = forkedBlueprintVersion.fieldDefinitions.get(fieldId);
            if (Objects.isNull(customFieldDefinition)) {

                // A missing field is reported only when the definition sets a missing level;
                // otherwise its absence is silently accepted.
                if (!Objects.isNull(analysisDefinition.missing)) {
                    infoMessages.addMessage(
                            new InfoMessage(analysisDefinition.missing,
                                    standardFieldDefinition.label + " field" + " (" + fieldId + ") from " + baseBPVDisplayName + " not found on custom blueprint version",
                                    analysisDefinition.hint
                            )
                    );
                }
                continue;
            }
            // The mismatch checks fire only when definitionMismatch is set, so with it unset no
            // comparison below produces a message.
            if (customFieldDefinition.fieldType != standardFieldDefinition.fieldType && !Objects.isNull(analysisDefinition.definitionMismatch)) {
                infoMessages.addMessage(
                        new InfoMessage(analysisDefinition.definitionMismatch,
                                standardFieldDefinition.label + " field" + " (" + fieldId + ") from " + baseBPVDisplayName + " has a different type on custom blueprint version",
                                analysisDefinition.hint
                        )
                );
                continue;
            }
            if (customFieldDefinition.sourceType != standardFieldDefinition.sourceType && !Objects.isNull(analysisDefinition.definitionMismatch)) {
                infoMessages.addMessage(
                        new InfoMessage(analysisDefinition.definitionMismatch,
                                standardFieldDefinition.label + " field" + " (" + fieldId + ") from " + baseBPVDisplayName + " has different source type on custom blueprint version",
                                analysisDefinition.hint
                        )
                );
                continue;
            }

            // Objects.equals makes two null list configurations match, while null against non-null
            // counts as a difference.
            if (!Objects.equals(customFieldDefinition.listConfig, standardFieldDefinition.listConfig) && !Objects.isNull(analysisDefinition.definitionMismatch)) {
                infoMessages.addMessage(
                        new InfoMessage(analysisDefinition.definitionMismatch,
                                standardFieldDefinition.label + " field" + " (" + fieldId + ") from " + baseBPVDisplayName + " has different list configuration on custom blueprint version",
                                analysisDefinition.hint
                        )
                );
                continue;
            }

            // Catch-all comparison that ignores label, description and analysisDefinition. A field
            // whose only change is its label or description therefore produces no message.
            if (!equals(standardFieldDefinition, customFieldDefinition) && !Objects.isNull(analysisDefinition.definitionMismatch)) {
                infoMessages.addMessage(
                        new InfoMessage(analysisDefinition.definitionMismatch,
                                standardFieldDefinition.label + " field" + " (" + fieldId + ") from " + baseBPVDisplayName + " has different definition on custom blueprint version",
                                analysisDefinition.hint
                        )
                );
            }

        }

        // Views are paired by key, and only their concrete class is compared. A view of the same
        // class with different contents is not reported.
        for (Map.Entry<String, View> viewEntry : baseBlueprintVersion.uiDefinition.views.entrySet()) {
            String viewId = viewEntry.getKey();
            View view = viewEntry.getValue();
            AnalysisDefinition analysisDefinition = view.analysisDefinition;
            if (Objects.isNull(analysisDefinition)) {
                continue;
            }
            View customView = forkedBlueprintVersion.uiDefinition.views.get(viewId);

            if (Objects.isNull(customView)) {
                if (!Objects.isNull(analysisDefinition.missing)) {
                    infoMessages.addMessage(
                            new InfoMessage(analysisDefinition.missing,
                                    view.label + " view" + " (" + viewId + ") from " + baseBPVDisplayName + " not found on custom blueprint version",
                                    analysisDefinition.hint
                            )
                    );
                }
                continue;
            }
            // A view's missing level does not matter here: a type difference is reported only when
            // definitionMismatch is set.
            if (!Objects.isNull(analysisDefinition.definitionMismatch) && !customView.getClass().equals(view.getClass())) {
                infoMessages.addMessage(
                        new InfoMessage(analysisDefinition.definitionMismatch,
                                view.label + " view" + " (" + viewId + ") from " + baseBPVDisplayName + " has a different type on custom blueprint version",
                                analysisDefinition.hint
                        )
                );
            }
        }

        // Workflow steps are checked only for presence, not for differences in their definition. A
        // step without a missing level is skipped before any search.
        for (StepDefinition standardStepDefinition : baseBlueprintVersion.workflowDefinition.stepDefinitions) {
            AnalysisDefinition analysisDefinition = standardStepDefinition.analysisDefinition;
            if (Objects.isNull(analysisDefinition)) {
                continue;
            }
            if (Objects.isNull(analysisDefinition.missing)) {
                continue;
            }
            // Scans the forked step list once per base step, matching on step id rather than name.
            boolean absent = forkedBlueprintVersion.workflowDefinition.stepDefinitions.stream().noneMatch(sd -> sd.id.equals(standardStepDefinition.id));
            if (absent) {
                infoMessages.addMessage(
                        new InfoMessage(analysisDefinition.missing,
                                standardStepDefinition.name + " workflow step" + " (" + standardStepDefinition.id + ") from " + baseBPVDisplayName + " not found on custom blueprint version",
                                analysisDefinition.hint
                        )
                );
            }
        }
        return infoMessages;
    }

    /**
     * Compares the JSON form of deep copies with analysisDefinition, label and description
     * removed. The copies leave the originals intact, so callers still see those properties
     * afterwards.
     */
    private boolean equals(FieldDefinition field1, FieldDefinition field2) {
        return JSON.jsonEquals(
                JSON.deepCopyExcept(field1, "analysisDefinition", "label", "description"),
                JSON.deepCopyExcept(field2, "analysisDefinition", "label", "description")
        );
    }
}
