/*
 * Decides whether a model's overrides can be exported to Java by inspecting each override's filter
 * UI data. Custom formula mode fails at once; otherwise unsupported condition operators are
 * collected and reported together.
 */
package com.daltetra.dip.analysis.model.prediction.overrides;

import com.daltetra.dip.analysis.model.CompatibilityWithReason;
import com.daltetra.dip.dataflow.exec.filter.FilterDesc;
import com.daltetra.scoring.models.filter.SimpleFilterDesc;
import com.daltetra.scoring.models.overrides.MLOverridesParamsBase;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

public class MLOverridesParams extends MLOverridesParamsBase<FilterDesc> implements Serializable {
    private CompatibilityWithReason getFullUserFriendlyIncompatibility(String incompatibleElement) {
        return CompatibilityWithReason.nok("Models with overrides that contain " + incompatibleElement + " are not Java exportable");
    }

    public CompatibilityWithReason getJavaExportCompatibility() {
        Set<String> unsupportedOperators = new HashSet<>();

        for (MLOverridesParamsBase.MLOverride<FilterDesc> override : this.overrides) {
            // Overrides whose filter has no UI data are skipped and so count as exportable.
            if (override.filter.uiData == null) continue;

            // Formula mode returns at once, and operators already collected are left out of the
            // message.
            if (Objects.equals(override.filter.uiData.mode, "CUSTOM")) {
                return getFullUserFriendlyIncompatibility("formulas");
            }

            for (FilterDesc.FilterUiCondition condition : override.filter.uiData.conditions) {
                if (!SimpleFilterDesc.FilterUiOperator.isSupported(condition.operator)) {
                    unsupportedOperators.add(condition.operator);
                }
            }
        }

        // With operators a and b the message reads "...contain conditions with operators 'a', 'b'
        // are not Java exportable"; each operator appears once, in the set's iteration order.
        return unsupportedOperators.isEmpty()
                ? CompatibilityWithReason.ok()
                : getFullUserFriendlyIncompatibility("conditions with operators " + unsupportedOperators.stream()
                    .map(op -> "'" + op + "'")
                    .collect(Collectors.joining(", ")));
    }
}
